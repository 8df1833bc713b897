package com.welnovan.sdk.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.welnovan.sdk.logging.BlkiLog;

// Internal helper class to encapsulate the Bluetooth LE API usage of several Bluetooth interfaces

// WARNING:
// To avoid a VerifyError you must not refer to classes that are not available in the used API level which is lower than the minimum optimization requirements demanded.
// This implies to check the calling Android API level in CALLING function but not inside the function directly!
class BluetoothLeHandlerApi19 implements IBluetoothLeHandler
{
	private Context context = null;
	private BluetoothAdapter mBluetoothAdapter;

	private final BluetoothLeDeviceCallback callback;

	public BluetoothLeHandlerApi19(Context context, BluetoothLeDeviceCallback callback)
    {
		this.context = context;
        this.callback = callback;
    }

	// Lazy initialization method for bluetooth adapter
	private BluetoothAdapter getBluetoothAdapter()
	{
        // The adapter is looked up once and then cached. A null adapter is not kept, so the next
        // call tries again. Any exception, such as a missing BluetoothManager, is logged and turns
        // into a null return that callers must handle.
        try {
            if (this.mBluetoothAdapter == null) {
                final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                this.mBluetoothAdapter = manager.getAdapter();
            }

            return this.mBluetoothAdapter;

        } catch (Exception e) {
            BlkiLog.error("getBluetoothAdapter.error: " + e.getMessage());
            return null;
        }
	}

	@Override
	public boolean startScan()
	{
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		// A missing adapter and a refused startLeScan both report false.
		if (bluetoothAdapter != null && bluetoothAdapter.startLeScan(mLeScanCallback)) {

            BlkiLog.debug("startLeScan successful");
			return true;
		}
		else
		{
            BlkiLog.error("startLeScan NOT successfull");
			return false;
		}

	}

	@Override
	public boolean stopScan()
	{
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter != null)
		{
			// Stopping needs the same callback instance that started the scan. The field is final,
			// so both calls always use the same one.
			bluetoothAdapter.stopLeScan(mLeScanCallback);

            BlkiLog.debug("stopLeScan successful");
			return true;
		}
		else
		{
            BlkiLog.error("startLeScan NOT successfull");
			return false;
		}
	}


	// internal handler to forward the bluetooth LE scan results to the device callback
	private final BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback()
			{
				@Override
				public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
					// Every advertisement is forwarded without filtering.
					callback.onDeviceFound(bluetoothDevice, rssi, scanRecord);
				}
			};

}
