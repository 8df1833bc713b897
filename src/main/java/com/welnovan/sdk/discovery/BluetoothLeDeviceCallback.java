package com.welnovan.sdk.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Receives every device found by either scan handler, together with its RSSI and raw advertisement
 * bytes, and a failed scan.
 */
interface BluetoothLeDeviceCallback
{
	void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

	void onScanFailed(Context context);
}
