package com.welnovan.configurator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.stubs.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the jobs that run through the app's screens and its cloud stand-in. */
public final class AppScreens {

    private static ActivityController<MainActivity> controller;

    private AppScreens() {
    }

    /**
     * Call from @BeforeClass: the Application's Preferences build their KeyChain in onCreate, so
     * the keystore must be there before Robolectric creates the app, as on a device.
     */
    public static void keystoreBeforeApp() {
        AndroidKeyStoreProvider.install();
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
     * A sign-in stored by an earlier session (with the ids it kept offline): the SDK comes up
     * behind the key (anew, if an earlier test in this class brought it up) and MainReceiver
     * signs in and syncs as at the app's start.
     */
    public static ConfiguratorApp signedIn(String user, String password, String... offlineIds) throws Exception {
        ConfiguratorApp app = TestApp.standIns();
        Preferences preferences = app.getPreferences();
        preferences.setLoginUser(user);
        preferences.setLoginPassword(password);
        preferences.setLoginSyncList(Arrays.asList(offlineIds));
        preferences.setLoginState(true);
        dropSdk();
        TestApp.startBehindKey();
        waitFor(() -> preferences.getLoginLastSync() > 0);
        return app;
    }

    /**
     * The launcher activity with the privacy dialog accepted; close() it after the test (it keeps
     * its receiver in a static field until onPause).
     */
    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** Leaves the activity, if the test started one. */
    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens a drawer item as a tap on it does. */
    public static void open(MainActivity activity, int navItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle();
    }

    /**
     * Refreshes the radar, runs a scan round as the system runs the scheduled discovery job, then
     * taps the radar row of the beacon with this address, which opens its details.
     */
    public static void showItem(MainActivity activity, String address) throws InterruptedException {
        ((ConfiguratorApp) activity.getApplication()).getBroadcaster().send(MainReceiver.ACTION_RESET_CACHE);
        TestJobs.run(activity.getApplication(), 1, DeviceDiscoveryJobService.class);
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Pumps the main looper until the condition holds (the app's cloud work runs on threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
