/*
 * Starts discovery from a background Nearby Messages subscription that reports nearby beacons over
 * BLE. initialize subscribes with a PendingIntent that broadcasts to TriggerNearbyReceiver. That
 * intent carries the profile id and the time it was built. The base-class initialize runs only
 * after the subscription succeeds, and terminate unsubscribes the same PendingIntent and then runs
 * the base-class terminate. When the broadcast arrives, the receiver calls handleIntent.
 * handleIntent reads the carried values back and asks the profile whether a trigger is allowed
 * before calling the listener.
 */
package com.welnovan.sdk.discovery;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Discovery trigger based on a background subscription to Nearby messages
 * from welnovan iBeacon and Eddystone beacons.
 */
class TriggerNearby extends DiscoveryTrigger {

    /**
     * A fixed request code, so every call to getPendingIntent refers to the same PendingIntent,
     * whatever profile id is passed in.
     */
    private static final int NEARBY_REQUEST_CODE = 1470891501;

    private static final String EDDYSTONE_UID_NAMESPACE = "626C756B626561636F6E"; // "blukbeacon" in HEX

    private static final UUID UUID_WELNOVAN_NEW = UUID.fromString("626C756B-6969-2E63-6F6D-626561636F6E");
    private static final UUID UUID_WELNOVAN_OLD = UUID.fromString("01234567-89ab-cdef-0123-000000000001");

    /**
     * These are passed as null so the filter does not narrow beacons by iBeacon major or minor, or
     * by Eddystone instance.
     */
    private static final Short MAJOR_NO_FILTER = null;
    private static final Short MINOR_NO_FILTER = null;
    private static final String EDDYSTONE_NO_FILTER = null;

    /**
     * Matches iBeacons with either of the two UUIDs, with any major or minor value. It also
     * matches Eddystone UID beacons in the given namespace, with any instance. It is built once
     * and shared by every subscription.
     */
    private static final MessageFilter mMessageFilter = new MessageFilter.Builder()
            .includeIBeaconIds(UUID_WELNOVAN_NEW, MAJOR_NO_FILTER, MINOR_NO_FILTER)
            .includeIBeaconIds(UUID_WELNOVAN_OLD, MAJOR_NO_FILTER, MINOR_NO_FILTER)
            .includeEddystoneUids(EDDYSTONE_UID_NAMESPACE, EDDYSTONE_NO_FILTER)
            .build();

    /**
     * Specifies that we wish to receive messages from beacons only.
     */
    private static final SubscribeOptions mSubscribeOptions = new SubscribeOptions.Builder()
            .setFilter(mMessageFilter)
            .setStrategy(Strategy.BLE_ONLY)
            .build();

    /**
     * The Messages client asks only for BLE permissions, which matches the BLE_ONLY strategy in
     * the subscribe options.
     */
    private static final MessagesOptions mMessageOptions  = new MessagesOptions.Builder()
            .setPermissions(NearbyPermissions.BLE)
            .build();

    private static final String BUNDLE_KEY_PROFILE = "com.welnovan.sdk.discovery.TriggerNearby.BUNDLE_KEY_PROFILE";
    private static final String BUNDLE_KEY_SUBSCRIBED = "com.welnovan.sdk.discovery.TriggerNearby.BUNDLE_KEY_SUBSCRIBED";
    /**
     * The key under which a nested Bundle holds the profile id and the subscription timestamp.
     * handleIntent reads that same nested Bundle back.
     */
    private static final String TRIGGER_SETTINGS = "com.welnovan.sdk.discovery.TriggerNearby.TRIGGER_SETTINGS";

    public TriggerNearby() {
        BlkiLog.debug("TriggerNearby");
    }

    @Override
    String getName() {
        return "TriggerNearby";
    }

    @Override
    boolean needsBootInit() {
        return true;
    }

