/*
 * Runs one discovery job against the test beacons and waits for their statistics rows, then runs
 * the monitoring job twice. The first run uploads each pushable row and marks it pushed, and the
 * second finds nothing more to send. The admin tools screen then shows the time of the last push.
 * pushable reads the Room database on a worker thread, and the waits poll because the jobs finish
 * asynchronously.
 */
package com.welnovan.sdk.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.gson.JsonObject;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Monitoring: battery and active time of discovered beacons are stored, uploaded and shown. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringJobServiceTest {
    /**
     * The monitoring job's id, the hashCode of its class name, under which runJob starts the job.
     */
    private static final int JOB_ID = MonitoringJobService.class.getName().hashCode();

    /** The rows not yet pushed (Room refuses the main thread). */
    private static List<WelnovanStatsEntity> pushable(Context context) {
        try {
            // A new single-thread executor on each call; get() waits for the query, and any
            // failure it rethrows is wrapped in an IllegalStateException so callers need no
            // checked exception.
            return Executors.newSingleThreadExecutor()
                    .submit(() -> MonitoringDatabase.db(context).welnovanStatsDao().getPushableItems()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void statsOfDiscoveredBeaconsAreUploadedOnceAndTheLastPushIsShown() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        Beacons.installSecureBeacon(app);
        MainActivity activity = TestApp.start();
        TestApp.runJob(1, DeviceDiscoveryJobService.class);
        // smart beacon, sensor beacon, smart key; not the secure beacon, whose id hides its MAC
        TestApp.waitFor(() -> pushable(app).size() == 3);

        MonitoringJobService job = TestApp.runJob(JOB_ID, MonitoringJobService.class);
        TestApp.waitFor(() -> shadowOf(job).getIsJobFinished());
        // No reschedule requested: the upload went through.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        Map<String, JsonObject> uploaded = new HashMap<>();
        for (JsonObject stat : CloudServer.posted("blukiistats")) {
            uploaded.put(stat.get("welnovanId").getAsString(), stat);
        }
        assertEquals(3, uploaded.size());
        JsonObject smartBeacon = uploaded.get("welnovan BXXXXX D00A00000006");
        assertEquals(90, smartBeacon.get("batteryPct").getAsInt());
        assertEquals(3000, smartBeacon.get("batteryMV").getAsInt());
        assertEquals(819, smartBeacon.get("activeTime").getAsLong());
        assertEquals(75, uploaded.get("welnovan BXXXXX D00A00000003").get("batteryPct").getAsInt());
        assertFalse(uploaded.get("welnovan KXXXXX D00A00000001").has("activeTime"));
        // Every uploaded row is now marked pushed.
        assertTrue(pushable(app).isEmpty());

        // pushed rows are not sent again
        MonitoringJobService again = TestApp.runJob(JOB_ID, MonitoringJobService.class);
        TestApp.waitFor(() -> shadowOf(again).getIsJobFinished());
        // Still three posts in all, so the second run found no pushable rows.
        assertEquals(3, CloudServer.posted("blukiistats").size());

        AdminToolsPreferences admin = TestApp.openAdminTools(activity);
        String lastPush = admin.findPreference("com.welnovan.sdk.cloud.CloudPreferences.LAST_MONITORING_PUSH").getSummary().toString();
        // The summary is parsed with the default date-time format, and a parse failure throws and
        // fails the test; the push must lie within two minutes of now.
        long pushedAt = DateFormat.getDateTimeInstance().parse(lastPush).getTime();
        assertTrue(lastPush, Math.abs(System.currentTimeMillis() - pushedAt) < 120_000);
    }
}
