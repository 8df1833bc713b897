package com.welnovan.sdk.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnovan.sdk.logging.BlkiLog;

/**
 * Enabled by DeviceDiscoveryManager while discovery runs with persisted settings. After a reboot
 * it initializes again the triggers that were initialized before (their saved flag is still set),
 * using the profile of the discovery settings saved at the last start.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BlkiLog.debug("onReceive: " + intent);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        String settings = Util.getSavedStateString(context, Util.PREF_KEY_DISCOVERY_SETTINGS, null);
        if (settings == null) {
            BlkiLog.debug("onReceive: no saved discovery settings");
            return;
        }

        DiscoveryProfile discoveryProfile = DiscoveryProfile.get(DiscoverySettings.fromDataString(settings).getProfile());
        for (DiscoveryTrigger discoveryTrigger : discoveryProfile.getSavedTriggers(context)) {
            if (discoveryTrigger.needsBootInit()) {
                discoveryTrigger.initialize(context, discoveryProfile.getProfileType());
                BlkiLog.debug("Initialized Trigger " + discoveryTrigger.getName());
            }
        }
    }
}
