package com.welnovan.sdk.info;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.welnovan.sdk.datalog.WelnovanLogger;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class containing the general logic for the device discovery. The BLE Scanning can be
 * controlled by this class.
 */
class DeviceDiscoveryWorker {
    /**
     * Whole-name, case-sensitive pattern for names that start with "welnovan".
     */
    private static final String WELNOVAN_PATTERN = "welnovan.*";

    private SdkLogger sdkLogger;
    /// Bluetooth Handler for API Dependent Bluetooth handling
    private IBluetoothLeHandler bluetoothLeHandler;
    /// Android Context
    private Context context;
    /// Welnovan Framework FeatureValidator
    private FeatureValidator featureValidator;
    /// configurable Settings supplied by the client-app
    private DiscoverySettings discoverySettings;
    /// discoveryParser for parsing various advertisining and scanResponse packages
    private DiscoveryDataParser discoveryDataParser;
    /// internal Handler for BTLE Handling
    private Handler handler;
    /// currently processed devices
    private ConcurrentHashMap<String, Map.Entry<String, DiscoveryData>> foundDeviceElementList;
    ///set to true if a Task is currently running (handling the found device)
    private volatile boolean isHandleDeviceRunning = false;
    ///set to true if a Task is currently running (handling the foundDeviceElementList)
    private volatile boolean isHandleDeviceListRunning = false;
    /// set to true while a discovery is active
    private boolean isScanning = false;
    ///number of scan duration rounds since the last (re)start of the scan
    private int scanDurationCount = 0;
    /// time for next scan cycle
    private long nextScanTime = 0l;

    /**
     * Default constructor for creating a new instance of the Worker Class.
     * @param context
     * @param discoverySettings
     */
    public DeviceDiscoveryWorker(@NonNull Context context, @NonNull DiscoverySettings discoverySettings) {
        sdkLogger = new SdkLogger(DeviceDiscoveryWorker.class.getSimpleName());
        sdkLogger.debug("DeviceDiscoveryWorker");

        this.context = context;
        this.featureValidator = new FeatureValidator(context);
        this.discoverySettings = discoverySettings;
        this.discoveryDataParser = new DiscoveryDataParser();

        // All posted runnables run on the main thread, no matter which thread calls start or stop.
        this.handler = new Handler(Looper.getMainLooper());
        // Written from the per-packet AsyncTasks and read by the list task, which run on different
        // threads.
        foundDeviceElementList = new ConcurrentHashMap<>();
    }

    /**
     * Method to start the Discovery.
     * If Bluetooth is turned off (verified with {@link FeatureValidator})
     * a broadcast including the ErrorType will be send. see {@link #sendError}
     * If the Discovery can be started, the start Runnable is posted immediately.
     *
     * @param newStart     {@code true} for a new Start: clears the found devices and
     *                     sends a started broadcast
     * @param nextScanTime earliest time for the next scan
     */
    void startDiscovery(boolean newStart, long nextScanTime) {
        sdkLogger.debug("startDiscovery: newStart=" + newStart + ", nextScanTime=" + nextScanTime);
        // A start while scanning is ignored entirely, including the clearing of found devices for
        // a new start.
        if (!isScanning) {
            if (featureValidator.bluetoothIsEnabled()) {
                this.nextScanTime = nextScanTime;
                // The start runs later on the main looper, not on the caller's thread. isScanning
                // is therefore already true when it runs.
                handler.postDelayed(startScanDelayed, 0);
                isScanning = true;
                sdkLogger.debug("startDiscovery=>started");
                if (newStart) {
                    // A restart keeps devices found before the stop, so they appear in the next
                    // round's results.
                    foundDeviceElementList.clear();
                    sendStarted();
                }
            } else {
                sendError(WelnovanClient.ErrorCode.ERROR_DISCOVERY_BLUETOOTH_OFF);
            }
        } else {
            sdkLogger.debug("startDiscovery=>nothing changed");
        }
    }

