/*
 * Shows either a sign-in form or a signed-in summary with a sign-out button, and switches between
 * them in updateView whenever the FragmentWrapper callbacks report a login state, cloud data or a
 * cloud error. Signing in writes the typed email, password and save choice to preferences, passes
 * the credentials to the cloud object of the controller singleton and broadcasts a login action.
 * The form stays in its progress state until updateView runs again. Signing out broadcasts a
 * logout action at once, or first asks for confirmation through DialogActivity when the config
 * data manager reports modified data. The view fields are bound only between onCreateView and
 * onDestroyView.
 */
package com.welnovan.configurator.general.account;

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
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;

/**
 * Fragment for user sign in/out.
 */

public class WelnovanAccountFragment extends FragmentWrapper {

    /**
     * Creates the fragment with an empty arguments bundle, so no state is passed in.
     */
    public static WelnovanAccountFragment newInstance() {
        Bundle args = new Bundle();
        WelnovanAccountFragment fragment = new WelnovanAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private SwitchCompat saveLogin;
    private EditText email;
    private EditText password;
    private Button signIn;
    private TextView info;
    private ProgressBar progressBar;

    private TextView overviewTitle;
    private TextView overviewMail;
    private Button signOut;

    /**
     * The email and password fields share this watcher. After each edit it enables sign-in only
     * when canLogin accepts both values, without the network check that updateView adds. The null
     * check is needed because the setText calls in onCreateView fire this watcher before signIn is
     * assigned.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            BlkiLog.info("beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            BlkiLog.info("onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            BlkiLog.info("afterTextChanged");
            if (signIn != null) {
                signIn.setEnabled(canLogin());
            }
        }
    };

    /**
     * Receive callback for login state change.
     *
     * @param loginState new login state.
     */
    @Override
    public void onLoginStateChanged(boolean loginState) {
        BlkiLog.debug("onLoginStateChanged: loggedIn=%b", loginState);
        // Uses the state passed in rather than re-reading it from preferences.
        updateView(loginState);
    }

    @Override
    public void onCloudDataChanged() {
        // This callback carries no state, so the stored login state picks the view. Both view
        // variants hide the progress bar, which also ends a pending sign-in display.
        updateView(preferences.isLoginState());
    }

    @Override
    public void onCloudError() {
        updateView(preferences.isLoginState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");

        final View view = inflater.inflate(R.layout.fragment_welnovan_account, container, false);

        saveLogin = view.findViewById(R.id.manager_login_save);
        // Restores the save switch from preferences before the fields are filled.
        saveLogin.setChecked(preferences.isLoginSave());

        email = view.findViewById(R.id.manager_login_email);
        // The listener is attached before setText, so the prefilled value already goes through the
        // watcher. Nothing is enabled yet because signIn is still null.
        email.addTextChangedListener(textWatcher);
        email.setText(preferences.getLoginUser());

        password = view.findViewById(R.id.manager_login_password);
        password.addTextChangedListener(textWatcher);
        password.setText(preferences.getLoginPassword());

        progressBar = view.findViewById(R.id.welnovan_account_progress);

        signIn = view.findViewById(R.id.manager_login_btn_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows progress and disables the button so that a second tap cannot send another
                // login. Both are reset only when updateView runs again.
                progressBar.setVisibility(View.VISIBLE);
                v.setEnabled(false);

                SoftKeyBoardHandler.hide(context, view);

                String user = email.getText().toString();
                // Switching to a different user resets the stored sync list to an empty list.
                // Entering the same user again keeps the existing list.
                if (!user.equals(preferences.getLoginUser())) {
                    preferences.setLoginUser(user);
                    preferences.setLoginSyncList(new ArrayList<>());
                }

                String pw = password.getText().toString();
                // The password is stored whatever the switch says. The switch only decides in
                // logout whether the password field is cleared.
                preferences.setLoginPassword(pw);
                preferences.setLoginSave(saveLogin.isChecked());

                // The credentials are set before the login action is broadcast, so they are
                // already in place when that action is handled.
                WelnovanController.getInstance().getCloud().setCredentials(user, pw);

                application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_LOGIN");
            }
        });

        info = view.findViewById(R.id.manager_login_tv_info);
        String format = getString(R.string.welnovan_account_info);
        // The format placeholder is filled with the manager view URL for the environment stored in
        // preferences.
        String text = String.format(format, MainReceiver.getManagerViewUrl(context, preferences.getEnvironment()));
        info.setText(text);

        overviewTitle = view.findViewById(R.id.welnovan_account_overview_title);
        overviewMail = view.findViewById(R.id.welnovan_account_overview_mail);

        signOut = view.findViewById(R.id.welnovan_account_btn_signout);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the config data manager holds modifications, sign-out waits for confirmation
                // in a dialog; otherwise it logs out at once.
                if (WelnovanController.getInstance().getConfigDataManager().isDataModified()) {
                    showLogoutDialog();
                } else {
                    logout();
                }
            }
        });

        // The initial layout follows the stored login state.
        updateView(preferences.isLoginState());

        return view;
    }

    /**
     * Clears the password field unless the save switch is on, then broadcasts the logout action.
     * The layout changes only when a later callback calls updateView.
     */
    private void logout() {

        if (!saveLogin.isChecked()) {
            password.setText(null);
        }

        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_LOGOUT");
    }

    private void showLogoutDialog() {

        BlkiLog.debug("showLogoutDialog");

        // The dialog runs as its own activity. Its extras carry the title, the text, both button
        // labels and a ResultReceiver through which it reports the choice.
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("EXTRA_DIALOGTITLE", context.getString(R.string.blukiicloud_logout_dialog_title));
        intent.putExtra("EXTRA_DIALOGTEXT", context.getString(R.string.blukiicloud_logout_dialog_text));
        intent.putExtra("EXTRA_POSBUTTONTEXT", context.getString(R.string.blukiicloud_logout_dialog_ok));
        intent.putExtra("EXTRA_NEGBUTTONTEXT", context.getString(R.string.dialog_cancel));
        // With a null handler, onReceiveResult runs directly on the thread that calls send.
        intent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // Only result code 1 logs out; any other code leaves the user signed in.
                if (resultCode == 1) {
                    logout();
                }
            }
        });
        context.startActivity(intent);
    }

    /**
     * Shows one of the two layouts and, when signed in, fills the mail line with the stored user.
     * Sign-in is enabled only with a valid email, a non-empty password and a network connection,
     * even while the button is hidden.
     */
    private void updateView(boolean loginState) {

        BlkiLog.debug("updateView: loginState=%b", loginState);

        if (loginState) {
            showViewSignOut();
            String format = getText(R.string.welnovan_account_overview_mail).toString();
            String text = String.format(format, preferences.getLoginUser());
            overviewMail.setText(text);
        } else {
            showViewSignIn();
        }
        signIn.setEnabled(canLogin() && application.getFeatureValidator().hasNetworkConnection());
    }

    private void showViewSignIn() {
        BlkiLog.debug("showViewSignIn");
        email.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);
        saveLogin.setVisibility(View.VISIBLE);
        signIn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);

        overviewTitle.setVisibility(View.GONE);
        overviewMail.setVisibility(View.GONE);
        signOut.setVisibility(View.GONE);
    }

    private void showViewSignOut() {
        BlkiLog.debug("showViewSignOut");
        email.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        saveLogin.setVisibility(View.GONE);
        signIn.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        info.setVisibility(View.GONE);

        overviewTitle.setVisibility(View.VISIBLE);
        overviewMail.setVisibility(View.VISIBLE);
        signOut.setVisibility(View.VISIBLE);
    }

    private boolean canLogin() {
        boolean result = false;
        try {
            String restEmail = email.getText() == null ? "" : email.getText().toString();
            String restPassword = password.getText() == null ? "" : password.getText().toString();
            result = Patterns.EMAIL_ADDRESS.matcher(restEmail).matches() && restPassword.length() > 0;
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void onDestroyView() {

        BlkiLog.debug("onDestroyView");
        super.onDestroyView();

        // Drops the view references so the fragment does not keep the destroyed view hierarchy
        // alive.
        email = null;
        password = null;
        saveLogin = null;
        signIn = null;
        info = null;
        progressBar = null;

        overviewTitle = null;
        overviewMail = null;
        signOut = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BlkiLog.debug("onResume");
    }

    @Override
    public void onPause() {
        BlkiLog.debug("onPause");
        super.onPause();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_welnovan_account;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_welnovan_account;
    }
}
