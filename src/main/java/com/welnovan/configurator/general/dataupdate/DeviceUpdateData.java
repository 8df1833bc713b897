/*
 * One row of the update list: device id, discovery data, current status, and a string resource id
 * for the status text, where the Adapter treats 0 as no text.
 */
package com.welnovan.configurator.general.dataupdate;

import com.welnovan.sdk.discovery.DiscoveryData;

public class DeviceUpdateData {
    DeviceUpdateData(
            String id,
            DiscoveryData discoveryData,
            DeviceUpdateStatus status,
            int statusText
    ) {
        this.id = id;
        this.discoveryData = discoveryData;
        this.status = status;
        this.statusText = statusText;
    }

    String id;
    DeviceUpdateStatus status;
    DiscoveryData discoveryData;
    int statusText;
}