    /**
     * stop the Bluetooth-LE Scanning process and Remove Handler-Callbacks
     *
     * @param stoppedBySystem true if stop was performed by Job or so, else false
     */
    void stopDiscovery(boolean stoppedBySystem) {
        sdkLogger.debug("stopDiscovery: stoppedBySystem=" + stoppedBySystem);
        // stoppedBySystem is passed on as doRestart, so only a system stop sends the
        // finished-for-restart broadcast.
        if (isScanning) {
            stopScanLeDevice(stoppedBySystem);
            handler.removeCallbacks(handleDeviceList);
            handler.removeCallbacks(startScanDelayed);
            sdkLogger.debug("stopDiscovery=>stopped");
        } else {
            sdkLogger.debug("stopDiscovery=>nothing changed");
        }
    }

    /**
     * Logic for the start of a BluetoothScan.
     * Starts the BLE-Scan with the API dependent {@link IBluetoothLeHandler}.
     *
     * @return true if the scan was started
     */
    private boolean startScanLeDevice() {
        try {
            sdkLogger.debug("startScanLeDevice");
            if (getBluetoothLeHandler().startScan()) {
                scanDurationCount = 0;
                sendInfo(WelnovanClient.InfoCode.INFO_DISCOVERY_BLESCAN_STARTED);
                return true;
            }
        } catch (Exception e) {
            sdkLogger.error("startScanLeDevice: Critical error - Couldnt acces BT module: " + e.getMessage());
        }
        sendError(WelnovanClient.ErrorCode.ERROR_DISCOVERY_STARTBLE_FAILED);
        return false;
    }

    /**
     * Logic to stop the current scanning Process.
     * If doRestart is {@code true}, the Method sendFinishedForRestart is called.
     *
     * @param doRestart
     * @return
     */
    private boolean stopScanLeDevice(boolean doRestart) {
        boolean done = false;
        try {
            sdkLogger.debug("stopScanLeDevice: doRestart=" + doRestart);
            // Cleared before stopScan so that a failed stop still lets startDiscovery run again.
            isScanning = false;
            if (getBluetoothLeHandler().stopScan()) {
                sendInfo(WelnovanClient.InfoCode.INFO_DISCOVERY_BLESCAN_STOPPED);
                done = true;
            }
        } catch (Exception e) {
            sdkLogger.error("stopScanLeDevice: Critical error - Couldnt acces BT module: " + e.getMessage());
        }
        if (!done) {
            sendError(WelnovanClient.ErrorCode.ERROR_DISCOVERY_STOPBLE_FAILED);
        }
        // The restart broadcast is sent whether or not the stop succeeded.
        if (doRestart) {
            sendFinishedForRestart();
        }
        return done;
    }

