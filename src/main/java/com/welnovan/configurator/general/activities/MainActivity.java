/*
 * Hosts one fragment container behind a navigation drawer and toolbar, and passes app-wide
 * broadcasts, network changes and Bluetooth/location state to whichever fragment is active. Drawer
 * items call setFragment, which pushes a back-stack entry. onBackStackChanged then reads the top
 * fragment into activeFragment and refreshes the checked drawer item, the toolbar title, the
 * up-arrow mode and the BLE scan start/stop. The receiver and the network callback are registered
 * in onResume and removed in onPause, so fragment callbacks such as update or
 * onConnectionStateChanged arrive only while the activity is resumed. The synchronizing flag,
 * driven by broadcasts, is exposed through isSynchronizing.
 */
package com.welnovan.configurator.general.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.WelnovanFragment;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.account.WelnovanAccountFragment;
import com.welnovan.configurator.general.account.WelnovanAssignFragment;
import com.welnovan.configurator.general.dataupdate.UpdateDevicesFragment;
import com.welnovan.configurator.general.firmwareupdate.UpdateFirmwareFragment;
import com.welnovan.configurator.general.offlineconfig.TabHostFragment;
import com.welnovan.configurator.general.radar.ConfigureItemFragment;
import com.welnovan.configurator.general.radar.ConfigureItemFragmentOld;
import com.welnovan.configurator.general.radar.HomeFragment;
import com.welnovan.configurator.general.radar.ShowItemFragment;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;
import com.welnovan.configurator.general.settings.SendFeedbackDialogFragment;
import com.welnovan.configurator.general.terms.ImprintFragment;
import com.welnovan.configurator.general.terms.PrivacyPolicyDialogFragment;
import com.welnovan.configurator.general.terms.PrivacyPolicyFragment;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Implements both the drawer item listener and the back-stack listener itself, so drawer clicks
 * and every fragment push or pop come back into this activity.
 */
