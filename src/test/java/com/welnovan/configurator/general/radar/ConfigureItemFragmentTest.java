/*
 * Drives the configure screen of a beacon through MainActivity. open() signs in, scans, taps the
 * beacon, opens its configure screen and waits in connected() until the connect group is hidden
 * and the save button shows. The first test checks each group's shown values, the rules that keep
 * one channel and one frame on, and what each group button writes to the beacon, then reads the
 * screen again and turns on secure beacon mode. The second test presses each action, including
 * reboot and factory reset, and ends on the sensor beacon's temperature calibration. closeApp runs
 * after each test, also when it fails.
 */
package com.welnovan.configurator.general.radar;

import static com.welnovan.configurator.TestApp.shown;
import static com.welnovan.configurator.TestApp.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.stubs.beacon.Beacons;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Configuring a smart and a sensor beacon on the new view, signed in as an admin (which unlocks
 * every group): the screen reads the stand-in, each group's save writes to it and the actions
 * reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureItemFragmentTest {
    /**
     * The order of these ids is the order of the " | "-joined strings that shown(activity, VALUES)
     * is compared with further down, so adding or moving an id means changing both expected
     * strings.
     */
    private static final int[] VALUES = {R.id.general_txpower_info_spinner, R.id.general_txpower_eddystone_spinner,
            R.id.general_advertising_channels_check1, R.id.general_advertising_channels_check2, R.id.general_advertising_channels_check3,
            R.id.smartbeacon_initial_advertising_interval_spinner, R.id.smartbeacon_secure_connect,
            R.id.smartbeacon_beacon_settings_frames_check_ibeacon, R.id.smartbeacon_beacon_settings_frames_check_frame3,
            R.id.smartbeacon_beacon_settings_selected_type_spinner, R.id.ibeacon_major_edit, R.id.ibeacon_minor_edit,
            R.id.eddystone_values_uid_namespace_edit, R.id.eddystone_values_url_edit, R.id.eddystone_values_txpower_levels_high_edit,
            R.id.eventbeacon_advertising_interval_spinner, R.id.eventbeacon_trigger_spinner, R.id.eventbeacon_duration_edit,
            R.id.energysave_state_check, R.id.energysave_interval_edit};
    /**
     * The expected string after the group saves lists its key=hex pairs in this order, space
     * separated.
     */
    private static final String[] KEYS = {"b001-02", "b002-07", "b002-0e", "b002-09", "b001-0a", "ee0c2087", "b001-05",
            "b002-05-2", "b002-06", "ee0c2084", "ee0c2086", "b002-0b-4", "b002-0d"};

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void readsTheBeaconRefusesInvalidCombinationsAndSavesEachGroup() throws Exception {
        MainActivity activity = open(Beacons.SMART_BEACON);
        TestApp.expect("0 dBm | Medium (0 dBm) | on | on | on | 100 ms | off | on | on | Connectable | 1 | 6 | 00112233445566778899"
                + " | https://example.com | -5 | 1000 ms | Button | 10 | off | 10", () -> shown(activity, VALUES));

        // Unchecks every channel box and every frame box, including the last of each list. The
        // screen keeps the last box of each list checked and posts a status for each refusal.
        for (int id : new int[]{R.id.general_advertising_channels_check1, R.id.general_advertising_channels_check2,
                R.id.general_advertising_channels_check3, R.id.smartbeacon_beacon_settings_frames_check_ibeacon,
                R.id.smartbeacon_beacon_settings_frames_check_frame1, R.id.smartbeacon_beacon_settings_frames_check_frame2,
                R.id.smartbeacon_beacon_settings_frames_check_frame3}) {
            ((CheckBox) activity.findViewById(id)).setChecked(false);
        }
        // Lets the queued work of these clicks run before the boxes and the statuses are read.
        TestApp.idle();
        assertEquals("on | on", shown(activity, R.id.general_advertising_channels_check3, R.id.smartbeacon_beacon_settings_frames_check_frame3));
        assertTrue(TestApp.statuses().containsAll(Arrays.asList("At least one channel must stay on", "At least one frame must stay on")));

        ((Spinner) activity.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner)).setSelection(4);
        ((CheckBox) activity.findViewById(R.id.smartbeacon_secure_connect)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.general_txpower_info_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.general_txpower_eddystone_spinner)).setSelection(3);
        ((EditText) activity.findViewById(R.id.ibeacon_major_edit)).setText("7");
        ((EditText) activity.findViewById(R.id.ibeacon_minor_edit)).setText("8");
        ((EditText) activity.findViewById(R.id.eddystone_values_uid_namespace_edit)).setText("99887766554433221100");
        ((EditText) activity.findViewById(R.id.eddystone_values_url_edit)).setText("https://example.org");
        ((EditText) activity.findViewById(R.id.eddystone_values_txpower_levels_high_edit)).setText("-4");
        ((EditText) activity.findViewById(R.id.eventbeacon_duration_edit)).setText("20");
        ((CheckBox) activity.findViewById(R.id.energysave_state_check)).setChecked(true);
        ((EditText) activity.findViewById(R.id.energysave_interval_edit)).setText("30");
        // Presses each group's save button in turn and idles after each one, so the work queued by
        // one save runs before the next click.
        for (int button : new int[]{R.id.smartbeacon_button, R.id.general_button, R.id.ibeacon_button, R.id.eddystone_values_button,
                R.id.eventbeacon_button, R.id.energysave_button}) {
            activity.findViewById(button).performClick();
            TestApp.idle();
        }
        // Shows what the beacon holds after the six saves above, one key=hex pair per key in KEYS
        // order.
        TestApp.expect("b001-02=f401 b002-07=020004000000 b002-0e=04 b002-09=00d00a00000006 b001-0a=f4 ee0c2087=03 b001-05=04"
                + " b002-05-2=0200070008c50000000000000000000000 b002-06=99887766554433221100d00a00000006"
                + " ee0c2084=036578616d706c6508 ee0c2086=e2eef4fc b002-0b-4=040000000009e80300000000010014003c00 b002-0d=011e05",
                () -> stored(Beacons.SMART_BEACON, KEYS));

        // Going back and editing again connects once more and reads the beacon afresh. The
        // expected strings then show the edited values, for example "500 ms" for spinner position
        // 4 and "on" for secure connect.
        activity.onBackPressed();
        TestApp.edit(activity);
        connected(activity);
        TestApp.expect("-12 dBm | High (5 dBm) | off | off | on | 500 ms | on | off | on | Non-connectable, scan response | 7 | 8"
                + " | 99887766554433221100 | https://example.org | -4 | 1000 ms | Button | 20 | on | 30", () -> shown(activity, VALUES));
        CheckBox secureConnect = activity.findViewById(R.id.smartbeacon_secure_connect);
        // The refresh started by the save button resets this box to the value on the beacon, so
        // the test waits until it is checked again.
        secureConnect.setChecked(false);
        activity.findViewById(R.id.fab_save).performClick(); // a refresh reads again and sets the groups up a second time
        TestApp.waitFor(secureConnect::isChecked);
        // Unchecks the box again after the refresh and saves only the event beacon group. b002-09
        // must then start with 03, where the first save gave 00.
        secureConnect.setChecked(false);
        activity.findViewById(R.id.eventbeacon_button).performClick();
        TestApp.expect("b002-09=03d00a00000006", () -> stored(Beacons.SMART_BEACON, "b002-09"));

        ((CheckBox) activity.findViewById(R.id.general_securebeacon_mode_check)).setChecked(true);
        activity.findViewById(R.id.general_button).performClick();
        TestApp.confirm();
        TestApp.expect("b002-0a=01 | Secure beacon mode was turned on and the device restarted.",
                () -> stored(Beacons.SMART_BEACON, "b002-0a") + " | " + shown(activity, R.id.connect_reason));
    }

    @Test
    public void actionsReachTheBeacon() throws Exception {
        MainActivity activity = open(Beacons.SMART_BEACON);
        // The clock and the restart counter as read from the beacon before any action runs.
        TestApp.expect("Jan 01 2000 - 00:00:00 | Restarts: 3", () -> shown(activity, R.id.actions_rtc_sync_value, R.id.actions_state_counter_resets));

        // RTC sync writes the current time, so the test only checks below that b002-03 is not all
        // zeros and that the shown time changed. The counter reset zeroes b002-02 and the shown
        // restart count. Battery type position 1 is stored as b002-0c=01.
        activity.findViewById(R.id.actions_rtc_sync_button).performClick();
        activity.findViewById(R.id.actions_state_counter_button).performClick();
        ((Spinner) activity.findViewById(R.id.actions_battery_type_spinner)).setSelection(1);
        activity.findViewById(R.id.actions_battery_type_button).performClick();
        TestApp.expect("b002-02=000000000000 b002-0c=01 | Restarts: 0",
                () -> stored(Beacons.SMART_BEACON, "b002-02", "b002-0c") + " | " + shown(activity, R.id.actions_state_counter_resets));
        assertNotEquals("b002-03=00000000", stored(Beacons.SMART_BEACON, "b002-03"));
        assertNotEquals("Jan 01 2000 - 00:00:00", shown(activity, R.id.actions_rtc_sync_value));

        // The key is generated into the edit field and read back from it, because the expected
        // writes are built from it.
        activity.findViewById(R.id.actions_secure_key_generate_button).performClick();
        String key = shown(activity, R.id.actions_secure_key_edit);
        activity.findViewById(R.id.actions_secure_key_button).performClick();
        TestApp.confirm();
        // The key is sent in two writes: its first 20 characters after 05 to b002-09-5, the rest
        // after 06 to b002-09-6. Both sides are compared lowercased, and the stored text is cut to
        // the expected length.
        String parts = ("b002-09-5=05" + key.substring(0, 20) + " b002-09-6=06" + key.substring(20)).toLowerCase();
        TestApp.expect(parts, () -> stored(Beacons.SMART_BEACON, "b002-09-5", "b002-09-6").substring(0, parts.length()));

        // Reboot and factory reset each drop the connection. "Connected" counts every status
        // posted in this test, so the connect in open() makes the count 1, the reconnect after the
        // reboot 2 and the one after the reset 3.
        activity.findViewById(R.id.actions_reboot_button).performClick();
        TestApp.confirm();
        TestApp.waitFor(() -> Collections.frequency(TestApp.statuses(), "Connected") == 2);
        connected(activity);
        activity.findViewById(R.id.actions_factory_reset_button).performClick();
        TestApp.confirm();
        TestApp.waitFor(() -> Collections.frequency(TestApp.statuses(), "Connected") == 3);
        connected(activity);
        // After the factory reset the battery type is back to 00 and 3000 mAh, and the restart
        // counter shows 3 again.
        TestApp.expect("b002-0c=00 | 3000 mAh | Restarts: 3", () -> stored(Beacons.SMART_BEACON, "b002-0c") + " | "
                + shown(activity, R.id.actions_battery_type_spinner, R.id.actions_state_counter_resets));

        // Two back presses leave the configure screen and then the item details, which returns to
        // the radar for a new scan.
        activity.onBackPressed();
        activity.onBackPressed();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SENSOR_BEACON);
        TestApp.edit(activity);
        connected(activity);
        TestApp.expect("21.5", () -> shown(activity, R.id.calibration_temperature_edit));
        ((EditText) activity.findViewById(R.id.calibration_temperature_edit)).setText("23.0");
        activity.findViewById(R.id.calibration_temperature_button).performClick();
        // The edited temperature 23.0 is what the calibration button writes to b003-03.
        TestApp.expect("b003-03=e600", () -> stored(Beacons.SENSOR_BEACON, "b003-03"));
    }

    /** The item details and then the configure screen of this beacon, connected and read. */
    private static MainActivity open(String address) throws Exception {
        // The returned app is needed only for the login check in the wait below.
        ConfiguratorApp app = TestApp.startBehindKey();
        MainActivity activity = TestApp.start();
        TestApp.open(activity, R.id.nav_welnovan_account);
        TestApp.signIn(activity, "admin@example.com", "admin-secret");
        // Waits until the sign-in has set the login state and the synchronisation it starts has
        // ended, before the radar is opened.
        TestApp.waitFor(() -> app.getPreferences().isLoginState() && !activity.isSynchronizing());
        TestApp.open(activity, R.id.nav_radar);
        TestApp.scan(activity);
        TestApp.showItem(activity, address);
        TestApp.edit(activity);
        connected(activity);
        return activity;
    }

    private static void connected(MainActivity activity) {
        // The connect group hides and the save button appears only once the screen is connected
        // and read; each edit, reconnect and open() waits here.
        TestApp.waitFor(() -> activity.findViewById(R.id.group_connect).getVisibility() == View.GONE
                && activity.findViewById(R.id.fab_save).getVisibility() == View.VISIBLE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof ConfigureItemFragment);
    }
}
