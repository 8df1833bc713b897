/*
 * Runs Bluetooth LE scans through the BluetoothLeScanner API available from Android 5.0. Each
 * advertisement is forwarded to a BluetoothLeDeviceCallback as device, RSSI and raw scan record
 * bytes. The adapter, scanner and ScanCallback are created lazily on the first startScan or
 * stopScan and then reused. stopScan must pass the same ScanCallback object that started the scan,
 * and the cached callback provides it. Scan failures are logged and reported to the callback,
 * except when a scan is already running.
 */
package com.welnovan.sdk.discovery;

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

import com.welnovan.sdk.logging.BlkiLog;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothLeHandlerApi21 implements IBluetoothLeHandler {

    /**
     * Cached after the first successful lookup. A null adapter is looked up again on the next
     * call.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mLeScanCallback;
    private final Context context;
    private final BluetoothLeDeviceCallback callback;
    private final DiscoverySettings discoverySettings;
    /**
     * Set once a scan has been started or stopped with both objects present. After that, any lazy
     * creation of a scanner or callback is logged as an error.
     */
    private boolean mInitialized;

    BluetoothLeHandlerApi21(Context context, DiscoverySettings discoverySettings, BluetoothLeDeviceCallback callback) {
        BlkiLog.info("created BluetoothLeHandlerApi21");
        this.context = context;
        this.callback = callback;
        this.discoverySettings = discoverySettings;
    }

    /**
     * Returns the cached scanner, or looks up the adapter and scanner when none is cached. The
     * system's getBluetoothLeScanner returns null while Bluetooth is off, and the adapter is null
     * on a device without Bluetooth. Those cases and any exception leave the field null, so the
     * caller sees null and the next call tries again.
     */
    private BluetoothLeScanner getBluetoothLeScanner() {
        if (mBluetoothLeScanner == null) {
            if (mInitialized) {
                BlkiLog.error("getBluetoothLeScanner.error: multible initialized");
            }

            try {
                if (mBluetoothAdapter == null) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    BlkiLog.debug("getBluetoothLeScanner: load adapter");
                }

                if (mBluetoothAdapter != null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    BlkiLog.debug("getBluetoothLeScanner: load leScanner");
                }
            } catch (Exception e) {
                BlkiLog.error("getBluetoothLeScanner.error: " + e.getMessage());
            }
        }

        if (mBluetoothLeScanner == null) {
            BlkiLog.error("getBluetoothLeScanner: null");
        }

        return mBluetoothLeScanner;
    }

    /**
     * Built once and reused because the platform identifies a running scan by its callback object.
     * A new instance would not stop the earlier scan.
     */
    private ScanCallback getScanCallback() {
        if (mLeScanCallback == null) {
            if (mInitialized) {
                BlkiLog.error("getScanCallback.error: multible initialized");
            }

            mLeScanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            // The values match ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            // CALLBACK_TYPE_FIRST_MATCH and CALLBACK_TYPE_MATCH_LOST. The type is
                            // only logged, and every valid result is forwarded below whatever its
                            // type.
                            switch (callbackType) {
                                case 0x00000001:
                                    BlkiLog.verbose("onScanResult: CallbackType: All Matches");
                                    break;
                                case 0x00000002:
                                    BlkiLog.error("onScanResult: CallbackType: First Match");
                                    break;
                                case 0x00000004:
                                    BlkiLog.error("onScanResult: CallbackType: Match Lost");
                                    break;
                            }

                            if (callback == null) {
                                BlkiLog.error("onScanResult: callback is null");
                                return;
                            }

                            // A result without a device or scan record cannot be forwarded, since
                            // onDeviceFound needs both the device and the record's bytes.
                            if (result == null || result.getDevice() == null || result.getScanRecord() == null) {
                                BlkiLog.warn("onScanResult: result is invalid");
                                return;
                            }

                            BlkiLog.verbose("onScanResult: CallbackType: First Match");
                            callback.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            // The codes match ScanCallback.SCAN_FAILED_ALREADY_STARTED (1),
                            // SCAN_FAILED_APPLICATION_REGISTRATION_FAILED (2),
                            // SCAN_FAILED_INTERNAL_ERROR (3) and SCAN_FAILED_FEATURE_UNSUPPORTED
                            // (4). Any other code is not logged but is still reported to the
                            // callback.
                            switch (errorCode) {
                                case 0x00000002:
                                    BlkiLog.error("Scan Failed: Application Registration Failed");
                                    break;
                                case 0x00000001:
                                    // scan already running: no failure to report
                                    BlkiLog.error("Scan Failed: Already Started");
                                    return;
                                case 0x00000004:
                                    BlkiLog.error("Scan Failed: Feature Unsupported");
                                    break;
                                case 0x00000003:
                                    BlkiLog.error("Scan Failed: Internal Error");
                                    break;
                            }

                            if (callback == null) {
                                BlkiLog.error("onScanFailed: callback is null");
                                return;
                            }

                            callback.onScanFailed(context);
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            // Batch results are only logged and are never forwarded to the device
                            // callback.
                            super.onBatchScanResults(results);
                            BlkiLog.error("Batch Scan Results: " + results);
                        }
                    };
        }

        return mLeScanCallback;
    }

    @Override
    public boolean startScan() {
        BlkiLog.debug("startScan");

        // Only the scan mode is taken from the settings; every other scan setting keeps the
        // builder's default.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(discoverySettings.getScanMode())
                .build();

        List<ScanFilter> filters = discoverySettings.getScanFilters();
        // An empty ScanFilter has no criteria and so matches every advertisement. It is added to
        // the list the settings returned, not to a copy.
        if (filters.isEmpty()) {
            filters.add(new ScanFilter.Builder().build());
        }

        BluetoothLeScanner leScanner = getBluetoothLeScanner();
        ScanCallback callback = getScanCallback();
        // getScanCallback never returns null, so the scanner alone decides whether the scan
        // starts. False means no scanner could be obtained.
        if (leScanner != null && callback != null) {
            mInitialized = true;
            // True only means the request was handed to the platform. A failure to start arrives
            // later through onScanFailed.
            leScanner.startScan(filters, scanSettings, callback);
            BlkiLog.debug("startScan done.");
            return true;
        }

        BlkiLog.error("startScan failed.");
        return false;
    }

    @Override
    public boolean stopScan() {
        BlkiLog.debug("stopScan");
        // Stopping a scan needs Bluetooth on, so with it off the method returns false without
        // touching the scanner.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BlkiLog.error("Stop scan not possible.");
            return false;
        }

        try {
            BluetoothLeScanner leScanner = getBluetoothLeScanner();
            ScanCallback callback = getScanCallback();
            if (leScanner != null && callback != null) {
                mInitialized = true;
                leScanner.stopScan(callback);
                BlkiLog.debug("Stop scan done.");
                return true;
            } else {
                BlkiLog.debug("Stop scan not done. leScanner or callback is null");
            }
        } catch (IllegalStateException e) {
            BlkiLog.error("Stop scan failed. (reason=" + e.getMessage() +")");
        }

        return false;
    }
}
