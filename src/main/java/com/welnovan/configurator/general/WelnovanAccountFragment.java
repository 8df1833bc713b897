/*
 * Shows either a sign-in form or an account overview for the Welnovan cloud, chosen by the login
 * state stored in shared preferences. Signing in writes the entered credentials to preferences and
 * sends a login broadcast. The outcome arrives through onCloudDataChanged or onCloudError, and
 * both redraw the screen from the stored state. Signing out goes straight to logout unless the
 * cloud reports modified data, in which case a DialogActivity asks first and calls back through a
 * ResultReceiver. setContext must run before onCreateView, because onCreateView, the click
 * handlers and getTitle all use mContext.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;

/**
 * Handling of the Welnovan-cloud Account
 */
public class WelnovanAccountFragment extends FragmentWrapper {

    /**
     * Shared by every instance and by the text watcher, which reaches it through the class name.
     */
    private static final Logger logger = new Logger(WelnovanAccountFragment.class);


    private Switch saveLogin;
    private EditText email;
    private EditText password;
    private Button signIn;
    private TextView info;
    private Button signOut;
    private ProgressBar progressBar;
    private TextView overviewTitle;
    private TextView overviewMail;
    private TextView assignedSummary;

    /**
     * Set only through setContext; it stays null until then and is not taken from the fragment's
     * own attachment.
     */
    private Context mContext;
    private SharedPreferencesEditor sharedPreferencesEditor;
    /**
     * Fetched from MainReceiver in each onCreateView; sign-out and the overview's item count both
     * read from it.
     */
    private WelnovanCloud mWelnovanCloud;

    /**
     * Only logs; the screen is redrawn from the preference state in the two callbacks below, not
     * from this flag.
     */
    @Override
    public void onLoginStateChanged(boolean loggedIn) {
        logger.debug("onLoginStateChanged: " + loggedIn);
    }

    /**
     * Uses the stored login state rather than any value from the event, so preferences must
     * already be updated when this fires.
     */
    @Override
    public void onCloudDataChanged() {

        updateView(sharedPreferencesEditor.isLoginState());
    }

    /**
     * The same redraw as a data change; whichever view is shown, the progress bar is hidden and
     * sign-in is re-enabled if the fields are still valid.
     */
    @Override
    public void onCloudError() {

        updateView(sharedPreferencesEditor.isLoginState());
    }


    public WelnovanAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        logger.debug("onCreateView");
        // attachToRoot is false; the fragment machinery adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_welnovan_account, container, false);

        // A fresh editor is made on every view creation, and all preference reads and writes in
        // this class go through it.
        sharedPreferencesEditor = new SharedPreferencesEditor();

        mWelnovanCloud = MainReceiver.getWelnovanCloud();

        saveLogin = (Switch) rootView.findViewById(R.id.manager_login_save);
        saveLogin.setChecked(sharedPreferencesEditor.isLoginSave());

        email = (EditText) rootView.findViewById(R.id.manager_login_email);
        // The watcher is attached before the saved text is filled in, so setText fires it; on
        // first creation signIn is still null at that point, which the watcher's null check
        // covers.
        email.addTextChangedListener(textWatcher);
        email.setText(sharedPreferencesEditor.getLoginUser());

        password = (EditText) rootView.findViewById(R.id.manager_login_password);
        password.addTextChangedListener(textWatcher);
        password.setText(sharedPreferencesEditor.getLoginPassword());

        progressBar = (ProgressBar) rootView.findViewById(R.id.welnovan_account_progress);

