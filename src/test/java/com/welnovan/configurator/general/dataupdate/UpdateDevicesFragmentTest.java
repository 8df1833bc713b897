package com.welnovan.configurator.general.dataupdate;

import static com.welnovan.configurator.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.AppScreens;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestJobs;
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
    private static final String SMART = "welnovan BXXXXX D00A00000006";
    private static final String SENSOR = "welnovan BXXXXX D00A00000003";

    @BeforeClass
    public static void keystore() {
        AppScreens.keystoreBeforeApp();
    }

    @After
    public void close() {
        AppScreens.close();
    }

    @Test
    public void theBeaconGetsItsCloudConfigurationAndIsThenUpToDate() throws Exception {
        AppScreens.signedIn("installer@example.com", "installer-secret");
        MainActivity activity = AppScreens.start();
        AppScreens.showItem(activity, Beacons.SENSOR_BEACON);
        View update = activity.findViewById(R.id.btn_update_device);
        waitFor(update::isShown);
        update.performClick();
        AppScreens.idle();

        activity.findViewById(R.id.btnStartUpdate).performClick();
        waitFor(() -> status(activity).equals("All devices updated"));
        assertEquals("[" + SENSOR + ": updated]", rows(activity).toString());
        assertEquals("f401 fc", hex(Beacons.SENSOR_BEACON, "b001-02") + " " + hex(Beacons.SENSOR_BEACON, "b001-0a"));
        assertTrue(CloudServer.configuration(SENSOR).get("deviceUpToDate").getAsBoolean());

        activity.onBackPressed();
        AppScreens.idle();
        waitFor(() -> activity.findViewById(R.id.btn_update_firmware).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_update_device).getVisibility());
    }

    @Test
    public void bulkUpdateScansStopsAndRetriesTheCanceledBeacon() throws Exception {
        ConfiguratorApp app = AppScreens.signedIn("installer@example.com", "installer-secret");
        // the admin tools' "skip up-to-date devices" off, so the up-to-date smart beacon is updated too
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.PREF_KEY_DATA_UPDATE_SKIP_UPTODATE, false).apply();
        MainActivity activity = AppScreens.start();
        AppScreens.open(activity, R.id.nav_update_devices);
        View start = activity.findViewById(R.id.btnStartUpdate);

        start.performClick();
        AppScreens.idle();
        TestJobs.run(app, 1, DeviceDiscoveryJobService.class);
        step(() -> status(activity).equals("Updating…"));
        start.performClick();
        assertEquals("Stopping…", status(activity));
        waitFor(() -> start.isEnabled());
        assertEquals("Update finished with errors", status(activity));
        assertEquals("[" + SMART + ": updated, " + SENSOR + ": canceled, data not updated]", rows(activity).toString());
        assertEquals("6400 00", hex(Beacons.SENSOR_BEACON, "b001-02") + " " + hex(Beacons.SENSOR_BEACON, "b001-0a"));

        activity.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> status(activity).equals("All devices updated"));
        assertEquals("[" + SMART + ": updated, " + SENSOR + ": updated]", rows(activity).toString());
        assertEquals("f401 fc", hex(Beacons.SENSOR_BEACON, "b001-02") + " " + hex(Beacons.SENSOR_BEACON, "b001-0a"));
        assertTrue(CloudServer.configuration(SENSOR).get("deviceUpToDate").getAsBoolean());
    }

    /**
     * Runs the main looper one task at a time until the condition holds; while no task is due, the
     * app's threads get 2 ms and the clock moves on by 10 ms.
     */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatusAll)).getText().toString();
    }

    /** The rows of the update list: "id: status". */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.tvStatus)).getText());
        }
        return rows;
    }

    private static String hex(String address, String key) {
        StringBuilder text = new StringBuilder();
        for (byte b : Beacons.get(address).value(key)) text.append(String.format("%02x", b));
        return text.toString();
    }
}
