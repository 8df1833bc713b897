/*
 * Hosts the configurator's single-activity UI: a toolbar, a navigation drawer and one content
 * container whose FragmentWrapper is swapped by setFragment. Drawer clicks, back presses and some
 * broadcasts all route through setFragment, which also starts or stops background scanning and
 * refreshes the title, the checked drawer item and the options menu. A local broadcast receiver is
 * registered in onResume and unregistered in onPause. It forwards sync, cloud, assignment, status
 * and preference events to the active fragment. Preference state lives in SharedPreferencesEditor
 * and is read back into the drawer switches and login items.
 */
package com.welnovan.configurator.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.util.Logger;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static final String NOTDEFINED = "--";
    private static final Logger logger = new Logger(MainActivity.class);
    /**
     * Static, so it is shared by every instance of the activity; null means no receiver is
     * currently registered, which is how registerBroadcastReceiver and onPause pair up.
     */
    private static BroadcastReceiverMainActivity broadcastReceiverMainActivity = null;
    /**
     * Set while a cloud synchronize is running and cleared on done or cloud error; fragments read
     * it through isSynchronizing when the options menu is rebuilt.
     */
    private boolean synchronizing;

    /**
     * Asks the fragment manager for whatever sits in the main container, which can differ from
     * activeFragment while a transaction is still pending.
     */
    public Fragment getCurrentFragment() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = (fm.findFragmentById(R.id.fragment_container_main));
        return fragment;
    }
    /* DRAWER Navigation */
    private NavigationView navigationView;
    private Menu navigationMenu;
    /**
     * The fragment last passed to setFragment; the menu callbacks, back handling and broadcast
     * handlers all delegate to it.
     */
    FragmentWrapper activeFragment;
    private Toolbar actionbar;
    private SharedPreferencesEditor sharedPrefEditor;
    /**
     * Counts taps on the version drawer item; only reaching five resets it, so taps spread over
     * any length of time still add up.
     */
    private int serviceCenterSwitchClickCount = 0;
    /**
     * Kept so a still-visible countdown toast can be cancelled before the next one is shown.
     */
    private Toast serviceCenterToast = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("OnCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPrefEditor = new SharedPreferencesEditor();
        // These two preferences are forced to fixed values on every activity creation, whatever
        // was stored before.
        sharedPrefEditor.setRadarFilterUser(false);
        sharedPrefEditor.setLoginSyncOffline(true);

        // The dialog appears only when the stored accepted revision differs from the bundled one
        // and no dialog with this tag already exists, e.g. one restored by the fragment manager
        // after recreation.
        if (sharedPrefEditor.getPrivacyPolicyRevision() != getResources().getInteger(R.integer.privacy_policy_revision)
                && getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment") == null) {
            PrivacyPolicyDialogFragment privacyPolicyDialogFragment = new PrivacyPolicyDialogFragment();
            privacyPolicyDialogFragment.show(getSupportFragmentManager(), "PrivacyPolicyDialogFragment");
        }
        // Action bar
        actionbar = (Toolbar) findViewById(R.id.toolbar);
        actionbar.setLogo(ContextCompat.getDrawable(this, R.drawable.welnovan_white_h64));
        actionbar.setTitle(this.getString(R.string.fragment_title_home));
        setSupportActionBar(actionbar);

        // Navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.layout_main);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, actionbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the hamburger icon to the drawer state; syncState aligns its icon with
        // whether the drawer is already open.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // navigation view
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();
        // Reacts only to back stack changes. setFragment never adds to the back stack, so the
        // drawer check is otherwise kept by updateNavigationItemState.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // keep the checked drawer item in sync with the shown fragment
                        Fragment fr = getCurrentFragment();
                        if (fr instanceof HomeFragment) {
                            navigationView.setCheckedItem(R.id.nav_radar);
                        } else if (fr instanceof ServiceCenterFragment) {
                            navigationView.setCheckedItem(R.id.nav_serviceCenter);
                        }
                    }
                });
        // switches for advanced settings
        final SwitchCompat advancedModeSwitch = (SwitchCompat) MenuItemCompat.getActionView(
                navigationMenu.findItem(R.id.action_advanced_mode)).findViewById(R.id.action_switch);
        // The listener is attached before setChecked, so restoring the stored value may fire it
        // once and write the same value back.
        advancedModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefEditor.setAdvancedMode(isChecked);

            }
        });
        advancedModeSwitch.setChecked(sharedPrefEditor.isAdvancedMode());

        // The navigation fields and the toolbar must be set before these calls, because
        // enableAdminTools, setVersion and setFragment all use navigationMenu or actionbar.
        enableAdminTools(sharedPrefEditor.isShowServiceCenter());
        setVersion();
        setFragment(new HomeFragment());
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logger.debug("onResume");
        super.onResume();
        registerBroadcastReceiver();
        // Scanning is restarted only for the two fragments that show scanned items, mirroring the
        // choice made in setFragment.
        if (activeFragment instanceof ShowItemFragment || activeFragment instanceof HomeFragment)
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_START_SCAN", null);
        try {
            // The drawer refresh is posted to the main looper 100 ms later, so it runs after
            // onResume has returned rather than inside it.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            logger.debug("onResume.updateLoginNav");
                            updateLoginNav();
                        }
                    }, 100);
        } catch (Exception exc) {
            logger.error("Error onResume: " + exc.getMessage());
        }

    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        // Scanning is stopped whenever the activity leaves the foreground, regardless of which
        // fragment is shown.
        ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_STOP_SCAN", null);
        try {
            if (broadcastReceiverMainActivity != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverMainActivity);
                // Clearing the static reference lets the next onResume register a fresh receiver.
                broadcastReceiverMainActivity = null;
            }
        } catch (Exception ex) {
            logger.error("onPause.error: " + ex.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        logger.debug("onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.layout_main);
        // Back first closes an open drawer. From a configure screen it goes to the item view, and
        // from any other non-home screen it goes home. Only on HomeFragment does the default
        // handling run, which leaves the activity because no fragment was put on the back stack.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // back from the configuration returns to the show item fragment
            if (activeFragment instanceof ConfigureItemFragment || activeFragment instanceof ConfigureItemFragmentOld) {
                setFragment(new ShowItemFragment());
                return;
            } else if (!(activeFragment instanceof HomeFragment)) {
                setFragment(new HomeFragment());
                return;
            }
            updateNavigationItemState();
            super.onBackPressed();
        }
    }

    /* Action bar */
    // create action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared action bar items are inflated first; the active fragment can then add to or
        // change the menu and decides the return value.
        getMenuInflater().inflate(R.menu.action_bar, menu);
        if (activeFragment != null)
            return activeFragment.onActivityCreateOptionsMenu(this, menu);
        else
            return true;
    }

    // called when an item in the action bar is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no active fragment the click is reported as handled without doing anything.
        if (activeFragment != null)
            return activeFragment.onActivityOptionsItemSelected(item);
        else
            return true;
    }

    /* Navigation Drawer */
    public boolean isSynchronizing() {
        return this.synchronizing;
    }

    // navigation drawer item selected
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // open fragments
        switch (id) {
            // Each drawer entry builds a new fragment instance; none is reused between selections.
            case R.id.nav_radar:
                setFragment(new HomeFragment());
                break;
            case R.id.nav_welnovan_account:
                setFragment(new WelnovanAccountFragment());
                break;
            case R.id.nav_login_assign_blukiis:
                setFragment(new WelnovanAssignFragment());
                break;
            case R.id.nav_imprint:
                setFragment(new ImprintFragment());
                break;
            case R.id.nav_serviceCenter:
                setFragment(new ServiceCenterFragment());
                break;
            case R.id.nav_privacy_policy:
                setFragment(new PrivacyPolicyFragment());
                break;
            case R.id.nav_version:
                // clicking the version five times toggles the service center
                boolean toastVisibility = sharedPrefEditor.isShowServiceCenter();
                Bundle args = new Bundle();

                if (serviceCenterToast != null)
                    serviceCenterToast.cancel();

                // Example: taps one and two show nothing. Tap three shows "… in 2 Steps", tap four
                // "… in 1 Steps", and tap five flips the stored flag and the admin group
                // visibility, then resets the count to 0.
                serviceCenterSwitchClickCount++;
                if (serviceCenterSwitchClickCount >= 3 && serviceCenterSwitchClickCount < 5) {
                    serviceCenterToast =
                            Toast.makeText(this, (getString(toastVisibility ? R.string.service_center_locked : R.string.service_center_unlocked) + " in " + (5 - serviceCenterSwitchClickCount) + " Steps"), Toast.LENGTH_SHORT);
                    serviceCenterToast.show();
                }

                if (serviceCenterSwitchClickCount == 5) {
                    sharedPrefEditor.setShowServiceCenter(!toastVisibility);
                    args.putString("com.welnovan.configurator.EXTRA_TOASTTEXT",
                            getString(!toastVisibility ? R.string.service_center_unlocked : R.string.service_center_locked));
                    // The final message goes out as a broadcast with the text in the extras rather
                    // than as a direct Toast.
                    ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_DISPLAYTOAST", args);
                    enableAdminTools(!toastVisibility);

                    serviceCenterSwitchClickCount = 0;
                }
                // The version item and the two switch rows return before the drawer-closing code,
                // so the drawer stays open for repeated taps or switch changes.
                return true;
            case R.id.action_advanced_mode:
                return true;
            case R.id.action_sort_by_rssi:
                return true;
        }

        // Reached only by the fragment-opening cases and unknown ids; it closes the drawer after
        // the new fragment is set.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.layout_main);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only the home screen gets its drawer item checked here; other fragments keep whatever item
     * was last checked.
     */
    private void updateNavigationItemState() {
        logger.debug("updateNavigationItemState");
        if (activeFragment != null)
            logger.debug("updateNavigationItemState activeFragment: " + activeFragment.getTitle());

        if (activeFragment instanceof HomeFragment)
            navigationView.setCheckedItem(R.id.nav_radar);
    }

    private void setLoginMenuItemState(boolean enabled) {
        MenuItem loginMenuItem = navigationMenu.findItem(R.id.nav_welnovan_account);
        // The item's action view holds a progress bar that acts as a busy indicator. While the
        // item is disabled the spinner shows, and while it is enabled the spinner is hidden.
        ProgressBar progressBar = (ProgressBar) loginMenuItem.getActionView().findViewById(R.id.progressBar);

        progressBar.setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
        loginMenuItem.setEnabled(enabled);
    }


    private void updateLoginNav() {
        // Rebuilds the login-dependent drawer parts from stored preferences. It is called after
        // resume and on login state changes, and ends by re-checking the drawer item.
        boolean loginState = sharedPrefEditor.isLoginState();
        logger.debug("updateLoginNav: logged in: " + loginState);
        // show menu item login
        MenuItem loginMenuItem = navigationMenu.findItem(R.id.nav_group_login);

        // The login group is visible only when logged in. In that branch the state passed on is
        // true, so the account item is enabled and its spinner hidden.
        if (loginState) {
            loginMenuItem.setVisible(true);
            setLoginMenuItemState(sharedPrefEditor.isLoginState());
        } else {
            loginMenuItem.setVisible(false);
        }
        //update switch
        // switches for advanced settings
        final SwitchCompat sortByRssiSwitch = (SwitchCompat) navigationMenu.findItem(R.id.action_sort_by_rssi).getActionView().findViewById(R.id.action_switch);
        // The listener is re-created on every call and attached before setChecked, so restoring
        // the stored sort setting may write the same value back.
        sortByRssiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefEditor.setSortByRssi(isChecked);
            }
        });
        sortByRssiSwitch.setChecked(sharedPrefEditor.isSortByRssi());

        //show account
        logger.debug("updateLoginNav: show account: " + loginState);
        TextView userNameTv = (TextView) findViewById(R.id.accountUsername);
        TextView userMailTv = (TextView) findViewById(R.id.accountUsermail);
        // The header views can be absent if the drawer header is not yet in the view hierarchy; in
        // that case only their state is logged and nothing is changed.
        if (userMailTv != null && userNameTv != null) {
            if (loginState) {
                logger.debug("set account visible");
                userMailTv.setVisibility(View.VISIBLE);
                userNameTv.setVisibility(View.VISIBLE);

                // Only the mail field gets text; the name field only has its visibility switched.
                userMailTv.setText(sharedPrefEditor.getLoginUser());
            } else {
                logger.debug("set account gone");
                userMailTv.setVisibility(View.GONE);
                userNameTv.setVisibility(View.GONE);
            }
        } else {
            logger.debug("updateLoginNav: userMail: " + (userMailTv == null ? "null" : (userMailTv.getVisibility() == View.VISIBLE ? "visible" : "gone")));
            logger.debug("updateLoginNav: userName: " + (userNameTv == null ? "null" : (userNameTv.getVisibility() == View.VISIBLE ? "visible" : "gone")));
        }
        updateNavigationItemState();
    }

    // set version in navigation drawer
    private void setVersion() {
        try {
            PackageInfo pInfo;
            // Flags 0 request only basic package info; a lookup failure is logged and the version
            // item keeps its title from the menu resource.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            MenuItem version = this.navigationMenu.findItem(R.id.nav_version);
            version.setTitle(getString(R.string.navigation_version, pInfo.versionName));
        } catch (Exception ex) {
            logger.error("setVersion.error: " + ex.getMessage());
        }
    }

    // show / hide admin tools
    private void enableAdminTools(boolean enable) {
        // Shows or hides the whole admin tools group; it is called from onCreate with the stored
        // flag and again after the fifth version tap.
        MenuItem adminGroup = navigationMenu.findItem(R.id.nav_group_admintools);
        adminGroup.setVisible(enable);
    }

    /**
     * The context must be set before anything else, because getTitle, logged just below, can
     * depend on it; ServiceCenterFragment builds its title from that context.
     */
    public void setFragment(FragmentWrapper fragment) {
        activeFragment = fragment;
        activeFragment.setContext(this);
        logger.info("setFragment: " + fragment.getTitle());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fr = fragmentManager.beginTransaction();
        // The fragment class name is used as its tag, and replace removes whatever was in the
        // container; the transaction is not added to the back stack.
        fr.replace(R.id.fragment_container_main, activeFragment, activeFragment.getClass().getName());
        fr.commit();

        // start background scan if necessary
        if (activeFragment instanceof ShowItemFragment || activeFragment instanceof HomeFragment) {
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_START_SCAN", null);
        } else {
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_STOP_SCAN", null);
        }
        actionbar.setTitle(activeFragment.getTitle());
        updateNavigationItemState();
        // Rebuilding the options menu lets the new fragment hook into onCreateOptionsMenu.
        this.invalidateOptionsMenu();
    }

    private void setStatusBarText(String text) {
        // Shows a long snackbar with a cyan background, 20 px side margins, full width and bold,
        // centered white text.
        Snackbar snackbar = Snackbar.make((LinearLayout) findViewById(R.id.main_view), text, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(getResources().getColor(R.color.welnovan_cyan));

        // The cast assumes the snackbar view sits in a CoordinatorLayout found above main_view.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(20, 0, 20, 0);
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);

        TextView textView = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.welnovan_white));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTypeface(null, Typeface.BOLD);
        snackbar.show();
    }

    private void registerBroadcastReceiver() {
        // Registration is skipped while a receiver is already stored, so repeated resumes do not
        // register duplicates.
        if (broadcastReceiverMainActivity == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.welnovan.configurator.ACTION_PREFERENCE_CHANGED");
            actionFilter.addAction("com.welnovan.configurator.ACTION_OUTPUTELEMENT_LIST_UPDATED");
            actionFilter.addAction("com.welnovan.configurator.ACTION_STATUS_SET");
            actionFilter.addAction("com.welnovan.configurator.ACTION_CLOUD_ERROR");
            actionFilter.addAction("com.welnovan.configurator.ACTION_SYNCHRONIZE_RUNNING");
            actionFilter.addAction("com.welnovan.configurator.ACTION_SYNCHRONIZE_DONE");
            actionFilter.addAction("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA");
            actionFilter.addAction("com.welnovan.configurator.ACTION_ASSIGN_BLUKIIS_DONE");
            broadcastReceiverMainActivity = new BroadcastReceiverMainActivity();
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverMainActivity, actionFilter);
        }
    }

    /**
     * Inner class so that it can reach the activity's active fragment, synchronizing flag and
     * views directly; it runs for the eight actions registered in registerBroadcastReceiver.
     */
    public class BroadcastReceiverMainActivity extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("onReceive: " + intent.getAction());
            switch (intent.getAction()) {
                case "com.welnovan.configurator.ACTION_SAVE_CONFIGDATA":
                    invalidateOptionsMenu();
                    break;
                // Each sync state change rebuilds the options menu so menu items can reflect
                // isSynchronizing.
                case "com.welnovan.configurator.ACTION_SYNCHRONIZE_RUNNING":
                    synchronizing = true;
                    invalidateOptionsMenu();
                    break;
                case "com.welnovan.configurator.ACTION_SYNCHRONIZE_DONE":
                    synchronizing = false;
                    invalidateOptionsMenu();
                    //hide loading spinner
                    FloatingActionButton fabLoading = (FloatingActionButton) findViewById(R.id.fab_loading);
                    fabLoading.hide();
                    if (activeFragment != null)
                        activeFragment.onSynchronizeDone(intent.getStringExtra("com.welnovan.configurator.EXTRA_ACTION"));
                    break;
                case "com.welnovan.configurator.ACTION_ASSIGN_BLUKIIS_DONE":
                    if (activeFragment != null) {
                        // A missing status extra arrives as 0, and a missing id list as null; both
                        // are passed on as they are.
                        int status = intent.getIntExtra("com.welnovan.configurator.EXTRA_STATUS", 0);
                        ArrayList<String> ids = intent.getStringArrayListExtra("com.welnovan.configurator.EXTRA_WELNOVAN_ID");
                        activeFragment.onBlukiisAssigned(status, ids);
                    }
                    break;
                case "com.welnovan.configurator.ACTION_CLOUD_ERROR":
                    // A cloud error also ends the synchronizing state, like a normal done message.
                    synchronizing = false;
                    invalidateOptionsMenu();
                    if (activeFragment != null)
                        activeFragment.onCloudError();
                    break;
                case "com.welnovan.configurator.ACTION_PREFERENCE_CHANGED":
                    // Preference broadcasts without a key are ignored; null or empty keys are
                    // filtered again in handlePreferenceChange.
                    if (intent.hasExtra("com.welnovan.configurator.EXTRA_PREFERENCE_KEY")) {
                        String prefKey = intent.getStringExtra("com.welnovan.configurator.EXTRA_PREFERENCE_KEY");
                        logger.info("prefkey: " + prefKey);
                        handlePreferenceChange(context, prefKey);
                    }
                    break;
                case "com.welnovan.configurator.ACTION_OUTPUTELEMENT_LIST_UPDATED":
                    // The output element list is refreshed only on the two fragments that display
                    // scanned items.
                    if (activeFragment != null && (activeFragment instanceof HomeFragment || activeFragment instanceof ShowItemFragment)) {
                        activeFragment.update();
                    }
                    break;
                case "com.welnovan.configurator.ACTION_STATUS_SET":
                    // Broadcasts without a status string show no snackbar.
                    if (intent.getStringExtra("com.welnovan.configurator.EXTRA_STATUS") != null) {
                        String status = intent.getStringExtra("com.welnovan.configurator.EXTRA_STATUS");
                        setStatusBarText(status);
                    }
                    break;
            }
        }
    }

    /**
     * Maps a changed preference key to UI refreshes. Any exception thrown while handling it is
     * caught and logged, so one failing fragment callback does not escape the receiver.
     */
    private void handlePreferenceChange(Context context, final String prefKey) {
        if (prefKey == null || prefKey.isEmpty())
            return;

        logger.debug("handlePreferenceChange: " + prefKey);
        try {
            switch (prefKey) {
                case "pref_key_login_state":
                    // A login change refreshes the drawer first and then tells the active fragment
                    // the new state read from preferences.
                    updateLoginNav();
                    updateNavigationItemState();
                    activeFragment.onLoginStateChanged(sharedPrefEditor.isLoginState());
                    break;
                case "pref_key_login_configdata":
                    activeFragment.onCloudDataChanged();
                    break;
                case "pref_key_advanced_mode":
                    // Advanced mode changes matter only to the configure screens, which rebuild
                    // via update.
                    if (activeFragment != null && (activeFragment instanceof ConfigureItemFragment || activeFragment instanceof ConfigureItemFragmentOld)) {
                        activeFragment.update();
                    }
                    break;
                case "pref_string_filteruser":
                    if (activeFragment != null && activeFragment instanceof HomeFragment) {
                        activeFragment.update();
                    }
                    break;
            }
        } catch (Exception ex) {
            logger.error("handlePreferenceChange.Error: " + ex.getMessage());
        }
    }

}
