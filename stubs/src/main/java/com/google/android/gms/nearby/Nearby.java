// Stand-in for Google Play services Nearby (play-services-nearby, which cannot be had here): only
// the member discovery/TriggerNearby calls. It replaces com.google.android.gms.nearby.Nearby.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {

    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient();
    }
}
