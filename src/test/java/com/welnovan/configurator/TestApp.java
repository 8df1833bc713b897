package com.welnovan.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;
import com.welnovan.configurator.logging.LogHelper;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.sdk.logging.BlkiLog;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;
import com.welnovan.stubs.keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support. The app's own start (ConfiguratorApp.onCreate) has already run and, with no API key
 * in the manifest, left the SDK down. A test that needs the SDK begins behind the licence check:
 * it puts a key of its own into the app's meta-data and the same key into CloudPreferences, then
 * starts MainReceiver the way ConfiguratorApp.registerMainReceiver does (nothing in main code or
 * the stand-ins does that). Robolectric's JobScheduler only keeps the jobs it is given, so a test
 * runs a scheduled job itself, as the system would; and it waits for the app's threads while
 * pumping the main looper.
 */
public final class TestApp {
    private static final String API_KEY = "key-of-this-test";

    private static ActivityController<MainActivity> controller;
    private static ServiceController<? extends JobService> job;
    private static JobParameters jobParameters;

    private TestApp() {
    }

    private static ConfiguratorApp app() {
        return (ConfiguratorApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Call from @BeforeClass: the Application's Preferences build their KeyChain in onCreate, so
     * the keystore must be there before Robolectric creates the app, as on a device.
     */
    public static void keystoreBeforeApp() {
        AndroidKeyStoreProvider.install();
    }

    /** Starts the stand-ins: keystore, cloud backend (with fresh data), beacons. */
    public static ConfiguratorApp standIns() {
        AndroidKeyStoreProvider.install();
        CloudServer.start();
        CloudServer.reset();
        Beacons.install(app());
        return app();
    }

    /** GreenMail as the feedback's SMTP server, with the app's mail account; stop() it after. */
    public static GreenMail startMailServer() {
        GreenMail mail = new GreenMail(new ServerSetup(app().getResources().getInteger(R.integer.mail_smtp_port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser(app().getString(R.string.mail_smtp_from_mail), app().getString(R.string.mail_smtp_user), app().getString(R.string.mail_smtp_password));
        return mail;
    }

    /** Drops the SDK singletons that an earlier test or start in this JVM brought up. */
    public static void dropSdk() throws ReflectiveOperationException {
        for (String singleton : new String[]{"com.welnovan.sdk.common.WelnovanController",
                "com.welnovan.sdk.discovery.DeviceDiscoveryManager", "com.welnovan.sdk.discovery.DeviceStateObserver"}) {
            Field instance = Class.forName(singleton).getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * The stand-ins, then the SDK behind the licence check with this test's key. The SDK's
     * singletons and the radar list of an earlier test in this JVM are dropped first, as a new
     * process would start without them.
     */
    public static ConfiguratorApp startBehindKey() throws Exception {
        dropSdk();
        ConfiguratorApp app = standIns();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("com.welnovan.sdk.API_KEY", API_KEY);
        Class<?> cloudPreferences = Class.forName("com.welnovan.sdk.cloud.CloudPreferences");
        Method getInstance = cloudPreferences.getDeclaredMethod("getInstance");
        Method setApiKey = cloudPreferences.getDeclaredMethod("setApiKey", android.content.Context.class, String.class);
        getInstance.setAccessible(true);
        setApiKey.setAccessible(true);
        setApiKey.invoke(getInstance.invoke(null), app, API_KEY);

        MainReceiver receiver = app.getMainReceiver();
        assertTrue(receiver.start(app));
        app.registerReceiver(receiver, MainReceiver.getIntentFilterActions());
        app.getBroadcaster().send(MainReceiver.ACTION_RESET_CACHE);
        idle();
        return app;
    }

    /**
     * A sign-in stored by an earlier session (with the ids it kept offline): the SDK comes up
     * behind the key and MainReceiver signs in and syncs as at the app's start.
     */
    public static ConfiguratorApp startSignedIn(String user, String password, String... offlineIds) throws Exception {
        Preferences preferences = app().getPreferences();
        preferences.setLoginUser(user);
        preferences.setLoginPassword(password);
        preferences.setLoginSyncList(Arrays.asList(offlineIds));
        preferences.setLoginState(true);
        ConfiguratorApp app = startBehindKey();
        waitFor(() -> preferences.getLoginLastSync() > 0);
        return app;
    }

    /**
     * BlkiLog's loggers and the FileLogger are one per process, but each Robolectric test starts a
     * new app with its own files dir: a test that reads the log files sets logging up afresh for
     * this app, as the app's start does.
     */
    public static void logToThisAppsFiles() throws ReflectiveOperationException {
        Field loggers = BlkiLog.class.getDeclaredField("mRegisteredLoggers");
        loggers.setAccessible(true);
        ((List<?>) loggers.get(null)).clear();
        Field instance = Class.forName("com.welnovan.sdk.logging.FileLogger").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        new LogHelper(app(), app().getPreferences());
    }

    /** Waits for the FileLogger's background writes until the current log file holds the text; returns the file. */
    public static String awaitLog(String text) {
        waitFor(() -> currentLog().contains(text));
        return currentLog();
    }

    private static String currentLog() {
        File[] files = app().getLogHelper().getLogFiles();
        File log = files == null ? null : Arrays.stream(files).filter(f -> f.getName().equals("welnovan.log")).findFirst().orElse(null);
        try {
            return log == null ? "" : new String(Files.readAllBytes(log.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The launcher activity with the privacy dialog accepted (unless an earlier start did); close()
     * it after the test (it keeps its receiver in a static field until onPause).
     */
    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        if (privacy != null) ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** Closes the app as a user leaving it does: the activity ends and the job that runJob started last stops. */
    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        idle();
        stopJob();
    }

    /** Opens a drawer item as a tap on it does. */
    public static void open(MainActivity activity, int navItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle();
    }

    /** Unlocks the admin tools with five taps on the version, then opens them. */
    public static AdminToolsPreferences openAdminTools(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int tap = 1; tap <= 5; tap++) {
            menu.performIdentifierAction(R.id.nav_version, 0);
        }
        idle();
        open(activity, R.id.nav_admin_tools);
        return (AdminToolsPreferences) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
    }

    /** Types the account and password on the account screen and taps sign in. */
    public static void signIn(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.manager_login_email)).setText(user);
        ((EditText) activity.findViewById(R.id.manager_login_password)).setText(password);
        View signIn = activity.findViewById(R.id.manager_login_btn_signin);
        assertTrue(signIn.isEnabled());
        signIn.performClick();
    }

    /** Runs the scheduled job with this id in a new instance of its service, as the system does; returns the service. */
    public static <T extends JobService> T runJob(int jobId, Class<T> serviceClass) {
        JobInfo pending = app().getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull("job " + jobId + " is not scheduled", pending);
        ServiceController<T> service = Robolectric.buildService(serviceClass).create();
        job = service;
        jobParameters = new JobParameters(null, null, jobId, new PersistableBundle(pending.getExtras()), null, null, 0,
                false, false, false, null, null, null);
        service.get().onStartJob(jobParameters);
        return service.get();
    }

    /** Stops and ends the job service that runJob started last, as the system does. */
    private static void stopJob() {
        if (job != null) {
            job.get().onStopJob(jobParameters);
            job.destroy();
            job = null;
        }
    }

    /**
     * Runs the discovery job round after round (the beacons advertise again in each), until the
     * radar shows the three beacons; fails if it does not.
     */
    public static void scan(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        BooleanSupplier shown = () -> MainReceiver.getInfoScannerItemList().size() == 3 && list.getChildCount() == 3;
        for (int round = 0; round < 3 && !shown.getAsBoolean(); round++) {
            stopJob();
            runJob(1, DeviceDiscoveryJobService.class);
            until(shown);
        }
        assertTrue(shown.getAsBoolean());
    }

    /** Taps the radar row of the beacon with this address once it is listed, which opens its details. */
    public static void showItem(MainActivity activity, String address) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        String mac = address.replace(":", "");
        waitFor(() -> row(list, mac) != null);
        row(list, mac).performClick();
        idle();
    }

    private static View row(RecyclerView list, String mac) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().endsWith(mac)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the edit button of the item details once it shows. */
    public static void edit(MainActivity activity) {
        View edit = activity.findViewById(R.id.fab_edit);
        waitFor(() -> !activity.isSynchronizing() && edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        idle();
    }

    /** Answers the confirmation the screen asked for (a DialogActivity) with its positive button. */
    public static void confirm() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The text of the newest status snackbar, "" when none is shown. */
    public static String status(MainActivity activity) {
        return snackbarText(activity.getWindow().getDecorView());
    }

    private static String snackbarText(View view) {
        String text = "";
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = snackbarText(((ViewGroup) view).getChildAt(i));
                text = child.isEmpty() ? text : child;
            }
        }
        return text;
    }

    /** The status lines the app asked MainActivity to show (ACTION_STATUS_SET), oldest first. */
    public static List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (MainReceiver.ACTION_STATUS_SET.equals(sent.getAction())) statuses.add(sent.getStringExtra(MainReceiver.EXTRA_STATUS));
        }
        return statuses;
    }

    /** What the views show: a spinner's selected item, a check box's "on"/"off", a text. */
    public static String shown(MainActivity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            View view = activity.findViewById(id);
            text.append(text.length() == 0 ? "" : " | ").append(view instanceof Spinner ? ((Spinner) view).getSelectedItem()
                    : view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "on" : "off") : ((TextView) view).getText().toString().trim());
        }
        return text.toString();
    }

    /** The values the beacon keeps under these keys (see Beacon.value), in hex: "key=value key=value". */
    public static String stored(String address, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : " ").append(key).append('=');
            byte[] value = Beacons.get(address).value(key);
            for (int i = 0; value != null && i < value.length; i++) text.append(String.format("%02x", value[i]));
        }
        return text.toString();
    }

    /** Runs the main looper for 100 ms on its clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Pumps the main looper while the app's threads run until the condition holds; fails if it does not. */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue(until(condition));
    }

    /** Waits (as waitFor) until the actual text is the expected one, then asserts it. */
    public static void expect(String expected, Supplier<String> actual) {
        until(() -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    /**
     * Gives the app's threads 10 ms, then the main looper 100 ms on its clock, in turns, until the
     * condition holds (at most 1000 turns), then one turn more; returns whether it held.
     */
    private static boolean until(BooleanSupplier condition) {
        for (int turn = 0; turn < 1000 && !condition.getAsBoolean(); turn++) {
            pause(10);
        }
        boolean holds = condition.getAsBoolean();
        pause(50);
        return holds;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
