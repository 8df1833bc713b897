package com.welnovan.configurator.general.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.radar.HomeFragment;
import com.welnovan.configurator.logging.LogHelperTest;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.discovery.DiscoverySettings;
import com.welnovan.sdk.internal.SdkEnv;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Admin tools (unlocked by five taps on the version): each preference changes what it drives. */
@RunWith(RobolectricTestRunner.class)
public class AdminToolsPreferencesTest {

    /** TestApp.startBehindKey, after the SDK singletons of an earlier test in this JVM are dropped. */
    static ConfiguratorApp sdkUp() throws Exception {
        for (String singleton : new String[]{"com.welnovan.sdk.common.WelnovanController",
                "com.welnovan.sdk.discovery.DeviceDiscoveryManager", "com.welnovan.sdk.discovery.DeviceStateObserver"}) {
            Field instance = Class.forName(singleton).getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return TestApp.startBehindKey();
    }

    private ActivityController<MainActivity> controller;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AdminToolsPreferences open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int tap = 1; tap <= 5; tap++) {
            menu.performIdentifierAction(R.id.nav_version, 0);
        }
        idle();
        menu.performIdentifierAction(R.id.nav_admin_tools, 0);
        idle();
        return (AdminToolsPreferences) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
    }

    /** Picks a value of a list preference in its dialog, as a tap does. */
    private static void choose(AdminToolsPreferences tools, String key, String value) {
        ListPreference list = tools.findPreference(key);
        list.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) tools.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(list.findIndexOfValue(value));
        idle();
    }

    private static String apiBaseUrl() throws Exception {
        Field url = Class.forName("com.welnovan.sdk.cloud.ClientApiBase").getDeclaredField("apiBaseUrl");
        url.setAccessible(true);
        return (String) url.get(null);
    }

    @Test
    public void logLevelAndEnvironmentReachTheLogFileAndTheCloud() throws Exception {
        ConfiguratorApp app = sdkUp();
        LogHelperTest.logToThisAppsFiles(app);
        AdminToolsPreferences tools = open();

        choose(tools, "pref_key_loglevel", "Error");
        BlkiLog.info("info at level error");
        choose(tools, "pref_key_loglevel", "Debug");
        BlkiLog.debug("debug at level debug");
        assertFalse(LogHelperTest.awaitLog(app, "debug at level debug").contains("info at level error"));

        app.getPreferences().setLoginState(true);
        choose(tools, "pref_key_infomanager", "dev");
        assertEquals("dev", SdkEnv.STAGE);
        assertEquals("https://api-dev.example/_ah/api/", apiBaseUrl());
        assertFalse(app.getPreferences().isLoginState());
        choose(tools, "pref_key_infomanager", "prod");
        assertEquals("https://api.example/_ah/api/", apiBaseUrl());
        controller.pause().stop().destroy();
    }

    @Test
    public void scanSettingsFirmwareFilesAndPrivacyRevision() throws Exception {
        ConfiguratorApp app = sdkUp();
        AdminToolsPreferences tools = open();

        choose(tools, "pref_key_scanmode", "lowpower");
        ((SeekBarPreference) tools.findPreference("pref_key_scan_duration")).setValue(7);
        tools.findPreference("pref_key_calculate_rssi_average").performClick();
        idle();
        DiscoverySettings settings = WelnovanController.getInstance().getDiscoveryClient().getDiscoverySettings();
        assertEquals(DiscoverySettings.SCANMODE_LOWPOWER, settings.getScanMode());
        assertEquals(7000, settings.getScanDuration());
        assertFalse(settings.isCalculatingRssiAverage());

        File firmware = new File(app.getFilesDir(), "firmwares/image");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        tools.findPreference("pref_key_delete_firmware_files").performClick();
        idle();
        assertFalse(firmware.exists());
        assertEquals(app.getString(R.string.admin_tools_delete_firmware_files_done), SendFeedbackDialogFragmentTest.lastStatus(app));

        Preference privacy = tools.findPreference("pref_key_privacy_policy");
        assertEquals("1", privacy.getSummary().toString());
        privacy.performClick();
        assertEquals("0", privacy.getSummary().toString());
        controller.get().onBackPressed();
        idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof HomeFragment);
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment"));
    }
}