    @Override
    void initialize(final Context context, final int profileId) {
        BlkiLog.debug("initialize");
        // Fine location is always required; background location is also required on API 29 and
        // above. If either is missing, the method only logs an error: it does not subscribe and
        // does not call the base-class initialize.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if ((Build.VERSION.SDK_INT < 29) ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Subscribing is asynchronous. The base-class initialize runs only in the success
                // callback, so a failed or canceled subscribe is only logged and leaves the base
                // class uninitialized.
                Nearby.getMessagesClient(context, mMessageOptions)
                        .subscribe(getPendingIntent(context, profileId), mSubscribeOptions)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                BlkiLog.info("Subscribed successfully.");
                                TriggerNearby.super.initialize(context, profileId);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                BlkiLog.error("Subscribe failed");
                                BlkiLog.error(e.getMessage());
                            }
                        })
                        .addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                BlkiLog.error("Subscribe canceled");
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                BlkiLog.debug("Subscribe completed");
                            }
                        });
            } else
                BlkiLog.error("BACKGROUND LOCATION PERMISSION NOT GRANTED - Initialize");
        } else
            BlkiLog.error("LOCATION PERMISSION NOT GRANTED - Initialize");
    }

    @Override
    void terminate(final Context context) {
        BlkiLog.debug("terminate");
        // Only fine location is checked here, so unsubscribing still runs if background location
        // has since been revoked.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A PendingIntent is matched by its request code and target component, not by its
            // extras. So profile id 0 still finds the one that was subscribed. The base-class
            // terminate runs only if unsubscribing succeeds.
            Nearby.getMessagesClient(context, mMessageOptions)
                    .unsubscribe(getPendingIntent(context, 0))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            BlkiLog.info("Unsubscribed successfully");
                            TriggerNearby.super.terminate(context);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            BlkiLog.error(e.getMessage());
                        }
                    });
        } else
            BlkiLog.error("PERMISSION NOT GRANTED - Terminate");
    }

    private static PendingIntent getPendingIntent(Context context, int profileId) {
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and replaces
        // its extras with the ones built here.
        return PendingIntent.getBroadcast(
                context,
                NEARBY_REQUEST_CODE,
                getBackgroundSubscribeIntent(context, profileId),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent getBackgroundSubscribeIntent(Context context, int profileId) {
        Intent intent =  new Intent(context, TriggerNearbyReceiver.class);
        Bundle extras = new Bundle();
        extras.putInt(BUNDLE_KEY_PROFILE, profileId);
        // The time the intent is built, which is just before subscribing. The receiver uses it to
        // ignore deliveries that arrive within a few seconds of subscribing.
        extras.putLong(BUNDLE_KEY_SUBSCRIBED, System.currentTimeMillis());
        intent.putExtra(TRIGGER_SETTINGS, extras);
        return intent;
    }

    /**
     * Interface to notify that a trigger has occurred
     */
    interface DeviceListener {
        /**
         * Receives the subscription timestamp carried in the intent, so the listener can apply its
         * own timing rules.
         */
        void onTrigger(long subscribed);
    }

    /**
     * Handles an intent delivered by the Nearby subscription.
     */
    static void handleIntent(Intent intent, final DeviceListener listener) {

        final Bundle extras = intent.getBundleExtra(TRIGGER_SETTINGS);
        final int profileId = extras.getInt(BUNDLE_KEY_PROFILE);

        // A missing timestamp reads as 0. Such an intent was not built by
        // getBackgroundSubscribeIntent, so it is dropped silently.
        final long subscribed = extras.getLong(BUNDLE_KEY_SUBSCRIBED, 0);

        if (subscribed == 0) {
            return;
        }

        // The listener is called only if the profile for the carried id allows a trigger in its
        // current state; otherwise the delivery is just logged.
        if (!DiscoveryProfile.get(profileId).shouldTrigger()) {
            BlkiLog.debug("Stop Trigger. Not allowed in current state.");
        } else {
           listener.onTrigger(subscribed);
        }
    }
}
