// Stand-in for the Nearby Messages NearbyPermissions of Google Play services (play-services-nearby,
// which cannot be had here): only the BLE flag discovery/TriggerNearby uses.
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {

    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
