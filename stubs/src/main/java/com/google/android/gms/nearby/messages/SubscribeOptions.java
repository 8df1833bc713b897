// Stand-in for the Nearby Messages SubscribeOptions of Google Play services (play-services-nearby,
// which cannot be had here): the builder members discovery/TriggerNearby calls. Only the filter is
// kept; the strategy has no effect here.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {

    private final MessageFilter filter;

    private SubscribeOptions(MessageFilter filter) {
        this.filter = filter;
    }

    MessageFilter getFilter() {
        return filter;
    }

    public static final class Builder {
        private MessageFilter filter;

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(filter);
        }
    }
}
