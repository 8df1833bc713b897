// Stand-in for the Nearby Messages MessageFilter of Google Play services (play-services-nearby,
// which cannot be had here): the builder members discovery/TriggerNearby calls, and the matching
// MessagesClient needs to deliver a found beacon (a null part matches any value).
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class MessageFilter {

    private final List<Object[]> iBeaconIds;
    private final List<String[]> eddystoneUids;

    private MessageFilter(Builder builder) {
        iBeaconIds = builder.iBeaconIds;
        eddystoneUids = builder.eddystoneUids;
    }

    boolean matchesIBeacon(UUID uuid, short major, short minor) {
        for (Object[] id : iBeaconIds) {
            if (id[0].equals(uuid) && (id[1] == null || id[1].equals(major)) && (id[2] == null || id[2].equals(minor))) {
                return true;
            }
        }
        return false;
    }

    boolean matchesEddystoneUid(String namespace, String instance) {
        for (String[] id : eddystoneUids) {
            if (id[0].equalsIgnoreCase(namespace) && (id[1] == null || id[1].equalsIgnoreCase(instance))) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<Object[]> iBeaconIds = new ArrayList<>();
        private final List<String[]> eddystoneUids = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(new Object[]{proximityUuid, major, minor});
            return this;
        }

        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            eddystoneUids.add(new String[]{hexNamespace, hexInstance});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(this);
        }
    }
}