public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener
{
    /**
     * Put as true on the activity's own intent just before the up button pops the back stack, so
     * code reading getIntent can tell an up-navigation from other pops; nothing in this class sets
     * it back to false.
     */
    public final static String EXTRA_NAVIGATE_UP = "com.welnovan.configurator.MainActivity.EXTRA_NAVIGATE_UP";
    public static final String NOTDEFINED = "--";
    private Preferences preferences;
    private ConfiguratorApp application;
    private Toolbar actionbar;
    private NavigationView navigationView;
    private Menu navigationMenu;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The fragment taken as currently shown. setFragment assigns it before its transaction
     * commits, and onBackStackChanged and onCreate re-read it from the fragment manager. It can be
     * set while not yet attached, so events are forwarded only after isActiveFragmentAdded.
     */
    private WelnovanFragment activeFragment;
    /**
     * Held in a static field. registerBroadcastReceiver treats a non-null value as already
     * registered, and unregisterBroadcastReceiver sets it back to null.
     */
    private static BroadcastReceiverMainActivity mBroadcastReceiverMainActivity = null;
    /**
     * Counts taps on the version entry in the drawer; the fifth tap toggles admin tools and resets
     * the count to zero.
     */
    private int serviceCenterSwitchClickCount = 0;
    /**
     * The last countdown toast, kept so the next tap can cancel it before showing another.
     */
    private Toast serviceCenterToast = null;
    /**
     * True from a synchronize-running broadcast until a synchronize-done or cloud-error broadcast.
     */
    private boolean synchronizing;
    /**
     * Last connection state the network callback reported; it is the baseline for the transition
     * checks in onAvailable and onLost.
     */
    private boolean mHasConnection = false;

    /**
     * Neither handler trusts the single network event. Each waits 100 ms, re-checks the overall
     * connection through checkConnection, and acts only when mHasConnection would really change.
     * For example, onLost for one network while checkConnection still returns true reports
     * nothing.
     */
    @SuppressLint("MissingPermission")
    private ConnectivityManager.NetworkCallback mNetworkCallback
            = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(@NonNull final Network network)
        {
            BlkiLog.debug("onAvailable: network=%s" , network.toString());

            // new Handler() binds to the looper of the thread delivering the callback, not the UI
            // thread; setConnectionState moves its view work onto the UI thread itself.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a false-to-true change is reported, so another network appearing while
                    // already connected changes nothing.
                    if (!mHasConnection && checkConnection())
                    {
                        BlkiLog.debug("onAvailable: connection state changed");
                        mHasConnection = true;
                        setConnectionState(mHasConnection);
                    }
                }
            }, 100);
        }

        @Override
        public void onLost(@NonNull final Network network)
        {
            BlkiLog.debug("onLost: network=%s" , network.toString());
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Mirror of onAvailable: only a true-to-false change is reported, and only
                    // when checkConnection says no connection remains.
                    if (mHasConnection && !checkConnection())
                    {
                        BlkiLog.debug("onLost: connection state changed");
                        mHasConnection = false;
                        setConnectionState(mHasConnection);
                    }
                }
            }, 100);
        }
    };

    /**
     * An inner class, so each case reads and writes the activity's fields directly; it receives
     * the actions added to the filter in registerBroadcastReceiver.
     */
    public class BroadcastReceiverMainActivity
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BlkiLog.info("onReceive: action=%s" , intent.getAction());
            // Actions without a case here fall out of the switch and are ignored.
            switch (intent.getAction())
            {
                case "com.welnovan.configurator.release.ACTION_DISCOVERY_LIST_UPDATED":
                    // Only HomeFragment and ShowItemFragment are refreshed when the discovery list
                    // changes.
                    if (isActiveFragmentAdded()
                            && (activeFragment instanceof HomeFragment
                            || activeFragment instanceof ShowItemFragment))
                    {
                        activeFragment.update();
                    }
                    break;
                case "com.welnovan.configurator.release.ACTION_STATUS_SET":
                    // Without a status extra nothing is shown, rather than an empty snackbar.
                    if (intent.getStringExtra("com.welnovan.configurator.release.EXTRA_STATUS") != null)
                    {
                        String message = intent.getStringExtra("com.welnovan.configurator.release.EXTRA_STATUS");
                        setStatusBarText(message);
                    }
                    break;
                case "com.welnovan.configurator.release.ACTION_CLOUD_ERROR":
                    // A cloud error also ends synchronizing; the menu is invalidated so it is
                    // rebuilt with the new flag before the fragment hears about the error.
                    synchronizing = false;
                    invalidateOptionsMenu();
                    if (isActiveFragmentAdded())
                    {
                        activeFragment.onCloudError();
                    }
                    break;
                case "com.welnovan.configurator.release.ACTION_SYNCHRONIZE_RUNNING":
                    synchronizing = true;
                    invalidateOptionsMenu();
                    break;
                case "com.welnovan.configurator.release.ACTION_SYNCHRONIZE_DONE":
                    synchronizing = false;
                    invalidateOptionsMenu();
                    ((ProgressBar)findViewById(R.id.progess_loading)).setVisibility(View.GONE);
                    if (isActiveFragmentAdded())
                    {
                        // getStringExtra gives null when the sender left out the action extra, and
                        // that null is passed to the fragment unchanged.
                        activeFragment.onSynchronizeDone(intent.getStringExtra("com.welnovan.configurator.release.EXTRA_ACTION"));
                    }
                    break;
                case "com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA":
                    invalidateOptionsMenu();
                    break;
                case "com.welnovan.configurator.release.ACTION_ASSIGN_BLUKIIS_DONE":
                    if(isActiveFragmentAdded())
                    {
                        // Status defaults to 0 when absent, and the id list is null when absent.
                        int status = intent.getIntExtra("com.welnovan.configurator.release.EXTRA_STATUS", 0);
                        ArrayList<String> blukiis = intent.getStringArrayListExtra("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID");
                        activeFragment.onBlukiisAssigned(status, blukiis);
                    }
                    break;
                case "com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED":

                    // Handled only when a key extra is present; handlePreferenceChange also drops
                    // null or empty keys.
                    if (intent.hasExtra("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY"))
                    {
                        String pref = intent.getStringExtra("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY");
                        BlkiLog.info("prefKey=%s", pref);
                        handlePreferenceChange(pref);
                    }

                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // The path for versions before Lollipop only; newer versions never add this
                    // action to the filter and use mNetworkCallback instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        setConnectionState((info.getState().equals(NetworkInfo.State.CONNECTED)));
                    }

                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 marks a missing state. Intermediate states such as turning on or turning
                    // off are ignored, so the scan decision runs only once the radio reaches on or
                    // off.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if(state == BluetoothAdapter.STATE_ON
                        || state == BluetoothAdapter.STATE_OFF)
                    {
                        // bleScanStartNeeded also swaps the disabled-feature panel in or out, so
                        // this call both updates the layout and decides between starting and
                        // stopping the scan.
                        if(bleScanStartNeeded())
                        {
                            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_START_SCAN");
                        }
                        else
                        {
                            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_STOP_SCAN");
                        }
                    }
                    break;
            }
        }
    }

    public boolean isSynchronizing()
    {
        return synchronizing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BlkiLog.info("OnCreate");
        setContentView(R.layout.activity_main);

        application = (ConfiguratorApp) getApplication();
        preferences = application.getPreferences();

        // Shows the privacy dialog when the stored revision differs from the one in resources. The
        // tag lookup stops a second dialog after recreation, because the fragment manager restores
        // the first one under the same tag.
        if(preferences.getPrivacyPolicyRevision() != getResources().getInteger(R.integer.privacy_policy_revision)
                && getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment") == null)
        {
            PrivacyPolicyDialogFragment.newInstance().show(getSupportFragmentManager(), "PrivacyPolicyDialogFragment");
        }
        actionbar = findViewById(R.id.toolbar);
        actionbar.setLogo(ContextCompat.getDrawable(this, R.drawable.welnovan_white_h64));
        setSupportActionBar(actionbar);
        // The toolbar logo replaces the app title; updateToolbarTitle later sets the fragment
        // titles on the toolbar directly.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = findViewById(R.id.layout_main);
        // The toggle draws the drawer icon on the toolbar; setDrawerIconMode turns it into an up
        // arrow for sub-fragments.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, actionbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();

        // Registered before the first setFragment, so the initial HomeFragment back-stack entry
        // also runs onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Menu visibility of admin tools follows the stored preference; the change is applied 100
        // ms later, see enableAdminTools.
        enableAdminTools(preferences.isShowAdminTools());
        setVersion();

        // On a fresh start HomeFragment is pushed. After recreation the fragment manager has
        // already restored the container's fragment, so it is only looked up, and the drawer,
        // title and up-arrow state are rebuilt from it.
        if (savedInstanceState == null)
        {
            setFragment(HomeFragment.newInstance());
        }
        else
        {
            activeFragment = (WelnovanFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
            updateNavigationItemState();
            updateToolbarTitle();
            setDrawerIconMode(activeFragment.isSubFragment());
        }
    }

    @Override
    public void onDestroy()
    {

        BlkiLog.info("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        BlkiLog.debug("onResume");
        super.onResume();

        // The receiver, the network callback and the scan start pair with onPause, which stops
        // scanning and unregisters.
        registerBroadcastReceiver();

        if(bleScanStartNeeded())
        {
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_START_SCAN");
        }

        try
        {
            // The drawer login state is refreshed 100 ms later on the main looper rather than
            // inline; updateLoginNav handles missing header views by only logging them.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                BlkiLog.debug("onResume.updateLoginNav");
                updateLoginNav();
            }, 100);
        }
        catch (Exception e)
        {
            BlkiLog.error("Error onResume", e);
        }
    }

    /**
     * Returns true only when location and Bluetooth are both on and the active fragment is
     * HomeFragment or ShowItemFragment. It also chooses between the fragment container and the
     * disabled-feature panel. If a feature is off and the fragment is one of the four that scan,
     * the panel replaces the container and names Bluetooth first when both are off. Example:
     * Bluetooth off, location on, UpdateDevicesFragment active gives the Bluetooth texts and
     * button, and returns false.
     */
    private boolean bleScanStartNeeded()
    {

        boolean isLocationEnabled = application.getFeatureValidator().locationIsEnabled();
        boolean isBluetoothEnabled = application.getFeatureValidator().bluetoothIsEnabled();
        BlkiLog.debug("bleScanStartNeeded: isLocationEnabled=%b, isBluetoothEnabled=%b", isLocationEnabled, isBluetoothEnabled);
        if(isLocationEnabled && isBluetoothEnabled)
        {
            findViewById(R.id.section_location_disabled).setVisibility(View.GONE);
            findViewById(R.id.fragment_container_main).setVisibility(View.VISIBLE);
            return activeFragment instanceof ShowItemFragment || activeFragment instanceof HomeFragment;
        }
        else
        {
            if(activeFragment instanceof  ShowItemFragment
                    || activeFragment instanceof HomeFragment
                    || activeFragment instanceof UpdateDevicesFragment
                    || activeFragment instanceof UpdateFirmwareFragment
            )
            {
                ((TextView)findViewById(R.id.lbl_location_disabled)).setText(
                        !isBluetoothEnabled
                                ? R.string.lbl_bluetooth_disabled
                                : R.string.lbl_location_disabled
                );
                ((TextView)findViewById(R.id.lbl_location_disabled_hint)).setText(
                        !isBluetoothEnabled
                                ? R.string.lbl_bluetooth_disabled_hint
                                : R.string.lbl_location_disabled_hint
                );
                findViewById(R.id.section_location_disabled).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_container_main).setVisibility(View.GONE);

                // The button opens the system Bluetooth enable request or the location settings,
                // chosen by the same check as the texts; each call replaces the previous listener.
                findViewById(R.id.btn_turn_on_location).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(
                            !isBluetoothEnabled
                                ? BluetoothAdapter.ACTION_REQUEST_ENABLE
                                : Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
            }
            else
            {
                // Fragments that don't scan stay visible even while a feature is off.
                findViewById(R.id.section_location_disabled).setVisibility(View.GONE);
                findViewById(R.id.fragment_container_main).setVisibility(View.VISIBLE);
            }
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        BlkiLog.debug("onPause");
        // The stop is sent every time, whether or not a scan was started.
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_STOP_SCAN");
        unregisterBroadcastReceiver();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        BlkiLog.debug("onStop");
        super.onStop();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Most items replace the fragment and then fall through to close the drawer. Feedback
        // opens a dialog and returns false, so the item is not shown as selected and the drawer
        // stays open. The version entry also returns early, keeping the drawer open for repeated
        // taps.
        switch (item.getItemId())
        {
            case R.id.nav_admin_tools:
                setFragment(AdminToolsPreferences.newInstance());
                break;
            case R.id.nav_welnovan_account:
                setFragment(WelnovanAccountFragment.newInstance());
                break;
            case R.id.nav_assign_blukiis:
                setFragment(WelnovanAssignFragment.newInstance());
                break;
            case R.id.nav_imprint:
                setFragment(ImprintFragment.newInstance());
                break;
            case R.id.nav_offline_configurations:
                setFragment(TabHostFragment.newInstance());
                break;
            case R.id.nav_privacy_policy:
                setFragment(PrivacyPolicyFragment.newInstance());
                break;
            case R.id.nav_radar:
                setFragment(HomeFragment.newInstance());
                break;
            case R.id.nav_send_feedback:
                SendFeedbackDialogFragment.newInstance().show(getSupportFragmentManager(), "SendFeedbackDialogFragment");
                return false;
            case R.id.nav_update_devices:
                setFragment(UpdateDevicesFragment.newInstance(false));
                break;
            case R.id.nav_version:

                // Taps three and four show a countdown; the fifth toggles the admin-tools
                // preference. Example with admin tools hidden: the third tap shows the unlocked
                // text plus " in 2 Steps", the fourth " in 1 Steps". The fifth stores true,
                // broadcasts the toast text, shows the drawer item and resets the count.
                boolean showAdminTools = preferences.isShowAdminTools();
                Bundle data = new Bundle();
                String info = "";

                // Cancelling the previous toast keeps countdown toasts from queuing behind each
                // other.
                if (serviceCenterToast != null)
                {
                    serviceCenterToast.cancel();
                }
                serviceCenterSwitchClickCount++;

                if (serviceCenterSwitchClickCount >= 3 && serviceCenterSwitchClickCount < 5)
                {
                    info = getString(!showAdminTools
                            ? R.string.admin_tools_unlocked
                            : R.string.admin_tools_locked)
                            + " in " + (5 - serviceCenterSwitchClickCount) + " Steps";

                    serviceCenterToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
                    serviceCenterToast.show();
                }

                if (serviceCenterSwitchClickCount == 5)
                {
                    preferences.setShowAdminTools(!showAdminTools);
                    data.putString("com.welnovan.configurator.release.EXTRA_TOASTTEXT",
                            getString(!showAdminTools
                                    ? R.string.admin_tools_unlocked
                                    : R.string.admin_tools_locked));
                    application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_DISPLAYTOAST", data);

                    // Uses the value just stored rather than reading the preference again.
                    enableAdminTools(!showAdminTools);
                    serviceCenterSwitchClickCount = 0;
                }
                return true;
        }

        DrawerLayout drawerLayout = findViewById(R.id.layout_main);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Checks the drawer item that the active fragment returns from setNavItem; does nothing until
     * a fragment has been set.
     */
    private void updateNavigationItemState()
    {
        BlkiLog.debug("updateNavigationItemState");
        if(activeFragment == null)
        {
            return;
        }
        BlkiLog.debug("updateNavigationItemState activeFragment: %s", activeFragment.getClass().getName());
        navigationView.setCheckedItem(activeFragment.setNavItem());
    }

    /**
     * True enables the item and hides its progress bar; false disables it and shows the spinner.
     * The item needs an action view that contains R.id.progressBar, or this throws.
     */
    private void setLoginMenuItemState(boolean state)
    {
        MenuItem item = navigationMenu.findItem(R.id.nav_welnovan_account);
        View actionView = item.getActionView();
        ProgressBar pb = actionView.findViewById(R.id.progressBar);
        pb.setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
        item.setEnabled(state);
    }

    /**
     * Shows the login-only group in the cloud section and the account header fields according to
     * the stored login state, then re-checks the active fragment's drawer item.
     */
    private void updateLoginNav()
    {
        boolean loginState = preferences.isLoginState();
        BlkiLog.debug("updateLoginNav: loggedIn=%b", loginState);
        Menu menu = navigationMenu.findItem(R.id.section_welnovan_cloud).getSubMenu();
        menu.setGroupVisible(R.id.nav_group_login, loginState);

        if (loginState)
        {
            setLoginMenuItemState(preferences.isLoginState());
        }

        TextView userMail;
        TextView userName;

        BlkiLog.debug("updateLoginNav: show account=%b", loginState);
        userMail = findViewById(R.id.accountUsermail);
        userName = findViewById(R.id.accountUsername);

        // Header views can be absent; then their state is only logged and nothing in the header
        // changes.
        if(userMail != null && userName != null)
        {
            if (loginState)
            {
                BlkiLog.debug("set account visible");
                userMail.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);
                // Only the mail field is given text; the name view is shown with whatever text it
                // already holds.
                userMail.setText(preferences.getLoginUser());
            }
            else
            {
                BlkiLog.debug("set account gone");
                userMail.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
            }
        }
        else
        {
            BlkiLog.debug("updateLoginNav: userMail=%s", userMail == null
                ? "null"
                : (userMail.getVisibility() == View.VISIBLE
                    ? "visible"
                    : "gone")
            );
            BlkiLog.debug("updateLoginNav: userName=%s", userName == null
                    ? "null"
                    : (userName.getVisibility() == View.VISIBLE
                    ? "visible"
                    : "gone")
            );
        }

        updateNavigationItemState();
    }

    /**
     * Formats the app version into the version entry's title; any failure is logged and leaves the
     * title from the menu resource.
     */
    private void setVersion()
    {
        try
        {
            MenuItem menuItem = navigationMenu.findItem(R.id.nav_version);
            menuItem.setTitle(getString(R.string.navigation_version, application.getAppVersionProvider().getAppVersion()));
        }
        catch (Exception e)
        {
            BlkiLog.error("setVersion.error", e);
        }
    }

    /**
     * Deferred 100 ms through a Handler on the calling thread's looper; both callers here,
     * onCreate and the drawer handler, run on the main thread.
     */
    private void enableAdminTools(final boolean enable)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BlkiLog.debug("enableAdminTools: %b", enable);
                navigationMenu.findItem(R.id.nav_admin_tools).setVisible(enable);
            }
        }, 100);
    }

    /**
     * Marks the activity intent with EXTRA_NAVIGATE_UP, then pops one entry; onBackStackChanged
     * picks up the new top fragment.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        BlkiLog.debug("backstack onSupportNavigateUp: activeFragment=%s", activeFragment.getClass().getName());
        getIntent().putExtra(EXTRA_NAVIGATE_UP, true);
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * The order matters. An open drawer closes first; then the active fragment may consume the
     * press; then one entry is popped while more than one exists. With a single entry the activity
     * finishes instead of popping to an empty container.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawerLayout = findViewById(R.id.layout_main);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if(isActiveFragmentAdded() && activeFragment.onBackPressed())
        {
            // the active fragment has handled the back press
        }
        else if(getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            super.onBackPressed();
        }
        else
        {
            finish();
        }
    }

    /**
     * A request for the same class as the active fragment is ignored, so choosing the current
     * drawer item again stacks no duplicate; the new instance is simply dropped. The commit runs
     * later, so isActiveFragmentAdded stays false until the transaction executes. Every accepted
     * call adds one back-stack entry.
     */
    public <T extends Fragment & WelnovanFragment> void setFragment(T fragment)
    {
        if (activeFragment != null && activeFragment
                .getClass()
                .getName()
                .equals(fragment.getClass().getName()))
        {
            return;
        }

        activeFragment = fragment;
        BlkiLog.info("setFragment: %s", activeFragment.getClass().getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack(null)
                .replace(R.id.fragment_container_main, (Fragment) activeFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private boolean isActiveFragmentAdded()
    {
        // The cast relies on the active fragment also being a Fragment, which setFragment's type
        // bounds and the fragment-manager lookups give.
        Fragment fragment = (Fragment) activeFragment;

        return fragment != null && fragment.isAdded();
    }

    @Override
    public void onBackStackChanged()
    {
        BlkiLog.verbose("onBackStackChanged: %d", getSupportFragmentManager().getBackStackEntryCount());
        BlkiLog.verbose("onBackStackChanged: %s", getSupportFragmentManager().getFragments());

        if (getSupportFragmentManager().getFragments().size() > 0)
        {
            // The last fragment in the manager's list is taken as the visible one. Every fragment
            // held by the support manager at that point must implement WelnovanFragment, or this
            // cast throws.
            activeFragment = (WelnovanFragment) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
        }

        updateNavigationItemState();
        updateToolbarTitle();
        setDrawerIconMode(activeFragment.isSubFragment());
        invalidateOptionsMenu();

        // The scan is started or stopped again on every navigation, because only some fragments
        // scan.
        if (bleScanStartNeeded())
        {
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_START_SCAN");
        }
        else
        {
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_STOP_SCAN");
        }
    }

    private void updateToolbarTitle()
    {
        if (getSupportActionBar() == null)
        {
            return;
        }
        // The title comes from the active fragment, so this needs activeFragment to be non-null.
        actionbar.setTitle(activeFragment.getTitle());
    }

    /**
     * True is for sub-fragments: the drawer is locked closed and the toolbar shows an up arrow
     * that goes through onBackPressed, so the fragment still handles the press first. False
     * restores the drawer icon and the swipeable drawer.
     */
    private void setDrawerIconMode(boolean enabled)
    {
        if (getSupportActionBar() == null)
        {
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (enabled)
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            mDrawerToggle.setToolbarNavigationClickListener(view -> onBackPressed());
        } else
        {
            mDrawerToggle.setToolbarNavigationClickListener(null);
            ab.setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Shows a long snackbar on main_view with the cyan background, 20-pixel side margins, full
     * width and bold, centred white text. The layout-params cast needs the snackbar view to sit in
     * a CoordinatorLayout.
     */
    private void setStatusBarText(String msg)
    {
        Snackbar sb = Snackbar.make((LinearLayout) findViewById(R.id.main_view), msg, Snackbar.LENGTH_LONG);
        View view = sb.getView();
        view.setBackgroundColor(getResources().getColor(R.color.welnovan_cyan));
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();

        layoutParams.setMargins(20, 0, 20, 0);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(layoutParams);

        TextView myLayoutTextView = view.findViewById(R.id.snackbar_text);
        myLayoutTextView.setTextColor(getResources().getColor(R.color.blki_white));
        myLayoutTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        myLayoutTextView.setGravity(Gravity.CENTER);
        myLayoutTextView.setTypeface(null, Typeface.BOLD);
        sb.show();

    }

    /**
     * Registers only while the static field is null. On Lollipop and newer the connectivity action
     * is left out of the filter and the network callback is registered instead.
     */
    private void registerBroadcastReceiver()
    {
        if (mBroadcastReceiverMainActivity == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED");
            filter.addAction("com.welnovan.configurator.release.ACTION_DISCOVERY_LIST_UPDATED");
            filter.addAction("com.welnovan.configurator.release.ACTION_STATUS_SET");
            filter.addAction("com.welnovan.configurator.release.ACTION_CLOUD_ERROR");
            filter.addAction("com.welnovan.configurator.release.ACTION_SYNCHRONIZE_RUNNING");
            filter.addAction("com.welnovan.configurator.release.ACTION_SYNCHRONIZE_DONE");
            filter.addAction("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA");
            filter.addAction("com.welnovan.configurator.release.ACTION_ASSIGN_BLUKIIS_DONE");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // registerNetworkCallback also reports the current connection state right away.
                registerNetworkCallback();
            }
            else
            {
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }

            mBroadcastReceiverMainActivity = new BroadcastReceiverMainActivity();
            registerReceiver(mBroadcastReceiverMainActivity, filter);
        }
    }

    /**
     * Any exception from unregistering is logged and not rethrown.
     */
    private void unregisterBroadcastReceiver()
    {
        try
        {
            if(mBroadcastReceiverMainActivity != null)
            {
                unregisterReceiver(mBroadcastReceiverMainActivity);
                // Reached only after unregisterReceiver returns, so if it throws, the field keeps
                // its value and the next registerBroadcastReceiver call skips registering.
                mBroadcastReceiverMainActivity = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    unregisterNetworkCallback();
                }
            }
        }
        catch (Exception e)
        {
            BlkiLog.error("unregisterBroadcastReceiver.error", e);
        }

    }

    /**
     * Reports the current state before subscribing, so mHasConnection has a correct baseline for
     * the callback's transition checks. The request is built with default settings.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallback()
    {
        BlkiLog.debug("registerNetworkCallback");
        mHasConnection = checkConnection();
        setConnectionState(mHasConnection);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetworkCallback);
        }
    }

    private void unregisterNetworkCallback()
    {
        BlkiLog.debug("unregisterNetworkCallback");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            cm.unregisterNetworkCallback(mNetworkCallback);
        }
    }

    /**
     * Can be called from any thread. The login check runs on the caller's thread, and the view and
     * fragment updates are posted to the UI thread. If connected and logged in by preference but
     * the cloud is not authenticated, a login broadcast is sent.
     */
    private void setConnectionState(final boolean connected)
    {
        BlkiLog.debug("setConnectionState: connected=%b", connected);

        if(connected && preferences.isLoginState() && !WelnovanController.getInstance().getCloud().isAuthenticated())
        {
            BlkiLog.debug("setConnectionState: should be logged in but is not authenticated => login");
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_LOGIN");
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The offline banner is visible only while disconnected.
                findViewById(R.id.global_state_connection).setVisibility(connected ? View.GONE : View.VISIBLE);
                if(isActiveFragmentAdded())
                {
                    activeFragment.onConnectionStateChanged(connected);
                }
            }
        });
     }

    /**
     * Delegates to the feature validator, which the network callback and registerNetworkCallback
     * both use as the single source of connection state.
     */
    private boolean checkConnection()
    {
        return application.getFeatureValidator().hasNetworkConnection();
    }

    /**
     * Maps changed preference keys to fragment callbacks. Unknown keys are ignored, and exceptions
     * from the handlers are logged rather than passed to the receiver.
     */
    private void handlePreferenceChange(String key)
    {
        if(key != null && !key.isEmpty())
        {
            BlkiLog.debug("handlePreferenceChange: %s", key);
            try
            {
                switch (key)
                {
                    case "pref_key_login_state":

                        updateLoginNav();
                        updateNavigationItemState();
                        if(isActiveFragmentAdded())
                        {
                            activeFragment.onLoginStateChanged(preferences.isLoginState());
                        }
                        break;

                    case "pref_key_login_configdata":

                        if(isActiveFragmentAdded())
                        {
                            activeFragment.onCloudDataChanged();
                        }
                        break;

                    case "pref_key_advanced_mode":
                        // Only the configure fragments redraw when advanced mode changes.
                        if(isActiveFragmentAdded()
                                && (activeFragment instanceof ConfigureItemFragment
                                    || activeFragment instanceof ConfigureItemFragmentOld))
                        {
                            activeFragment.update();
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                BlkiLog.error("handlePreferenceChange.Error", e);
            }
        }
    }
}
