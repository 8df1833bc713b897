/*
 * Builds one Welnovan config for the Bluetooth device in discovery data and passes connect and
 * disconnect calls through to it. The private constructor checks both arguments, then
 * createWelnovan takes the device from the data and picks the config factory by module type. A
 * missing device or an unsupported type ends in a NullPointerException from
 * Objects.requireNonNull, so no instance is returned without a config. connectDevice sets the
 * connection timeout from an app resource before each connect.
 */
package com.welnovan.configurator.general.radar;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnovan.configurator.R;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.ConnectionListener;
import com.welnovan.sdk.config.OfflineConnectionCallback;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.internal.Preconditions;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.Objects;

/**
 * Wraps one Welnovan config object built from discovery data; an instance exists only if that build
 * succeeded.
 */
public class WelnovanConnector {

    private final Welnovan welnovan;
    private final Context context;

    /**
     * This is the only way to build an instance, and any NullPointerException from the constructor
     * reaches the caller.
     */
    public static WelnovanConnector createValidWelnovanConnector(DiscoveryData data, Context context) throws NullPointerException {
        return new WelnovanConnector(data, context);
    }

    private WelnovanConnector(DiscoveryData data, Context context) throws NullPointerException {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(context);

        this.context = context;
        this.welnovan = createWelnovan(data);
    }

    public Welnovan getWelnovan() {
        return welnovan;
    }

    public boolean connectDevice(ConnectionListener listener, OfflineConnectionCallback offlineConnectionCallback) {
        BlkiLog.debug("connectDevice");
        // The timeout is set right before connect so that this attempt uses the app's resource
        // value.
        welnovan.setConnectionTimeout(context.getResources().getInteger(R.integer.default_connection_timeout));
        // Returns whatever connect reports, with no retry here.
        return welnovan.connect(listener, offlineConnectionCallback);
    }

    public void disconnectDevice() {
        BlkiLog.info("disconnectDevice");
        welnovan.disconnect();
    }

    /**
     * Arguments are evaluated left to right, so a missing device is reported before an unsupported
     * type is.
     */
    private Welnovan createWelnovan(DiscoveryData data) throws NullPointerException {
        return requireWelnovanByType(
                requireDevice(data),
                data.getType()
        );
    }

    private BluetoothDevice requireDevice(DiscoveryData data) throws NullPointerException {
        BluetoothDevice bluetoothDevice = data.getDevice();
        final String message = "No Bluetooth Device Found!";
        // Throws with this message when discovery gave no device.
        Objects.requireNonNull(bluetoothDevice, message);

        return bluetoothDevice;
    }

    private Welnovan requireWelnovanByType(BluetoothDevice bluetoothDevice, WelnovanType type) throws NullPointerException {
        Welnovan welnovan = null;
        // Sensor beacons share the smart beacon config. Any other type leaves welnovan null, which
        // the check below turns into a NullPointerException.
        if (type == WelnovanType.SMART_BEACON || type == WelnovanType.SENSOR_BEACON) {
            welnovan = WelnovanController.getInstance().getNewSmartBeaconConfig(bluetoothDevice);
        } else if (type == WelnovanType.SMART_KEY) {
            welnovan = WelnovanController.getInstance().getNewSmartKeyConfig(bluetoothDevice);
        }

        final String message = "Invalid Module Type";
        Objects.requireNonNull(welnovan, message);

        return welnovan;
    }
}
