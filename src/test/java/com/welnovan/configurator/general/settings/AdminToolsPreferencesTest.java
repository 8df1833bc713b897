/*
 * Tests the admin tools preference screen opened from MainActivity. open() starts the activity and
 * opens the screen; choose() picks a list value through its dialog, as a tap does. The first test
 * checks the log level in the log file and the environment in the SDK's stage and cloud base URL.
 * The second test checks the scan settings, the firmware file deletion and the privacy policy
 * revision, which is confirmed in a freshly built activity. Each test closes the app itself at its
 * end.
 */
package com.welnovan.configurator.general.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.radar.HomeFragment;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.discovery.DiscoverySettings;
import com.welnovan.sdk.internal.SdkEnv;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Admin tools (unlocked by five taps on the version): each preference changes what it drives. */
@RunWith(RobolectricTestRunner.class)
public class AdminToolsPreferencesTest {

    /**
     * Kept in a field so the second test can press back on the same activity after open().
     */
    private MainActivity activity;

    private AdminToolsPreferences open() {
        activity = TestApp.start();
        return TestApp.openAdminTools(activity);
    }

    /** Picks a value of a list preference in its dialog, as a tap does. */
    private static void choose(AdminToolsPreferences tools, String key, String value) {
        ListPreference list = tools.findPreference(key);
        list.performClick();
        TestApp.idle();
        // The androidx preference library shows a list preference's dialog under this tag. The
        // item is picked by the index of the value in the list's entries.
        DialogFragment dialog = (DialogFragment) tools.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(list.findIndexOfValue(value));
        TestApp.idle();
    }

    private static String apiBaseUrl() throws Exception {
        // Reads the private static base URL of the SDK's cloud client by reflection; get(null)
        // works because the field is static.
        Field url = Class.forName("com.welnovan.sdk.cloud.ClientApiBase").getDeclaredField("apiBaseUrl");
        url.setAccessible(true);
        return (String) url.get(null);
    }

    @Test
    public void logLevelAndEnvironmentReachTheLogFileAndTheCloud() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        TestApp.logToThisAppsFiles();
        AdminToolsPreferences tools = open();

        // At level Error the info line is not written. After the switch to Debug the debug line
        // is, and the log awaited for it must not hold the info line.
        choose(tools, "pref_key_loglevel", "Error");
        BlkiLog.info("info at level error");
        choose(tools, "pref_key_loglevel", "Debug");
        BlkiLog.debug("debug at level debug");
        assertFalse(TestApp.awaitLog("debug at level debug").contains("info at level error"));

        // The login state is set first so the test can see that changing the environment clears
        // it.
        app.getPreferences().setLoginState(true);
        choose(tools, "pref_key_infomanager", "dev");
        assertEquals("dev", SdkEnv.STAGE);
        assertEquals("https://api-dev.example/_ah/api/", apiBaseUrl());
        assertFalse(app.getPreferences().isLoginState());
        choose(tools, "pref_key_infomanager", "prod");
        assertEquals("https://api.example/_ah/api/", apiBaseUrl());
        TestApp.close();
    }

    @Test
    public void scanSettingsFirmwareFilesAndPrivacyRevision() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        AdminToolsPreferences tools = open();

        // The duration preference is in seconds and reaches the discovery settings in
        // milliseconds: 7 becomes 7000.
        choose(tools, "pref_key_scanmode", "lowpower");
        ((SeekBarPreference) tools.findPreference("pref_key_scan_duration")).setValue(7);
        // The click turns RSSI averaging from its current value to off, which the assert below
        // checks.
        tools.findPreference("pref_key_calculate_rssi_average").performClick();
        TestApp.idle();
        DiscoverySettings settings = WelnovanController.getInstance().getDiscoveryClient().getDiscoverySettings();
        assertEquals(DiscoverySettings.SCANMODE_LOWPOWER, settings.getScanMode());
        assertEquals(7000, settings.getScanDuration());
        assertFalse(settings.isCalculatingRssiAverage());

        // Creates a three-byte firmware file in the folder the delete preference empties.
        File firmware = new File(app.getFilesDir(), "firmwares/image");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        tools.findPreference("pref_key_delete_firmware_files").performClick();
        TestApp.idle();
        assertFalse(firmware.exists());
        List<String> statuses = TestApp.statuses();
        // The done message must be the last status posted.
        assertEquals(app.getString(R.string.admin_tools_delete_firmware_files_done), statuses.get(statuses.size() - 1));

        // The summary shows the privacy policy revision; clicking the preference sets it to 0.
        Preference privacy = tools.findPreference("pref_key_privacy_policy");
        assertEquals("1", privacy.getSummary().toString());
        privacy.performClick();
        assertEquals("0", privacy.getSummary().toString());
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof HomeFragment);
        // The app is closed before a new activity is built; with the revision at 0, the new
        // activity must show the privacy policy dialog.
        TestApp.close();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment"));
    }
}
