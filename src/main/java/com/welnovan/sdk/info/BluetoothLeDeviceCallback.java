/*
 * Callback through which both scan handlers pass a found BLE device, its RSSI and raw scan-record
 * bytes.
 */
package com.welnovan.sdk.info;

import android.bluetooth.BluetoothDevice;

interface BluetoothLeDeviceCallback
{
	/**
	 * The API 21 handler calls this only when the result, its device and its scan record are
	 * non-null.
	 */
	void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
}