    /**
     * Method to get an instance of the correct BluetoothLeHandler
     * depending on the SDK Version of the current device.
     *
     * @return the appropriate IBluetoothLeHandler
     */
    private IBluetoothLeHandler getBluetoothLeHandler() {
        // Created once and then reused for both start and stop. Only the API 21+ handler receives
        // the discovery settings.
        if (bluetoothLeHandler == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothLeHandler = new BluetoothLeHandlerApi21(context, discoverySettings, mLeScanCallback);
            } else {
                bluetoothLeHandler = new BluetoothLeHandlerApi19(context, mLeScanCallback);
            }
        }
        return bluetoothLeHandler;
    }

    /**
     * Callback Implementation for onDeviceFound callbacks coming from
     * {@link #bluetoothLeHandler} for all supported API-Versions
     */
    private final BluetoothLeDeviceCallback mLeScanCallback = new BluetoothLeDeviceCallback() {

        @Override
        public void onDeviceFound(final BluetoothDevice device, final int rssi,
                                  final byte[] scanRecord) {

            // Every packet gets its own AsyncTask. The task holds only a weak reference, so a
            // pending task does not keep the worker alive.
            HandleOnDeviceFoundTask deviceFoundTask = new HandleOnDeviceFoundTask(device, rssi, scanRecord,
                    DeviceDiscoveryWorker.this);
            deviceFoundTask.execute();
        }
    };

    /**
     * AsyncTask containing the on-Device-found evaluation logic (handleDevice).
     */
    private static class HandleOnDeviceFoundTask extends AsyncTask<Void, Void, Void> {
        int rssi;
        byte[] scanRecord;
        private BluetoothDevice device;
        private WeakReference<DeviceDiscoveryWorker> ref;

        public HandleOnDeviceFoundTask(BluetoothDevice device, int rssi, byte[] scanRecord,
                                       DeviceDiscoveryWorker worker) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
            this.ref = new WeakReference<DeviceDiscoveryWorker>(worker);
        }

        @Override
        public Void doInBackground(Void... voids) {
            DeviceDiscoveryWorker worker = ref.get();
            if (worker == null) return null;
            worker.handleDevice(device, rssi, scanRecord);
            return null;
        }
    }

    /**
     * Method to handle Bluetooth-LE advertising packages found, comming from the LeScanCallback.
     * Depending on the settings, that found packages might be filtered by name or rssi before further processing.
     *
     * @param device     device
     * @param rssi       rssi
     * @param scanRecord scanRecord
     */
    private void handleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            String deviceId = device.getAddress();
            String deviceName = device.getName();


            sdkLogger.debug("Device found: " +
                    deviceId + " Devicename: " +
                    deviceName + " : " +
                    rssi + ", Time: " +
                    (new Date(System.currentTimeMillis())).toString());
            // The threshold is inclusive: with -80, a packet at -80 is kept and one at -81 is
            // dropped.
            if (discoverySettings.getRssiThreshold() <= rssi) {
                // The address is the map key, so packets without one are skipped.
                if (deviceId != null && !deviceId.isEmpty()) {
                    // A null name becomes empty so matches() can run. An empty name counts as
                    // non-welnovan.
                    if (deviceName == null) deviceName = "";

                    // matches() must cover the whole name and is case-sensitive, so only names
                    // starting with lowercase "welnovan" qualify. The name is replaced only when
                    // parseWelnovanTag returns non-null.
                    if (deviceName.matches(WELNOVAN_PATTERN)) {
                        String welnovanName = TagFormat.parseWelnovanTag(deviceName);
                        if (welnovanName != null) {
                            deviceName = welnovanName;
                        }
                    } else if (!discoverySettings.isScanNonBlukiis()) {
                        return;
                    }

                    // Every accepted packet is logged before parsing, even one whose parse result
                    // is later null.
                    sendToDataLogger(deviceName, deviceId, scanRecord, rssi);

                    // handleDevice and HandleDeviceListTask take turns through two flags. Each
                    // polls the other's flag every 100 ms before raising its own, so the map is
                    // not parsed into while it is being copied out.
                    // Raised only after the RSSI, address and name filters, so dropped packets
                    // never hold up the list task.
                    while (true) {
                        synchronized (foundDeviceElementList) {
                            if (!isHandleDeviceListRunning) {
                                isHandleDeviceRunning = true;
                                break;
                            }
                        }
                        Thread.sleep(100);
                    }

                    DiscoveryData foundDevice = null;
                    // The earlier data for this address is passed to the parser; it is null on the
                    // first sighting.
                    if (foundDeviceElementList.containsKey(deviceId))
                        foundDevice = foundDeviceElementList.get(deviceId).getValue();

                    DiscoveryData discoveryData = discoveryDataParser.parseData(device, rssi, scanRecord, foundDevice, this.discoverySettings);

                    // A null parse result leaves any earlier entry for this address unchanged.
                    if (discoveryData != null) {
                        foundDeviceElementList.put(deviceId, new AbstractMap.SimpleEntry<>(deviceName, discoveryData));
                        sdkLogger.debug("add/update device data: " + deviceName + ", " + deviceId);
                    }

                }
            }
        } catch (Exception ex) {
            sdkLogger.error("Exception @ LeScanCallBack: " + ex.toString());
        } finally {
            // Cleared on every exit, including the early return for non-welnovan names and any
            // exception. Otherwise the list task would keep waiting.
            isHandleDeviceRunning = false;
            sdkLogger.debug("handleDevice.Thread.id.end: " + Thread.currentThread().getId());
        }
    }

    /**
     * Method to handle BTLE-Scans of discovered BluKiis.
     * The raw scan data will be send to the {@link WelnovanLogger}
     * if available on the device.
     *
     * @param scanName
     * @param identifier
     * @param scanRecord
     * @param rssi
     */
    private void sendToDataLogger(final String scanName, final String identifier, final byte[] scanRecord, final int rssi) {
        try {
            // Only bytes 0 to 30 are logged. A 62-byte record is cut to 31 bytes, and a 20-byte
            // record is padded with 11 zero bytes. A null record throws and is caught below.
            Object[] parameters = {"SCAN", scanName, identifier, null, Util.dataToHexString(Arrays.copyOfRange(scanRecord, 0, 31)), rssi};

            Class[] parameterTypes = {String.class, String.class, String.class, String.class, String.class, int.class};

            // WelnovanLogger is reached via Util.invokeMethod. Any failure of this call is logged
            // and never stops device handling.
            Util.invokeMethod(WelnovanLogger.getInstance(), "log", parameters, parameterTypes); //datalogger call
        } catch (Exception e) {
            sdkLogger.error("sendToDataLogger.error: " + e.getMessage());
        }
    }

    /**
     * Runnable that processes the previous discovered devices after each scan duration.
     * In alternate mode the scan is stopped and restarted after the scan wait duration.
     * Otherwise the scan is continued; below Api 24 it is always restarted, from Api 24 on
     * it is restarted once scanDurationMaxCount rounds are reached and the counter is reset to 0.
     * The devices found so far are sent via {@link #sendResults(ArrayList)}.
     */
    private final Runnable handleDeviceList = new Runnable() {
        @Override
        public void run() {
            try {
                int scanwaitDuration = 0;
                boolean fullStop = false;
                if (scanAlternate()) scanwaitDuration = discoverySettings.getScanWaitDuration();
                // A scan type other than 0, 1 or 2 makes all three checks false, so wait stays 0
                // and the round is handled like continuous. Alternate mode with a wait of 0 or
                // less is handled the same way.
                if (scanContinuous() || scanwaitDuration <= 0) {
                    scanDurationCount++;
                    // Up to API 23 every round ends in a full stop. From API 24 on, with
                    // scanDuration 10000 and scanDurationMaxCount 3, rounds 1 and 2 continue and
                    // round 3 stops, so the scan restarts about every 30 s.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                            || scanDurationCount >= discoverySettings.getScanDurationMaxCount()) {
                        scanDurationCount = 0;
                        fullStop = true;
                        scanwaitDuration = 0;
                    }
                } else fullStop = true;

                if (fullStop) {
                    sdkLogger.debug("handleDeviceList: restart scan after " + scanwaitDuration + " milliseconds!");
                    if (scanwaitDuration > 0)
                        sendInfo(WelnovanClient.InfoCode.INFO_DISCOVERY_BLESCAN_PAUSED);

                    // With a wait of 5000 ms, the next scan may start no earlier than now + 5000.
                    // startScanDelayed compares against this, and sendFinishedForRestart
                    // broadcasts it.
                    nextScanTime = System.currentTimeMillis() + scanwaitDuration;
                    // This path does not post startScanDelayed again. It stops the scan, clears
                    // isScanning and sends the restart broadcast with nextScanTime.
                    stopScanLeDevice(true);
                } else {
                    sdkLogger.debug("handleDeviceList: continue scan!");
                    // Continuing means only this runnable is re-posted; the BLE scan itself keeps
                    // running.
                    handler.postDelayed(handleDeviceList, discoverySettings.getScanDuration());
                }
                // Results are evaluated on both paths. SERIAL_EXECUTOR keeps evaluations of
                // successive rounds from overlapping.
                HandleDeviceListTask eval = new HandleDeviceListTask(DeviceDiscoveryWorker.this);
                eval.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (Exception ex) {
                sdkLogger.error("handleDeviceList.error: " + ex.getMessage());
            }
        }
    };

    private static class HandleDeviceListTask extends AsyncTask<String, Void, Integer> {
        final ArrayList<OutputElement> deviceList = new ArrayList<>();
        private WeakReference<DeviceDiscoveryWorker> ref;

        HandleDeviceListTask(DeviceDiscoveryWorker worker) {
            this.ref = new WeakReference<DeviceDiscoveryWorker>(worker);
        }

        @Override
        protected Integer doInBackground(String... urls) {
            DeviceDiscoveryWorker worker = ref.get();
            // If the worker is gone, no results are built or sent.
            if (worker == null) return null;

            try {
                if (!worker.foundDeviceElementList.isEmpty()) {
                    worker.sdkLogger.debug("--- handleDeviceList: DeviceList BEGIN---");

                    while (true) {
                        synchronized (worker.foundDeviceElementList) {
                            if (!worker.isHandleDeviceRunning || isCancelled()) {
                                worker.isHandleDeviceListRunning = true;
                                break;
                            }
                        }
                        worker.sdkLogger.warn("handleDeviceList: wait for handleDevice");
                        Thread.sleep(100);
                    }

                    for (Map.Entry<String, Map.Entry<String, DiscoveryData>> device : worker.foundDeviceElementList.entrySet()) {
                        OutputElement outputElement = new OutputElement();

                        // The id is the device name taken from the entry, not the address.
                        outputElement.setId(device.getValue().getKey());

                        InputElement inputElement = new InputElement(device.getValue().getKey(), InputSourceType.WELNOVAN);
                        outputElement.setInputElement(inputElement);
                        outputElement.setDiscoveryData(device.getValue().getValue());
                        // A copy is added to the list instead of the working element.
                        deviceList.add(new OutputElement(outputElement)); //Copy-Constructor
                        worker.sdkLogger.debug("handleDeviceList.Device:" + outputElement.getId() + " -> " + (int) outputElement.getDiscoveryData().getRssi() + " -> " + (new Date(outputElement.getDiscoveryData().getDeviceFoundDate())).toString());
                        if (isCancelled()) break;
                    }
                    worker.sdkLogger.debug("--- handleDeviceList: DeviceList END---");
                    // Clearing after the copy means each result broadcast holds only devices seen
                    // since the previous round. A cancelled copy still clears the map, so skipped
                    // devices are lost.
                    worker.foundDeviceElementList.clear();
                } else worker.sdkLogger.warn("--- handleDeviceList: No Devices found ---");
            } catch (Exception ex) {
                worker.sdkLogger.error("handleDeviceList.error: " + ex.getMessage());
            } finally {
                // Cleared in finally so an exception or cancellation cannot leave handleDevice
                // sleeping forever.
                worker.isHandleDeviceListRunning = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            DeviceDiscoveryWorker worker = ref.get();
            if (worker == null) return;
            worker.sendResults(deviceList);
        }
    }

    /**
     * Runnable which executes the initial step for the scanning process.
     */
    private final Runnable startScanDelayed = new Runnable() {
        @Override
        public void run() {
            int startDuration = discoverySettings.getScanDuration();

            sdkLogger.debug("startScanDelayed nextScanTime=" + nextScanTime);
            // Screen state and foreground state are re-read on every attempt, so a change of scan
            // type takes effect at the next check.
            if (!scanOff() && nextScanTime < System.currentTimeMillis()) {
                if (startScanLeDevice()) {
                    sdkLogger.debug("startScanDelayed=>started");
                    sdkLogger.debug("run handleDeviceList after " + startDuration + " milliseconds");
                    // The first evaluation runs 100 ms after one full scan duration has passed.
                    handler.postDelayed(handleDeviceList, startDuration + 100);
                    return;
                } else {
                    sdkLogger.debug("startScanDelayed=>failed");
                    isScanning = false;
                    return;
                }
            }

            // Reached when scanning is off or nextScanTime has not yet passed.
            // The check repeats every scan duration while isScanning stays true.
            handler.postDelayed(this, startDuration);
            sdkLogger.debug("startScanDelayed=>paused");
        }
    };

    /**
     * Helper Methods to obtain the current scanning Parameters.
     *
     * @return true if the scan type (0 = off) applies, depending on the screen state
     * (on/off) and depending on the app is in foreground or background.
     */
    private boolean scanOff() {
        // Screen-off takes precedence: its scan type applies whether the app is in the foreground
        // or the background.
        if (!featureValidator.isScreenOn()) return discoverySettings.getScreenOffScanType() ==
                0;

        if (featureValidator.isAppOnForeground()) return discoverySettings.getForegroundScanType()
                == 0;
        else return discoverySettings.getBackgroundScanType() == 0;
    }

    /**
     * Helper Methods to obtain the current scanning Parameters.
     *
     * @return true if the scan type (1 = alternate) applies, depending on the screen state
     * (on/off) and depending on the app is in foreground or background.
     */
    private boolean scanAlternate() {
        if (!featureValidator.isScreenOn()) return discoverySettings.getScreenOffScanType() ==
                1;

        if (featureValidator.isAppOnForeground()) return discoverySettings.getForegroundScanType()
                == 1;
        else return discoverySettings.getBackgroundScanType() == 1;
    }

    /**
     * Helper Methods to obtain the current scanning Parameters.
     *
     * @return true if the scan type (2 = continuous) applies, depending on the screen state
     * (on/off) and depending on the app is in foreground or background.
     */
    private boolean scanContinuous() {
        if (!featureValidator.isScreenOn()) return discoverySettings.getScreenOffScanType() ==
                2;
        if (featureValidator.isAppOnForeground()) return discoverySettings.getForegroundScanType()
                == 2;
        else return discoverySettings.getBackgroundScanType() == 2;
    }

    /**
     * Informs about a successfully started Scanning process.
     * Therefore it sends a local broadCast containing the constants ACTION_STARTED.
     */
    private void sendStarted() {
        sdkLogger.debug("sendStarted");
        final Intent intent = new Intent("com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_STARTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Method to inform about newly finished Discovery-Results.
     * Therefore it sends a local broadcast containing the previous discovered devices.
     *
     * @param deviceList containing a list of {@link OutputElement}
     */
    private void sendResults(ArrayList<OutputElement> deviceList) {
        sdkLogger.debug("sendResults");
        final Intent intent = new Intent("com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_DISCOVERYRESULT");
        intent.putExtra("com.welnovan.sdk.info.DeviceDiscoveryJobManager.EXTRA_DATA", deviceList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Informs about an occurred Error during the Discovery-Process.
     * Therefore it sends a local broadCast containing the ACTION_ERROR and the
     * corresponding {@link WelnovanClient.ErrorCode}.
     *
     * @param errorCode see {@link WelnovanClient.ErrorCode}
     */
    private void sendError(WelnovanClient.ErrorCode errorCode) {
        sdkLogger.debug("sendError");
        final Intent intent = new Intent("com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_ERROR");
        intent.putExtra("com.welnovan.sdk.info.DeviceDiscoveryJobManager.EXTRA_DATA", errorCode.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Informs about an occurred Information during the Discovery-Process.
     * Therefore it sends a local broadCast containing the ACTION_INFO and the
     * corresponding {@link WelnovanClient.InfoCode}.
     *
     * @param infoCode see {@link WelnovanClient.InfoCode}
     */
    private void sendInfo(WelnovanClient.InfoCode infoCode) {
        sdkLogger.debug("sendInfo");
        final Intent intent = new Intent("com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_INFO");
        intent.putExtra("com.welnovan.sdk.info.DeviceDiscoveryJobManager.EXTRA_DATA", infoCode.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Informs that the Discovery-Process is finished.
     * It sends a local broadcast containing the ACTION_JOBFINISHED_FORRESTART and
     * the target-date for the next discovery-trigger.
     */
    private void sendFinishedForRestart() {
        sdkLogger.debug("sendFinishedForRestart");
        final Intent intent = new Intent("com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_JOBFINISHED_FORRESTART");
        // The extra is nextScanTime as a long in milliseconds since the epoch.
        intent.putExtra("com.welnovan.sdk.info.DeviceDiscoveryJobManager.EXTRA_DATA", nextScanTime);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
