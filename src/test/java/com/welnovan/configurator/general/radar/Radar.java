package com.welnovan.configurator.general.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.stubs.beacon.Beacons;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the radar screens: the app with the SDK behind the test's key, a scan round run
 * the way the system runs the discovery job, and the steps a user takes between the screens.
 */
final class Radar {
    /** The status lines the activity was asked to show, oldest first. */
    static final List<String> STATUS = new ArrayList<>();
    private static ServiceController<DeviceDiscoveryJobService> job;
    private static ActivityController<MainActivity> controller;
    private static JobParameters parameters;

    private Radar() {
    }

    /**
     * The SDK behind the test's key, then MainActivity with the privacy dialog accepted. The SDK's
     * singletons and the radar list of an earlier test in this JVM are dropped first, as a new
     * process would start without them.
     */
    static MainActivity start() throws Exception {
        for (String singleton : new String[]{"com.welnovan.sdk.common.WelnovanController",
                "com.welnovan.sdk.discovery.DeviceDiscoveryManager", "com.welnovan.sdk.discovery.DeviceStateObserver"}) {
            Field instance = Class.forName(singleton).getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ConfiguratorApp app = TestApp.startBehindKey();
        app.getBroadcaster().send(MainReceiver.ACTION_RESET_CACHE);
        STATUS.clear();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                STATUS.add(intent.getStringExtra(MainReceiver.EXTRA_STATUS));
            }
        }, new IntentFilter(MainReceiver.ACTION_STATUS_SET));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** Signs in on the account screen from the drawer, then goes back to the radar. */
    static void signIn(MainActivity activity, String user, String password) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_welnovan_account, 0);
        idle();
        ((EditText) activity.findViewById(R.id.manager_login_email)).setText(user);
        ((EditText) activity.findViewById(R.id.manager_login_password)).setText(password);
        activity.findViewById(R.id.manager_login_btn_signin).performClick();
        ConfiguratorApp app = (ConfiguratorApp) activity.getApplication();
        waitFor(() -> app.getPreferences().isLoginState() && !activity.isSynchronizing());
        menu.performIdentifierAction(R.id.nav_radar, 0);
        idle();
    }

    /**
     * Runs the scheduled discovery job as the system's job scheduler does, round after round (the
     * beacons advertise again in each), until the radar shows the three beacons.
     */
    static void scan(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        BooleanSupplier shown = () -> MainReceiver.getInfoScannerItemList().size() == 3 && list.getChildCount() == 3;
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (int round = 0; round < 3 && !shown.getAsBoolean(); round++) {
            stopScan();
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getService().getClassName().equals(DeviceDiscoveryJobService.class.getName())) {
                    job = Robolectric.buildService(DeviceDiscoveryJobService.class).create();
                    parameters = new JobParameters(null, null, pending.getId(), new PersistableBundle(pending.getExtras()),
                            null, null, 0, false, false, false, null, null, null);
                    job.get().onStartJob(parameters);
                }
            }
            waitFor(shown);
        }
    }

    /** Closes the app as a user leaving it does (the activity ends, the scan stops); call after each test. */
    static void stop() {
        controller.pause().stop().destroy();
        idle();
        stopScan();
    }

    /** Stops and ends the job service that the last round started, as the system does. */
    private static void stopScan() {
        if (job != null) {
            job.get().onStopJob(parameters);
            job.destroy();
        }
        job = null;
    }

    /** Taps the radar row of the beacon with this address, then the edit button of its details. */
    static void configure(MainActivity activity, String address) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().endsWith(address.replace(":", ""))) row.performClick();
        }
        idle();
        edit(activity);
    }

    /** Taps the edit button of the item details once it shows. */
    static void edit(MainActivity activity) {
        View edit = activity.findViewById(R.id.fab_edit);
        waitFor(() -> !activity.isSynchronizing() && edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        idle();
    }

    /** Answers the confirmation the screen asked for (a DialogActivity) with its positive button. */
    static void confirm() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets the background threads run, then the main looper for 100 ms. */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper (and the clock) until the condition holds or 30 s have passed on it. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            pause(10);
        }
        pause(50);
    }

    /** Waits (as waitFor) until the actual text is the expected one, then asserts it. */
    static void expect(String expected, Supplier<String> actual) {
        waitFor(() -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    /** What the views show: a spinner's selected item, a check box's "on"/"off", a text. */
    static String shown(MainActivity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            View view = activity.findViewById(id);
            text.append(text.length() == 0 ? "" : " | ").append(view instanceof Spinner ? ((Spinner) view).getSelectedItem()
                    : view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "on" : "off") : ((TextView) view).getText().toString().trim());
        }
        return text.toString();
    }

    /** The values the beacon keeps under these keys (see Beacon.value), in hex. */
    static String stored(String address, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : " ").append(key).append('=');
            byte[] value = Beacons.get(address).value(key);
            for (int i = 0; value != null && i < value.length; i++) text.append(String.format("%02x", value[i]));
        }
        return text.toString();
    }
}
