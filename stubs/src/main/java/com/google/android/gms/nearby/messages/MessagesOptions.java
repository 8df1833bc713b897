// Stand-in for the Nearby Messages MessagesOptions of Google Play services (play-services-nearby,
// which cannot be had here): the builder members discovery/TriggerNearby calls. The permissions
// have no effect here.
package com.google.android.gms.nearby.messages;

public final class MessagesOptions {

    private MessagesOptions() {
    }

    public static final class Builder {
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
