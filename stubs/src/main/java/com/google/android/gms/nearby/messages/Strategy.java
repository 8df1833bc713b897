// Stand-in for the Nearby Messages Strategy of Google Play services (play-services-nearby, which
// cannot be had here): only the BLE_ONLY strategy discovery/TriggerNearby uses.
package com.google.android.gms.nearby.messages;

public final class Strategy {

    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
