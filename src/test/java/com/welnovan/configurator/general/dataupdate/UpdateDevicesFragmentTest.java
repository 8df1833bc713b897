/*
 * Tests the data update screen while signed in as the installer, for a single beacon opened from
 * its details and for a bulk update started from the drawer. Each test starts the update, then
 * checks three things: the overall status line, the list rows read by rows, and the key values the
 * beacon holds as returned by TestApp.stored. The server's deviceUpToDate flag is checked as well.
 * The step helper runs the main looper one task at a time, so a test can act in the middle of an
 * update, leaving the screen or pressing stop. waitFor is used where only the end state matters.
 */
package com.welnovan.configurator.general.dataupdate;

import static com.welnovan.configurator.TestApp.stored;
import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Data update with the installer signed in: one beacon from its details, and all beacons nearby
 * from the drawer, each beacon stand-in getting its cloud configuration written.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDevicesFragmentTest {
    /**
     * Ids as the update list shows them; in the bulk test the smart beacon's row comes before the
     * sensor beacon's.
     */
    private static final String SMART = "welnovan BXXXXX D00A00000006";
    private static final String SENSOR = "welnovan BXXXXX D00A00000003";

    @BeforeClass
    public static void keystore() {
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        TestApp.close();
    }

    @Test
    public void theBeaconGetsItsCloudConfigurationAndIsThenUpToDate() throws Exception {
        MainActivity activity = openSensorBeaconUpdate();

        activity.findViewById(R.id.btnStartUpdate).performClick();
        waitFor(() -> status(activity).equals("All devices updated"));
        assertEquals("[" + SENSOR + ": updated]", rows(activity).toString());
        // stored returns space-separated "key=value" pairs in the order the keys were passed.
        assertEquals("b001-02=f401 b001-0a=fc", stored(Beacons.SENSOR_BEACON, "b001-02", "b001-0a"));
        assertTrue(CloudServer.configuration(SENSOR).get("deviceUpToDate").getAsBoolean());

        // Back on the details screen, the firmware button shows and the data update button is
        // gone.
        activity.onBackPressed();
        TestApp.idle();
        waitFor(() -> activity.findViewById(R.id.btn_update_firmware).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_update_device).getVisibility());
    }

    @Test
    public void leavingTheScreenDuringTheUpdateLetsItFinish() throws Exception {
        MainActivity activity = openSensorBeaconUpdate();

        activity.findViewById(R.id.btnStartUpdate).performClick();
        // step, not waitFor, so the test stops as soon as the update is under way and the back
        // press lands before it finishes.
        step(() -> status(activity).equals("Updating…"));
        activity.onBackPressed();
        // Polls the server flag, since no update screen is left to report the end.
        waitFor(() -> CloudServer.configuration(SENSOR).get("deviceUpToDate").getAsBoolean());
        assertEquals("b001-02=f401 b001-0a=fc", stored(Beacons.SENSOR_BEACON, "b001-02", "b001-0a"));
    }

    @Test
    public void bulkUpdateScansStopsAndRetriesTheCanceledBeacon() throws Exception {
        ConfiguratorApp app = TestApp.startSignedIn("installer@example.com", "installer-secret");
        // the admin tools' "skip up-to-date devices" off, so the up-to-date smart beacon is updated too
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.PREF_KEY_DATA_UPDATE_SKIP_UPTODATE, false).apply();
        MainActivity activity = TestApp.start();
        TestApp.open(activity, R.id.nav_update_devices);
        View start = activity.findViewById(R.id.btnStartUpdate);

        start.performClick();
        TestApp.idle();
        // Lets the device discovery job run so the bulk update has beacons to work on.
        TestApp.runJob(1, DeviceDiscoveryJobService.class);
        step(() -> status(activity).equals("Updating…"));
        // A second tap on the same button stops a running update; the status switches to stopping
        // at once.
        start.performClick();
        assertEquals("Stopping…", status(activity));
        // The button is enabled again only when the stop has completed.
        waitFor(() -> start.isEnabled());
        assertEquals("Update finished with errors", status(activity));
        assertEquals("[" + SMART + ": updated, " + SENSOR + ": canceled, data not updated]", rows(activity).toString());
        // The sensor beacon still holds the values it had before the update began.
        assertEquals("b001-02=6400 b001-0a=00", stored(Beacons.SENSOR_BEACON, "b001-02", "b001-0a"));

        // After the retry, the canceled sensor beacon shows updated, and the smart beacon keeps
        // its updated row.
        activity.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> status(activity).equals("All devices updated"));
        assertEquals("[" + SMART + ": updated, " + SENSOR + ": updated]", rows(activity).toString());
        assertEquals("b001-02=f401 b001-0a=fc", stored(Beacons.SENSOR_BEACON, "b001-02", "b001-0a"));
        assertTrue(CloudServer.configuration(SENSOR).get("deviceUpToDate").getAsBoolean());
    }

    /** The installer signed in, the sensor beacon's details, then its data update screen. */
    private static MainActivity openSensorBeaconUpdate() throws Exception {
        TestApp.startSignedIn("installer@example.com", "installer-secret");
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SENSOR_BEACON);
        View update = activity.findViewById(R.id.btn_update_device);
        waitFor(update::isShown);
        update.performClick();
        TestApp.idle();
        return activity;
    }

    /**
     * Runs the main looper one task at a time until the condition holds; while no task is due, the
     * app's threads get 2 ms and the clock moves on by 10 ms.
     */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        // Capped at 5000 rounds; an idle round costs at least 2 ms of real time and 10 ms of
        // clock, so an idle-only run covers 50 s of clock.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // The sleep gives background threads time to post their results, and moving the
                // clock lets delayed tasks become due.
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                // Running a single task per round lets the condition be checked between tasks, so
                // a status shown only briefly is still caught.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Fails if the loop ended because of the cap rather than the condition.
        assertTrue(condition.getAsBoolean());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatusAll)).getText().toString();
    }

    /** The rows of the update list: "id: status". */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, which covers the two rows these tests expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.tvStatus)).getText());
        }
        return rows;
    }
}