        signIn = (Button) rootView.findViewById(R.id.manager_login_btn_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button stays disabled and the progress bar visible until a cloud callback
                // runs updateView, which hides the bar and re-evaluates the button.
                progressBar.setVisibility(View.VISIBLE);
                v.setEnabled(false);
                Util.hideSoftKeyBoard(mContext, rootView);

                // Store WelnovanCloud user-data in local shared-preferences
                String user = email.getText().toString();
                // Credentials and the save switch are stored before the broadcast is sent; the
                // broadcast itself carries no extras.
                sharedPreferencesEditor.setLoginUser(user);
                String pass = password.getText().toString();
                sharedPreferencesEditor.setLoginPassword(pass);
                sharedPreferencesEditor.setLoginSave(saveLogin.isChecked());

                // Request the login via broadcast
                ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_LOGIN", (Bundle) null);
            }
        });

        info = (TextView) rootView.findViewById(R.id.manager_login_tv_info);
        // The info text embeds the URL resolved from the stored info manager setting, which needs
        // mContext to be set already.
        info.setText(String.format(getString(R.string.welnovan_account_info),
                                    MainReceiver.getInfoManagerUrl(mContext, sharedPreferencesEditor.getInfoManager())));

        overviewTitle = (TextView) rootView.findViewById(R.id.welnovan_account_overview_title);
        overviewMail  = (TextView) rootView.findViewById(R.id.welnovan_account_overview_mail);
        signOut = (Button) rootView.findViewById(R.id.welnovan_account_btn_signout);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With modified cloud data, logout waits for confirmation in the dialog; otherwise
                // it runs at once.
                if(mWelnovanCloud.isDataModified()){
                    showLogoutDialog();
                }
                else {
                    logout();
                }
            }
        });

        assignedSummary = (TextView) rootView.findViewById(R.id.welnovan_account_assigned_blukiis_count);

        // Initial GUI-state -> Hide or show views
        updateView(sharedPreferencesEditor.isLoginState());

        return rootView;
    }

    /**
     * Logs out. Clears the password field if the save switch is off
     */
    private void logout() {

        // Order: cloud logout, status message, then the stored state is set to false. The view is
        // not redrawn here. The email field is always kept, while the password is kept only when
        // the save switch is on.
        mWelnovanCloud.logout();
        MainReceiver.setStatus(R.string.blukiicloud_logout);
        sharedPreferencesEditor.setLoginState(false);
        if(!saveLogin.isChecked()){
            password.setText(null);
        }
    }

    private void showLogoutDialog() {
        logger.debug("showLogoutDialog");
        Intent intent = new Intent(mContext, DialogActivity.class);
        // NEW_TASK lets startActivity work when mContext is not an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_DIALOGTITLE", mContext.getString(R.string.blukiicloud_logout_dialog_title));
        intent.putExtra("EXTRA_DIALOGTEXT", mContext.getString(R.string.blukiicloud_logout_dialog_text));
        intent.putExtra("EXTRA_POSBUTTONTEXT", mContext.getString(R.string.blukiicloud_logout_dialog_ok));
        intent.putExtra("EXTRA_NEGBUTTONTEXT", mContext.getString(R.string.dialog_cancel));
        // With a null handler, onReceiveResult runs on the thread that calls send. Only result
        // code 1, the positive button, logs out; any other code leaves the session as it is.
        intent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if(resultCode == 1){ // Positive button clicked -> logout
                    logout();
                }
            }
        });
        mContext.startActivity(intent);
    }


    @SuppressWarnings("deprecation")
    private void updateView(boolean loginState) {

        logger.debug("updateView: loginState=" + loginState);
        // Logged in: the overview is shown and filled with the user name stored in preferences,
        // not with the current text of the email field.
        if(loginState) {
            showViewSignOut();
            String mailText = String.format(getText(R.string.welnovan_account_overview_mail).toString(),
                                            sharedPreferencesEditor.getLoginUser());
            overviewMail.setText(mailText);
        }
        else {
            showViewSignIn();
        }
        // Runs in both states, so returning to the form always re-checks the field contents; for
        // example, after a failed login with valid fields the button comes back enabled.
        signIn.setEnabled(canLogin());
    }


    private void showViewSignIn(){

        logger.debug("showViewSignIn");
        email.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);
        saveLogin.setVisibility(View.VISIBLE);
        signIn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);

        overviewTitle.setVisibility(View.GONE);
        overviewMail.setVisibility(View.GONE);
        signOut.setVisibility(View.GONE);
        assignedSummary.setVisibility(View.GONE);
    }

    private void showViewSignOut(){

        logger.debug("showViewSignOut");
        email.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        saveLogin.setVisibility(View.GONE);
        signIn.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        info.setVisibility(View.GONE);

        overviewTitle.setVisibility(View.VISIBLE);
        overviewMail.setVisibility(View.VISIBLE);
        signOut.setVisibility(View.VISIBLE);

        assignedSummary.setVisibility(View.VISIBLE);
        // The summary is filled with the size of the cloud's Welnovan list; for example, a list of
        // three entries formats the string with 3.
        String summary = String.format(getText(R.string.welnovan_account_assigned_summary).toString(),
                                        mWelnovanCloud.getWelnovanList().size());
        assignedSummary.setText(summary);
    }

    private boolean canLogin(){
        try{
            String mail = email.getText() == null ? "" : email.getText().toString();
            String pass = password.getText() == null ? "" : password.getText().toString();

            if(Patterns.EMAIL_ADDRESS.matcher(mail).matches()
                && pass.length() > 0)
            {
                return true;
            }
        }
        catch(Exception e){
        }
        return false;
    }

    /**
     * One watcher serves both the email and password fields; only afterTextChanged changes
     * anything, by re-checking the sign-in button.
     */
    TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after){
            WelnovanAccountFragment.logger.info("beforeTextChanged");
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            WelnovanAccountFragment.logger.info("onTextChanged");
        }

        public void afterTextChanged(Editable s) {
            WelnovanAccountFragment.logger.info("afterTextChanged");
            // The guard is needed because the fields receive their saved text before signIn is
            // assigned in onCreateView.
            if(signIn != null){
                signIn.setEnabled(canLogin());
            }
        }
    };


    /**
     * The lifecycle overrides below only log and defer to the superclass.
     */
    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public String getTitle() {
        // Throws if setContext was never called, because mContext is then null.
        return mContext.getString(R.string.fragment_title_welnovan_account);
    }

    @Override
    public void setContext(Context context){
        this.mContext = context;
    }
}
