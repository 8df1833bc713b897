/*
 * Tests the old configure view. For a smart key, the test reads the shown values, edits every row,
 * saves each row with its own button and checks the values the key stores. It then walks the mode
 * buttons and reopens the view to read everything back from the key. For a beacon, the view opens
 * only once the admin preference is set, and an edited major value is saved. TestApp.expect
 * compares an expected string with what a supplier returns.
 */
package com.welnovan.configurator.general.radar;

import static com.welnovan.configurator.TestApp.shown;
import static com.welnovan.configurator.TestApp.stored;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.stubs.beacon.Beacons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The old configure view: it opens for a smart key, and for beacons when the admin preference asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureItemFragmentOldTest {
    /**
     * The order here matches the " | "-separated strings passed to expect.
     */
    private static final int[] VALUES = {R.id.bluetooth_delayed_disconnect_edit, R.id.bluetooth_initial_advertising_interval_spinner,
            R.id.bluetooth_delayed_advertising_interval_spinner, R.id.bluetooth_advertising_update_delay_edit,
            R.id.bluetooth_advertising_channels_check3, R.id.bluetooth_delayed_connection_parameter_interval_edit,
            R.id.bluetooth_delayed_connection_parameter_timeout_edit, R.id.bluetooth_connection_parameter_delay_edit,
            R.id.bluetooth_txpower_spinner, R.id.bluetooth_limited_advertising_edit, R.id.smartkey_mode_value, R.id.smartkey_button_label};

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void smartKeyRowsModesAndButtonWriteAndReadBack() throws Exception {
        TestApp.startBehindKey();
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SMART_KEY);
        TestApp.edit(activity);
        connected(activity);
        TestApp.expect("5 | 100 | 1000 | 30 | on | 32 | 400 | 10 | 0 | 0 | PAIRING | Button off", () -> shown(activity, VALUES));

        ((EditText) activity.findViewById(R.id.bluetooth_delayed_disconnect_edit)).setText("7");
        ((Spinner) activity.findViewById(R.id.bluetooth_initial_advertising_interval_spinner)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner)).setSelection(19);
        ((EditText) activity.findViewById(R.id.bluetooth_advertising_update_delay_edit)).setText("60");
        ((CheckBox) activity.findViewById(R.id.bluetooth_advertising_channels_check3)).setChecked(false);
        ((EditText) activity.findViewById(R.id.bluetooth_delayed_connection_parameter_interval_edit)).setText("48");
        ((EditText) activity.findViewById(R.id.bluetooth_delayed_connection_parameter_timeout_edit)).setText("600");
        ((EditText) activity.findViewById(R.id.bluetooth_connection_parameter_delay_edit)).setText("20");
        ((Spinner) activity.findViewById(R.id.bluetooth_txpower_spinner)).setSelection(2);
        ((EditText) activity.findViewById(R.id.bluetooth_limited_advertising_edit)).setText("3");
        // Ten fields are edited but there are nine buttons: one button saves both delayed
        // connection parameter fields. Idling after each tap lets each write finish before the
        // next one starts.
        for (int button : new int[]{R.id.bluetooth_delayed_disconnect_button, R.id.bluetooth_initial_advertising_interval_button,
                R.id.bluetooth_delayed_advertising_interval_button, R.id.bluetooth_advertising_update_delay_button,
                R.id.bluetooth_advertising_channels_button, R.id.bluetooth_delayed_connection_parameter_button,
                R.id.bluetooth_connection_parameter_delay_button, R.id.bluetooth_txpower_button, R.id.bluetooth_limited_advertising_button}) {
            activity.findViewById(button).performClick();
            TestApp.idle();
        }
        // One key per save button, in the same order as the buttons above.
        String[] keys = {"b001-01", "b001-02", "b001-03", "b001-04", "b001-05", "b001-06", "b001-07", "b001-0a", "b001-0b"};
        TestApp.expect("b001-01=0700 b001-02=f401 b001-03=d007 b001-04=3c00 b001-05=03 b001-06=0a00300000005802 b001-07=1400"
                + " b001-0a=f4 b001-0b=0300", () -> stored(Beacons.SMART_KEY, keys));

        // The mode helper checks the shown mode and the stored value together after each tap.
        mode(activity, R.id.smartkey_convenience_button, "CONVENIENCE", "ef01-02=010000");
        mode(activity, R.id.smartkey_reset_button, "OFF", "ef01-02=000000");
        ((EditText) activity.findViewById(R.id.smartkey_pairing_edit)).setText("1234");
        mode(activity, R.id.smartkey_pairing_button, "PAIRING", "ef01-02=000100");
        // The pairing code entered before the pairing tap is stored under its own key.
        TestApp.expect("ef01-06=d2040000", () -> stored(Beacons.SMART_KEY, "ef01-06"));
        ((EditText) activity.findViewById(R.id.smartkey_secure_edit)).setText("4321");
        mode(activity, R.id.smartkey_secure_button, "SECURE", "ef01-02=000101");
        ((EditText) activity.findViewById(R.id.smartkey_button_edit)).setText("1");
        activity.findViewById(R.id.smartkey_button_button).performClick();
        TestApp.expect("ef01-08=01", () -> stored(Beacons.SMART_KEY, "ef01-08"));

        // Leaving and reopening forces the view to read the values back from the key instead of
        // keeping the edited fields.
        activity.onBackPressed();
        TestApp.edit(activity);
        connected(activity);
        TestApp.expect("7 | 500 | 2000 | 60 | off | 48 | 600 | 20 | -12 | 3 | SECURE | Button on", () -> shown(activity, VALUES));
    }

    @Test
    public void beaconsOpenItWhenTheAdminPreferenceIsOn() throws Exception {
        TestApp.startBehindKey();
        MainActivity activity = TestApp.start();
        // commit writes synchronously, so the preference is set before the details screen decides
        // which configure view to open.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_key_old_config_view", true).commit();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SMART_BEACON);
        TestApp.edit(activity);
        connected(activity);
        TestApp.expect("1 | 6 | https://example.com", () -> shown(activity, R.id.beacon_ibeacon_major_edit, R.id.beacon_ibeacon_minor_edit,
                R.id.beacon_eddystone_url_edit));

        ((EditText) activity.findViewById(R.id.beacon_ibeacon_major_edit)).setText("9");
        activity.findViewById(R.id.beacon_ibeacon_button).performClick();
        // Only the first 22 characters of the stored value are compared.
        TestApp.expect("b002-05-2=0200090006c5", () -> stored(Beacons.SMART_BEACON, "b002-05-2").substring(0, 22));
    }

    /** Taps a smart-key mode button; the key takes the mode and the screen shows it. */
    private static void mode(MainActivity activity, int button, String mode, String stored) {
        activity.findViewById(button).performClick();
        // Mode and stored value are joined into one string, so a mismatch in either one fails the
        // same expectation.
        TestApp.expect(mode + " " + stored, () -> shown(activity, R.id.smartkey_mode_value) + " " + stored(Beacons.SMART_KEY, "ef01-02"));
    }

    private static void connected(MainActivity activity) {
        // The view counts as connected once the connect group is hidden and the save button shows.
        TestApp.waitFor(() -> activity.findViewById(R.id.group_connect).getVisibility() == View.GONE
                && activity.findViewById(R.id.fab_save).getVisibility() == View.VISIBLE);
        // Confirms that the old configure view, and not another one, is in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof ConfigureItemFragmentOld);
    }
}
