/*
 * Pairs a configuration with its row selection flag and a last-seen timestamp, where 0 means none
 * is known.
 */
package com.welnovan.configurator.general.offlineconfig;

import com.welnovan.sdk.config.WelnovanData;

public class WelnovanDataWrapper {
    WelnovanData data;
    boolean isSelected;
    long lastSeen;

    WelnovanDataWrapper(WelnovanData data, boolean isSelected, long lastSeen) {
        this.data = data;
        this.isSelected = isSelected;
        this.lastSeen = lastSeen;
    }
}
