package com.welnovan.sdk.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.TestJobs;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;

import java.text.DateFormat;
import java.time.Duration;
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
    private static final int JOB_ID = MonitoringJobService.class.getName().hashCode();

    /** The rows not yet pushed (Room refuses the main thread). */
    private static List<WelnovanStatsEntity> pushable(Context context) {
        try {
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
        MainActivity activity = TestJobs.openRadar();
        TestJobs.run(app, 1, DeviceDiscoveryJobService.class);
        // smart beacon, sensor beacon, smart key; not the secure beacon, whose id hides its MAC
        assertTrue(TestJobs.await(() -> pushable(app).size() == 3));

        MonitoringJobService job = TestJobs.run(app, JOB_ID, MonitoringJobService.class);
        assertTrue(TestJobs.await(() -> shadowOf(job).getIsJobFinished()));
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
        assertTrue(pushable(app).isEmpty());

        // pushed rows are not sent again
        MonitoringJobService again = TestJobs.run(app, JOB_ID, MonitoringJobService.class);
        assertTrue(TestJobs.await(() -> shadowOf(again).getIsJobFinished()));
        assertEquals(3, CloudServer.posted("blukiistats").size());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int tap = 1; tap <= 5; tap++) {
            menu.performIdentifierAction(R.id.nav_version, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        menu.performIdentifierAction(R.id.nav_admin_tools, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AdminToolsPreferences admin = (AdminToolsPreferences) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
        String lastPush = admin.findPreference("com.welnovan.sdk.cloud.CloudPreferences.LAST_MONITORING_PUSH").getSummary().toString();
        long pushedAt = DateFormat.getDateTimeInstance().parse(lastPush).getTime();
        assertTrue(lastPush, Math.abs(System.currentTimeMillis() - pushedAt) < 120_000);
    }
}
