/*
 * Drives discovery through foreground, screen-off, reboot and stop, and checks at each stage which
 * trigger is active: the pending job with id 1 and its continuous flag, and how many Nearby
 * subscriptions a found iBeacon reaches. found and broadcast both idle the main looper after
 * acting, so that the receivers and jobs they set off have run before the assertions read
 * JobScheduler or the count. The steps depend on their order, because the subscription made at
 * screen-off is the one the later found beacons hit.
 */
package com.welnovan.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.common.WelnovanController;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery triggers: profile 0 subscribes to Nearby while unseen, and a found beacon starts a scan. */
@RunWith(RobolectricTestRunner.class)
public class TriggerNearbyTest {
    /**
     * Proximity UUID of every delivered iBeacon; with major 1 and minor 6 it reaches only filters
     * that include this UUID with those values or with a null major or minor.
     */
    private static final UUID WELNOVAN_UUID = UUID.fromString("626C756B-6969-2E63-6F6D-626561636F6E");

    /**
     * Returns how many subscribed PendingIntents matched and were sent, then runs the main looper
     * so the receivers those intents reach have acted before the caller checks pending jobs.
     */
    private static int found() throws Exception {
        int sent = MessagesClient.foundIBeacon(WELNOVAN_UUID, (short) 1, (short) 6);
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    private static void broadcast(ConfiguratorApp app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFoundBeaconStartsAScanWhileTheScreenIsOffAndBootSubscribesAgain() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // MessagesClient keeps its subscriptions in a static map for the whole process, so
        // clearing it here makes each count below depend only on this test's steps.
        MessagesClient.reset();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        WelnovanClient client = WelnovanController.getInstance().getDiscoveryClient();
        client.getDiscoverySettings().setProfile(DiscoveryProfile.WELNOVAN_INFO);
        client.getDiscoverySettings().setPersisted(true);
        client.startDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        // in the foreground profile 0 scans continuously in the job service and subscribes to nothing
        assertTrue(jobs.getPendingJob(1).getExtras().getBoolean(DeviceDiscoveryJobService.EXTRA_CONTINUOUS));
        assertEquals(0, found());

        // Screen off drops the continuous job and subscribes in its place, as the later count of 1
        // shows.
        broadcast(app, Intent.ACTION_SCREEN_OFF);
        assertNull(jobs.getPendingJob(1));
        Thread.sleep(7100); // beacons found right after subscribing are taken as the subscription's own scan
        assertEquals(1, found());
        assertFalse(jobs.getPendingJob(1).getExtras().getBoolean(DeviceDiscoveryJobService.EXTRA_CONTINUOUS));
        // Cancelling the one-shot scan job lets the following assertNull show that the next found
        // beacon scheduled nothing, though its return value is not checked.
        jobs.cancel(1);
        found(); // within the same Nearby scan: no second trigger
        assertNull(jobs.getPendingJob(1));

        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        MessagesClient.reset(); // reboot
        broadcast(app, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, found());

        // Stopping disables the boot receiver and unsubscribes, so neither a found beacon nor a
        // later boot broadcast reaches any subscription.
        client.stopDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertEquals(0, found());
        broadcast(app, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, found());
    }
}
