/*
 * Gives fragments a shared way to build, connect and disconnect one Welnovan and to receive its
 * events through overridable hooks. tryToCreateValidWelnovan must run first: it stores the
 * connector and exposes its config as mWelnovan. Until then, connectDevice and disconnectDevice
 * only log and return. The connection listener and offline callback created here pass connect and
 * disconnect events and device-name and secure-key requests on to the hooks. mResponseListener
 * sends responses, notifications and errors into handleResponseListener, and drops any null
 * response or action with a log line.
 */
package com.welnovan.configurator.general.radar;

import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.ConnectionListener;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.OfflineConnectionCallback;
import com.welnovan.sdk.config.ResponseData;
import com.welnovan.sdk.config.ResponseError;
import com.welnovan.sdk.config.ResponseListener;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.logging.BlkiLog;

/**
 * Base for screens that talk to one Welnovan; subclasses override the no-op hooks below.
 */
public abstract class WelnovanConnectorFragment extends FragmentWrapper {

    /**
     * Set only by a successful tryToCreateValidWelnovan and null until then.
     */
    private WelnovanConnector welnovanConnector;

    /**
     * Config taken from welnovanConnector and shared with subclasses; the connect callback reads
     * its device name.
     */
    protected Welnovan mWelnovan;

    private final ConnectionListener onWelnovanConnectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            // Tags later log lines with this device's name, and onDisconnected clears the tag
            // again.
            BlkiLog.Init.setWelnovanId(mWelnovan.getBluetoothDeviceName());
            onWelnovanConnected();
        }

        @Override
        public void onDisconnected(DisconnectReason reason) {
            BlkiLog.Init.setWelnovanId(null);
            onWelnovanDisconnected(reason);
        }
    };

    /**
     * Supplies the name and key for an offline connection; both come from subclass hooks, which
     * return null unless overridden.
     */
    private final OfflineConnectionCallback offlineConnectionCallback = new OfflineConnectionCallback() {

        @Override
        public String onConnectionGetDeviceName() {
            return WelnovanConnectorFragment.this.onWelnovanConnectionGetDeviceName();
        }

        @Override
        public String onConnectionGetSecureKey() {
            return WelnovanConnectorFragment.this.onWelnovanConnectionGetSecureKey();
        }
    };

    protected ResponseListener mResponseListener = new ResponseListener() {

        @Override
        public void onResponse(ResponseData response) {
            if (response == null || response.getAction() == null) {
                BlkiLog.error("onResponse: response or action is null");
            } else {
                // Responses and notifications are both reported as Success with their data, and
                // only the last flag tells them apart.
                handleResponseListener(response.getAction(), ResponseStatus.Success, response.getData(), false);
            }
        }

        @Override
        public void onNotify(ResponseData response) {
            if (response == null || response.getAction() == null) {
                BlkiLog.error("onResponse: response or action is null");
            } else {
                handleResponseListener(response.getAction(), ResponseStatus.Success, response.getData(), true);
            }
        }

        @Override
        public void onError(ResponseError error) {
            if (error == null || error.getAction() == null) {
                BlkiLog.error("onError: response or action is null");
            } else {
                // Errors pass on the SDK's own status and carry no data.
                handleResponseListener(error.getAction(), error.getErrorStatus(), null, false);
            }
        }
    };

    protected void onWelnovanConnected() {
    }

    protected void onWelnovanDisconnected(DisconnectReason reason) {
    }

    protected void handleResponseListener(WelnovanAction action, ResponseStatus errorStatus,
                                          WelnovanDataItem<?> data, boolean isNotification) {
    }

    protected String onWelnovanConnectionGetDeviceName() {
        return null;
    }

    protected String onWelnovanConnectionGetSecureKey() {
        return null;
    }

    /**
     * Any failure is logged and swallowed; welnovanConnector and mWelnovan then keep their earlier
     * values, possibly null.
     */
    protected final void tryToCreateValidWelnovan(DiscoveryData discoveryData) {
        try {
            welnovanConnector = WelnovanConnector.createValidWelnovanConnector(discoveryData, application);
        } catch (Exception e) {
            BlkiLog.error("createWelnovanInstance.error", e);
            return;
        }

        // Reached only after creation succeeded, so mWelnovan always comes from the current
        // connector.
        this.mWelnovan = welnovanConnector.getWelnovan();
    }

    protected boolean connectDevice() {
        // Returns false rather than throwing when no Welnovan has been created yet.
        if (welnovanConnector == null) {
            BlkiLog.error("connectDevice: 'welnovanConnector' is not initialized!");
            return false;
        }

        // Passes this fragment's own listener and callback, so connection events come back to the
        // hooks above.
        return welnovanConnector.connectDevice(onWelnovanConnectionListener, offlineConnectionCallback);
    }

    protected void disconnectDevice() {
        // As in connectDevice, a missing connector is logged instead of throwing.
        if (welnovanConnector == null) {
            BlkiLog.error("disconnectDevice: 'welnovanConnector' is not initialized!");
            return;
        }

        welnovanConnector.disconnectDevice();
    }
}
