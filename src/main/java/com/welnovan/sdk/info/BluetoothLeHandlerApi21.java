package com.welnovan.sdk.info;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

// Internal helper class to encapsulate the Bluetooth LE API usage of several Bluetooth interfaces

// WARNING:
// To avoid a VerifyError you must not refer to classes that are not available in the used API level which is lower than the minimum optimization requirements demanded.
// This includes the branch loading of calling or invoking classes that are not available in the minimum fixed level (example: android.bluetooth.le.BluetoothLeScanner).
// So you may not move any of the new calls to a common subclass (even if it inherits from the common super class).
// This implies to check the calling Android API level in CALLING function but not inside the function directly!

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothLeHandlerApi21 implements IBluetoothLeHandler
{
    private final SdkLogger sdkLogger = new SdkLogger(BluetoothLeHandlerApi21.class.getSimpleName());

	private BluetoothLeScanner mBluetoothLeScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private Context context;

	// callback for found devices
	private final BluetoothLeDeviceCallback callback;
	// settings of discovery process - retrieved initially from caller
	private final DiscoverySettings discoverySettings;

	/**
	 * discoverySettings is read on each startScan, so changes take effect at the next start.
	 */
	public BluetoothLeHandlerApi21(Context context, DiscoverySettings discoverySettings, BluetoothLeDeviceCallback callback)
    {
		this.context = context;
        this.callback = callback;
		this.discoverySettings = discoverySettings;
	}

	// Lazy initialization method for scanner
	private BluetoothLeScanner getBluetoothLeScanner()
	{
		// The adapter and scanner are resolved once and cached. A null result is not cached, so a
		// later call repeats the lookup. Exceptions are logged, and the method then returns null.
		if (mBluetoothLeScanner == null) {
			try {
				if (mBluetoothAdapter == null) {
					BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = manager.getAdapter();

					// set up here and load it one time
					sdkLogger.debug("getBluetoothLeScanner: load adapter");
				}
				if (mBluetoothAdapter != null) {
					mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

					// set up here and load it one time
					sdkLogger.debug("getBluetoothLeScanner: load leScanner");
				}
			} catch (Exception e) {
				sdkLogger.error("getBluetoothLeScanner.error: " +  e.getMessage());
			}
		}
		if(mBluetoothLeScanner == null) {
			sdkLogger.error( "getBluetoothLeScanner: null");
		}
		return mBluetoothLeScanner;
	}


	@Override
	public boolean startScan()
	{
		sdkLogger.debug("startScan");
		// The scan mode is taken from discoverySettings at each start. A change does not affect a
		// scan that is already running.
		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(discoverySettings.getScanMode())
				.build();

		// An empty filter list applies no filtering, so every nearby advertisement is reported.
		List<ScanFilter> filters = new ArrayList<>();

		BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
		if (bluetoothLeScanner != null) {
			// Start errors are not returned here; they arrive later in onScanFailed. So true only
			// means the request was issued.
			bluetoothLeScanner.startScan(filters, settings, mLeScanCallback);

			sdkLogger.debug("startScan done.");
			return true;
		}
		else
		{
			sdkLogger.error("startScan failed.");
			return false;
		}
	}

	@Override
	public boolean stopScan()
	{
		sdkLogger.debug("stopScan");
		BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            // Must be the same callback instance that startScan registered, otherwise the scan
            // keeps running.
            bluetoothLeScanner.stopScan(mLeScanCallback);

            sdkLogger.debug("stopScan done.");
            return true;
        }
        else
        {
            sdkLogger.error("stopScan failed.");
            return false;
        }
    }

	// Callback when a BLE advertisement has been found.
	// Internal handler to forward the bluetooth LE scan results to the device callback
	private final ScanCallback mLeScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			// The callback type is only logged. The result is forwarded whatever the type.
			switch(callbackType)
			{
				case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
				    sdkLogger.debug("onScanResult: CallbackType: All Matches");
					break;
				case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    sdkLogger.error("onScanResult: CallbackType: First Match");
					break;
				case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    sdkLogger.error("onScanResult: CallbackType: Match Lost");
					break;
			}

            // Results without a device or scan record are dropped, because the callback needs the
            // raw record bytes.
            if(result != null && result.getDevice() != null && result.getScanRecord() != null) {

                callback.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			// Failures are only logged. Neither the caller of startScan nor the device callback
			// learns of them.
			switch(errorCode)
			{
				case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    sdkLogger.error("Scan Failed: Already Started");
					break;
				case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    sdkLogger.error("Scan Failed: Application Registration Failed");
					break;
				case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    sdkLogger.error("Scan Failed: Feature Unsupported");
					break;
				case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    sdkLogger.error("Scan Failed: Internal Error");
					break;
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			// Batch results are only logged, never forwarded. The settings built in startScan set
			// no report delay, which batching needs.
			super.onBatchScanResults(results);

            sdkLogger.error("Batch Scan Results: " + results);
		}
	};



}
