/*
 * Tests a firmware update of the smart beacon while signed in as the installer. The open helper
 * scans, shows the beacon's details and taps the firmware button, and steps records every text the
 * status line takes. The first test checks the order of those texts from connecting to activation,
 * that the beacon now holds the server's image byte for byte and reports the new version, and that
 * the button reads Done. The second test enters a target version whose image fails the check: it
 * then expects no image on the beacon, the old firmware, and the button back at Start.
 */
package com.welnovan.configurator.general.firmwareupdate;

import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Firmware update of the smart beacon from its details, signed in as the installer (an admin):
 * the cloud's image goes over OAD to the stand-in; an image that fails verification is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareFragmentTest {

    @BeforeClass
    public static void keystore() {
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        TestApp.close();
    }

    @Test
    public void theAvailableFirmwareReachesTheBeaconBlockByBlock() throws Exception {
        MainActivity activity = open();
        // The listener is attached before the tap so the first status text is not missed.
        List<String> steps = steps(activity);
        activity.findViewById(R.id.btnStartUpdate).performClick();
        waitFor(() -> steps.contains("Firmware updated"));

        // The first five texts are pinned in order; in between only 50 % is required, so the
        // number of progress steps is left open.
        assertEquals(Arrays.asList("Connecting…", "Preparing the device (firmware 006.012)…", "Loading the image…",
                "Checking the image 006.013…", "Transferring the image: 0 %"), steps.subList(0, 5));
        assertTrue(steps.contains("Transferring the image: 50 %"));
        assertEquals(Arrays.asList("Transferring the image: 100 %", "Activating the image…", "Firmware updated"),
                steps.subList(steps.size() - 3, steps.size()));
        // The image is compared with what the server holds for this hardware and version.
        assertArrayEquals(CloudServer.image("1006-006", "006.013"), Beacons.get(Beacons.SMART_BEACON).image());
        assertEquals("006.013_201911120000", Beacons.get(Beacons.SMART_BEACON).firmware());
        assertEquals("Done", ((Button) activity.findViewById(R.id.btnStartUpdate)).getText().toString());
    }

    @Test
    public void anImageThatFailsVerificationIsNotTransferred() throws Exception {
        MainActivity activity = open();
        List<String> steps = steps(activity);
        ((EditText) activity.findViewById(R.id.textTargetFirmware)).setText("006.099");
        activity.findViewById(R.id.btnStartUpdate).performClick();
        waitFor(() -> steps.contains("Image is not valid"));

        // The text just before the refusal is the loading step, so the failure comes before any
        // transfer.
        assertEquals("Loading the image…", steps.get(steps.size() - 2));
        // Null means no image reached the beacon.
        assertNull(Beacons.get(Beacons.SMART_BEACON).image());
        assertEquals("006.012_201911120000", Beacons.get(Beacons.SMART_BEACON).firmware());
        assertEquals("Start", ((Button) activity.findViewById(R.id.btnStartUpdate)).getText().toString());
    }

    /** The installer signed in, the smart beacon's details, then its firmware update screen. */
    private static MainActivity open() throws Exception {
        TestApp.startSignedIn("installer@example.com", "installer-secret");
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SMART_BEACON);
        View button = activity.findViewById(R.id.btn_update_firmware);
        // The button must be both visible and enabled before the tap.
        waitFor(() -> button.isShown() && button.isEnabled());
        button.performClick();
        TestApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof UpdateFirmwareFragment);
        return activity;
    }

    /** Each text the status line shows from now on. */
    private static List<String> steps(MainActivity activity) {
        List<String> steps = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tvStatusAll)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the whole new text, not just the changed part.
                steps.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return steps;
    }
}
