/*
 * Scans, taps the smart beacon and checks that the item details screen shows what the beacon
 * advertises, read from its views.
 */
package com.welnovan.configurator.general.radar;

import static com.welnovan.configurator.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.stubs.beacon.Beacons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping a beacon on the radar shows what it advertises. */
@RunWith(RobolectricTestRunner.class)
public class ShowItemFragmentTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void tappingTheSmartBeaconShowsItsValues() throws Exception {
        TestApp.startBehindKey();
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SMART_BEACON);

        // After the tap the main container must hold the details fragment, not the configure
        // screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof ShowItemFragment);
        // shown joins the texts of the given views with " | ", in the order the ids are listed.
        assertEquals("welnovan BXXXXX D00A00000006 | welnovan Smart Beacon | -55 dBm | 006.012 | 90 % | 21.5 °C"
                        + " | E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 | 1 | 6 | 00112233445566778899 | D00A00000006 | https://example.com"
                        + " | 3000 mV",
                shown(activity, R.id.general_name_value, R.id.general_type_value, R.id.rssi_value, R.id.welnovan_firmware_value,
                        R.id.welnovan_battery_value, R.id.sensors_temperature_value, R.id.ibeacon_uuid_value, R.id.ibeacon_major_value,
                        R.id.ibeacon_minor_value, R.id.eddystone_uid_namespace_value, R.id.eddystone_uid_instance_value,
                        R.id.eddystone_url_url_value, R.id.eddystone_tlm_battery_value));
    }
}
