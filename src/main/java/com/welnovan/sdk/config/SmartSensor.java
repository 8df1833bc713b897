/*
 * A device subclass whose only specific behaviour is returning the type index "S"; profile loading
 * defers unchanged to the base class.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;

/**
 * Welnovan variant identified by type index "S".
 */
public final class SmartSensor extends Welnovan
{
    private static SdkLogger sdkLogger = new SdkLogger(SmartSensor.class.getSimpleName());

    public SmartSensor(Context context, BluetoothDevice bluetoothDevice) throws InvalidWelnovanException
    {
        super(context, bluetoothDevice);
    }

    @Override protected boolean loadProfiles(List<BluetoothGattService> services)
    {
        // Whatever the base class decides about these services is returned as is.
        boolean validProfile = super.loadProfiles(services);

        return validProfile;
    }

    @Override protected String getTypeIndex()
    {
        return "S";
    }

    /**
     * Empty subclass giving callers a listener type named under this class.
     */
    public abstract static class OnConnectionListener extends Welnovan.OnConnectionListener
    {

    }
}
