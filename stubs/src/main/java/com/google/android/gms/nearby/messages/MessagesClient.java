// Stand-in for the Nearby Messages client of Google Play services (play-services-nearby, which
// cannot be had here). subscribe records the PendingIntent with its filter for the process;
// a test calls foundIBeacon / foundEddystoneUid to deliver a found beacon, which sends every
// subscribed PendingIntent whose filter matches, and reset() forgets the subscriptions as a reboot
// does. The Tasks are the real play-services-tasks ones, already complete.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class MessagesClient {

    private static final Map<PendingIntent, MessageFilter> subscriptions = new LinkedHashMap<>();

    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        synchronized (subscriptions) {
            subscriptions.put(pendingIntent, options.getFilter());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        synchronized (subscriptions) {
            subscriptions.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Forgets every subscription, as a reboot of the phone does. */
    public static void reset() {
        synchronized (subscriptions) {
            subscriptions.clear();
        }
    }

    /** Delivers a found iBeacon; returns the number of subscriptions it was sent to. */
    public static int foundIBeacon(UUID uuid, short major, short minor) throws PendingIntent.CanceledException {
        return deliver(filter -> filter.matchesIBeacon(uuid, major, minor));
    }

    /** Delivers a found Eddystone-UID beacon (hex ids); returns the number of subscriptions it was sent to. */
    public static int foundEddystoneUid(String namespace, String instance) throws PendingIntent.CanceledException {
        return deliver(filter -> filter.matchesEddystoneUid(namespace, instance));
    }

    private static int deliver(Predicate<MessageFilter> matches) throws PendingIntent.CanceledException {
        ArrayList<PendingIntent> targets = new ArrayList<>();
        synchronized (subscriptions) {
            for (Map.Entry<PendingIntent, MessageFilter> entry : subscriptions.entrySet()) {
                if (matches.test(entry.getValue())) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (PendingIntent pendingIntent : targets) {
            pendingIntent.send();
        }
        return targets.size();
    }
}
