/*
 * Receives the broadcasts from the Nearby subscription and checks the location permissions again.
 * It then hands the intent to TriggerNearby.handleIntent. When a trigger gets through, it drops
 * deliveries that come too soon after subscribing or after the last trigger. Only then does it
 * start discovery through the manager's trigger listener.
 */
package com.welnovan.sdk.discovery;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.welnovan.sdk.logging.BlkiLog;

/**
 * Receiver for intents delivered by the Nearby background subscription.
 */
public class TriggerNearbyReceiver extends BroadcastReceiver {

    /**
     * One window in milliseconds, used both after subscribing and between accepted triggers.
     */
    private static final int NEARBY_BLE_SCAN_TIME = 7000;
    /**
     * Static, so it is shared by every receiver instance in the process. It goes back to 0 when
     * the process restarts.
     */
    private static long lastTrigger = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {

        BlkiLog.verbose("onReceive: " + intent);

        // Double-check permissions
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            BlkiLog.error("onReceive: NO LOCATION PERMISSION");
            return;
        }
        if ((Build.VERSION.SDK_INT >= 29) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            BlkiLog.error("onReceive: NO BACKGROUND LOCATION PERMISSION");
            return;
        }
        TriggerNearby.handleIntent(intent, new TriggerNearby.DeviceListener() {
            @Override
            public void onTrigger(long subscribed) {

                BlkiLog.verbose("onTrigger: subscribed=" + subscribed);

                long stamp  = System.currentTimeMillis();
                // For example, subscribed at 1000 and now 5000: 1000 + 7000 = 8000 > 5000, so the
                // trigger is ignored. From 8000 on it passes this check.
                if (subscribed + NEARBY_BLE_SCAN_TIME > stamp) {
                    BlkiLog.verbose("Exit Trigger. We ignore triggers from direct scan after subscribe.");
                    return;
                }

                // Check to avoid repeated triggers from NEARBY, which are basically within the period of a single BLE scan
                if (lastTrigger > stamp - NEARBY_BLE_SCAN_TIME) {
                    BlkiLog.verbose("Exit Trigger. We ignore triggers which are in timespan of nearby ble scan.");
                    return;
                }

                DiscoveryTrigger.DiscoveryTriggerListener listener =  DeviceDiscoveryManager.getDiscoveryTriggerListener();

                BlkiLog.debug("onTrigger: listener ok: " + (listener != null));

                if (listener != null) {
                    // The timestamp is updated only when a listener exists. A trigger dropped for
                    // lack of a listener does not start a new quiet window.
                    lastTrigger = stamp;
                    listener.onStart();
                }
            }
        });
    }
}
