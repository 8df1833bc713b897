package com.welnovan.configurator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;
import com.welnovan.stubs.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support. The app's own start (ConfiguratorApp.onCreate) has already run and, with no API key
 * in the manifest, left the SDK down. A test that needs the SDK begins behind the licence check:
 * it puts a key of its own into the app's meta-data and the same key into CloudPreferences, then
 * starts MainReceiver the way ConfiguratorApp.registerMainReceiver does.
 */
public final class TestApp {
    public static final String API_KEY = "key-of-this-test";

    private TestApp() {
    }

    /** Starts the stand-ins: keystore, cloud backend (with fresh data), beacons. */
    public static ConfiguratorApp standIns() {
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        CloudServer.start();
        CloudServer.reset();
        Beacons.install(app);
        return app;
    }

    /** Starts the stand-ins, then the SDK behind the licence check with this test's key. */
    public static ConfiguratorApp startBehindKey() throws Exception {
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
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }
}
