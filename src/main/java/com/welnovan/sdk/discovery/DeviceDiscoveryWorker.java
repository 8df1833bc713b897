/*
 * Runs Bluetooth LE scan jobs on a private handler thread. startScanJob posts a delayed start.
 * startScanDelayed starts the platform scan and schedules handleScanCycle, which either
 * reschedules itself or stops the job, then launches HandleDeviceListTask to hand over what was
 * collected. Scan callbacks run handleDevice on background tasks, which filter each frame and
 * store parsed DiscoveryData in a shared concurrent map. Under that map's lock, handleDevice and
 * the list task each wait in 100 ms steps while the other's volatile running flag is set.
 * Progress, results and completion go out as broadcasts whose actions are prefixed with the
 * application id.
 */
package com.welnovan.sdk.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.welnovan.sdk.common.FeatureValidator;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private worker holding the state of one scan job at a time; isScanning refuses a second
 * start until the current job has stopped or failed to start.
 */
class DeviceDiscoveryWorker {
    /**
     * Called by sendFinished, so it fires both when a running job stops and when a delayed start
     * fails.
     */
    interface OnJobFinishedInterface{
        void onJobFinished();
    }

    /**
     * Keyed by MAC address, or by a running count when every frame is listed. handleDevice fills
     * it and HandleDeviceListTask copies and clears it; it also serves as the lock for the two
     * running flags.
     */
    private final ConcurrentHashMap<String, DiscoveryData> foundDeviceElementList;
    private final DiscoverySettings discoverySettings;

    /**
     * Bound to handlerThread's looper, so the start runnable and every scan cycle run on that
     * thread; removeCallbacksAndMessages(null) drops all of them at once.
     */
    private final Handler handler;
    private final HandlerThread handlerThread;
    /**
     * Set inside handleDevice once it may touch the map; its finally block resets it on every exit
     * path, including early returns.
     */
    private volatile boolean isHandleDeviceRunning = false;
    private volatile boolean isHandleDeviceListRunning = false;
    /**
     * Prevents a second HandleDeviceListTask while one is pending; reset in onPostExecute or
     * onCancelled.
     */
    private boolean isHandleDeviceListStarted = false;
    /**
     * Set in startScanJob before the delayed start runs, so a repeated start during the delay is
     * refused; StartScanDelayed then overwrites it with the real outcome.
     */
    private boolean isScanning = false;
    private boolean isDestroyed = false;

    private final DiscoveryDataParser discoveryDataParser;
    private IBluetoothLeHandler bluetoothLeHandler;
    private OnJobFinishedInterface onJobFinishedInterface;
    private boolean continuous;

    /**
     * Continuous jobs keep cycling only while the time since startScanJob, including the start
     * delay, stays at or below this.
     */
    private final long SCANJOB_DURATION_MIN = 6000; //6sec

    /**
     * Base for the elapsed-time check in handleScanCycle.
     */
    private long scanJobStartTime = 0;


    DeviceDiscoveryWorker(DiscoverySettings settings){
        BlkiLog.debug("DeviceDiscoveryWorker");
        this.discoverySettings = settings;
        discoveryDataParser = new DiscoveryDataParser();

        handlerThread = new HandlerThread("DeviceDiscoveryWorker");
        // getLooper waits for a started thread's looper, so the thread must be running before the
        // Handler is built.
        if (!handlerThread.isAlive()) handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        foundDeviceElementList = new ConcurrentHashMap<>();
    }

    /**
     * Stores the callback, start time and continuous flag for the new job only when no job is
     * active; otherwise it only logs.
     */
    void startScanJob(final Context context, int startDelayMilliseconds, boolean isContinuous, OnJobFinishedInterface  onJobFinishedInterface) {
        BlkiLog.debug("startScanJob: delay=" + startDelayMilliseconds + ", continuous=" + isContinuous);

        if(!isScanning) {
            this.onJobFinishedInterface = onJobFinishedInterface;
            scanJobStartTime = System.currentTimeMillis();
            continuous = isContinuous;

            // Listeners learn of the pause only when a real delay precedes the scan.
            if(startDelayMilliseconds > 0)
                sendInfo(context, WelnovanDiscoveryInfo.BLESCAN_PAUSED);

            // Discards any leftover runnable from an earlier job before scheduling the new start.
            handler.removeCallbacksAndMessages(null);
            isScanning = true;
            //Wait some time (delay) befor ble scan starts
            handler.postDelayed(startScanDelayed(context), startDelayMilliseconds);

            BlkiLog.debug("startScanJob: started with delay=" + startDelayMilliseconds);
        }
        else{
            BlkiLog.warn("startScanJob: start not allowed!");
        }

    }

    void stopScanJob(final Context context) {
        stopScanJob(context, WelnovanDiscoveryError.NONE);
    }

    /**
     * Keeps a caller-supplied error; only NONE is replaced by STOPBLE_FAILED when stopping the
     * scan fails, so BLESCAN_FAILED from onScanFailed survives.
     */
    private void stopScanJob(final Context context, final WelnovanDiscoveryError welnovanDiscoveryError) {
        BlkiLog.debug("stopScanJob: error="+welnovanDiscoveryError.toString());

        if(isScanning) {
            isScanning = false;
            WelnovanDiscoveryError error = welnovanDiscoveryError;

            if(!stopScanLeDevice(context)) {
                if(error.equals(WelnovanDiscoveryError.NONE)) {
                    error = WelnovanDiscoveryError.STOPBLE_FAILED;
                }
            }

            // Removes the pending scan cycle so no further handleScanCycle runs after the job
            // ends.
            handler.removeCallbacksAndMessages(null);
            // The finished broadcast goes out even if the platform stop failed.
            sendFinished(context, error);
            BlkiLog.debug("stopScanJob=>stopped");
        }
        else{
            BlkiLog.debug("stopScanJob: nothing changed=>already stopped");
        }
    }

    /**
     * Marks the worker destroyed, which handleDevice, startScanLeDevice and StartScanDelayed
     * check. It stops a running scan and ends the thread without sending a finished broadcast.
     */
    void onDestroy(){
        BlkiLog.debug("onDestroy");
        isDestroyed = true;
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }

        if (bluetoothLeHandler != null && isScanning) {
            try {
                bluetoothLeHandler.stopScan();
            } catch (Exception ex) {
                BlkiLog.error("onDestroy.stopScan failed: " + ex.getMessage());
            }
            isScanning = false;
        }

        // quit discards any messages still queued on the looper.
        if(handlerThread.isAlive())
            handlerThread.quit();
    }

    /**
     * execute() runs these per-device tasks one at a time on AsyncTask's serial executor.
     * HandleDeviceListTask uses the thread pool instead, so the two can overlap; the running flags
     * cover that case.
     */
    private final BluetoothLeDeviceCallback mLeScanCallback =
            new BluetoothLeDeviceCallback() {
                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    new HandleOnDeviceFoundTask(device, rssi, scanRecord, DeviceDiscoveryWorker.this).execute();
                }

                @Override
                public void onScanFailed(Context context) {
                    BlkiLog.error("onScanFailed: stop scan with error=BLESCAN_FAILED");
                    // Passing BLESCAN_FAILED keeps that error in the finished broadcast even if
                    // stopping also fails.
                    stopScanJob(context, WelnovanDiscoveryError.BLESCAN_FAILED);
                }
            };

    /**
     * Holds the worker weakly so queued tasks do not keep it alive; after collection the task does
     * nothing.
     */
    private static class HandleOnDeviceFoundTask extends AsyncTask<Void, Void, Void> {
        private BluetoothDevice device;
        int rssi;
        byte[] scanRecord;
        private WeakReference<DeviceDiscoveryWorker> ref;

        HandleOnDeviceFoundTask(BluetoothDevice device, int rssi, byte[] scanRecord, DeviceDiscoveryWorker parent){
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
            this.ref = new WeakReference<>(parent);
        }

        @Override
        public Void doInBackground(Void... params) {
            DeviceDiscoveryWorker parent = ref.get();
            if(parent == null) return null;

            parent.handleDevice(device, rssi, scanRecord);

            return null;
        }
    }

    /**
     * Copies the collected devices into the result list and clears the collection.
     */
    private static class HandleDeviceListTask extends AsyncTask<String, Void, Integer> {
        final ArrayList<DiscoveryData> deviceList = new ArrayList<>();
        private WeakReference<DeviceDiscoveryWorker> ref;
        private WeakReference<Context> context;

        HandleDeviceListTask(Context context, DeviceDiscoveryWorker parent){
            this.ref = new WeakReference<>(parent);
            this.context = new WeakReference<>(context);
        }

        /**
         * Returns null on every path; the copied list travels in the deviceList field instead.
         */
        @Override
        protected Integer doInBackground(String... uuid) {
            DeviceDiscoveryWorker parent = ref.get();
            if(parent == null) return null;

            try{
                if(!parent.foundDeviceElementList.isEmpty()){
                    BlkiLog.debug("--- handleDeviceList: DeviceList BEGIN---");

                    // Waits until no handleDevice call is active, or the task is cancelled, then
                    // claims the map by setting isHandleDeviceListRunning under the same lock that
                    // handleDevice checks.
                    while(true) {
                        synchronized (parent.foundDeviceElementList) {
                            if (!parent.isHandleDeviceRunning || isCancelled()) {
                                parent.isHandleDeviceListRunning = true;
                                break;
                            }
                        }
                        BlkiLog.debug("handleDeviceList: wait for handleDevice");
                        Thread.sleep(100);
                    }

                    int numElems = 0;

                    // Each entry is copied through the DiscoveryData copy constructor, so the
                    // broadcast list does not share objects with the map.
                    Iterator dataElements = parent.foundDeviceElementList.entrySet().iterator();
                    while (dataElements.hasNext()) {
                        Map.Entry pair = (Map.Entry) dataElements.next();
                        DiscoveryData element = new DiscoveryData((DiscoveryData) pair.getValue());

                        numElems++;

                        deviceList.add(element);

                        BlkiLog.verbose("handleDeviceList.Device:" + element.getDeviceName() + " -> " + (int)element.getRssi() + " -> " + new Date(element.getDeviceFoundDate()).toString());

                        // must be after all logging messages
                        if (isCancelled())
                            break;
                    }
                    BlkiLog.debug("--- handleDeviceList: DeviceList END; handledElements="+ numElems+" ---");

                    // Empties the map so the next cycle collects from scratch and every-frame keys
                    // restart at "0".
                    parent.foundDeviceElementList.clear();
                }
                else
                    BlkiLog.warn("--- handleDeviceList: No Devices found ---");

            } catch (Exception e) {
                BlkiLog.error("handleDeviceList.error: "+e.getMessage());
            } finally {
                // Releases the map even after an exception so handleDevice can continue.
                parent.isHandleDeviceListRunning = false;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            DeviceDiscoveryWorker parent = ref.get();
            if(parent == null) return;

            parent.isHandleDeviceListStarted = false;
        }

        @Override
        protected void onPostExecute(Integer result) {
            DeviceDiscoveryWorker parent = ref.get();
            if(parent == null) return;

            Context c = this.context.get();
            if(c == null) return;

            parent.sendResults(c, deviceList);
            parent.isHandleDeviceListStarted = false;
        }
    }

    /**
     * Creates the handler lazily once and reuses it; on API 21 and later it is also given the
     * discovery settings.
     */
    private IBluetoothLeHandler getBluetoothLeHandler(final Context context){
        if(bluetoothLeHandler == null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                bluetoothLeHandler = new BluetoothLeHandlerApi21(context, discoverySettings, mLeScanCallback);
            }
            else{
                bluetoothLeHandler = new BluetoothLeHandlerApi19(context, mLeScanCallback);
            }
        }

        return bluetoothLeHandler;
    }

    /**
     * Returns NONE on success, BLUETOOTH_OFF when the feature check fails, and STARTBLE_FAILED
     * when the worker is destroyed, startScan returns false or an exception occurs.
     */
    private WelnovanDiscoveryError startScanLeDevice(final Context context) {

        FeatureValidator featureValidator = new FeatureValidator(context);
        if(!featureValidator.bluetoothIsEnabled()) {
            BlkiLog.error("startScanLeDevice: failed with error=BLUETOOTH_OFF");
            return WelnovanDiscoveryError.BLUETOOTH_OFF;
        }

        try{
            BlkiLog.debug("startScanLeDevice");

            // Short-circuit order means a destroyed worker never creates a handler or starts a
            // scan.
            if(!isDestroyed && getBluetoothLeHandler(context).startScan()) {
                sendInfo(context, WelnovanDiscoveryInfo.BLESCAN_STARTED);
                BlkiLog.debug("startScanDelayed=>started");
                return WelnovanDiscoveryError.NONE;
            }
        }
        catch (Exception ex){
            BlkiLog.error("startScanLeDevice.error: "+ex.getMessage());
        }

        BlkiLog.error("startScanLeDevice: failed with error=STARTBLE_FAILED");
        return WelnovanDiscoveryError.STARTBLE_FAILED;
    }

    /**
     * Reports true only when the handler confirms the stop, and only then broadcasts
     * BLESCAN_STOPPED; exceptions count as failure.
     */
    private boolean stopScanLeDevice(final Context context) {
        try {
            BlkiLog.debug("stopScanLeDevice");

            if(getBluetoothLeHandler(context).stopScan()){
                sendInfo(context, WelnovanDiscoveryInfo.BLESCAN_STOPPED);
                return true;
            }
        }
        catch (Exception ex){
            BlkiLog.error("stopScanLeDevice failed: "+ex.getMessage());
        }

        return false;
    }

    /**
     * Device found on scan callback. Add to list or update list element value if it was found previously.
     */
    private void handleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Checks run in order: adapter enabled, worker alive, RSSI, address, then name, and only
        // after passing them all does it wait for the map.
        final String mac;
        final String deviceName;

        try {
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                BlkiLog.warn("handleDevice: bluetoothAdapter is disabled");
                return;
            }

            if(isDestroyed){
                BlkiLog.verbose("handleDevice: worker is destroyed");
                return;
            }

            mac = device.getAddress();
            deviceName = device.getName();

            BlkiLog.verbose("Device found: " + mac + " Devicename: " + deviceName + " : "+rssi+", Time: "+new Date(System.currentTimeMillis()).toString());

            int rssiThreshold = discoverySettings.getRssiThreshold();
            // With a threshold of -80, a frame at -90 is dropped and one at -70 is kept.
            if(rssiThreshold > rssi){
                BlkiLog.debug("Device is out of rssi range!");
                return;
            }

            if(mac == null || mac.isEmpty()){
                BlkiLog.debug("Device has no valid address");
                return;
            }

            // A null name is tested as an empty string; frames that fail the id check are kept
            // only when the settings allow other devices.
            if(!Util.isValidWelnovanId(deviceName == null ? "" : deviceName) && !discoverySettings.isScanNonBlukiis()){
                BlkiLog.verbose("no scan for non blukiis");
                return;
            }

            // Spins in 100 ms steps while the list task is draining, then marks itself running
            // under the map lock so the task waits in turn.
            while(true) {
                synchronized (foundDeviceElementList) {
                    if (!isHandleDeviceListRunning) {
                        isHandleDeviceRunning = true;
                        break;
                    }
                }
                BlkiLog.verbose("wait for handleScanCycle");
                Thread.sleep(100);
            }

            DiscoveryData existingDevice = null;
            String deviceIdentifier = mac;

            // Each frame gets its own key: with three entries stored, the next key is "3", and no
            // earlier entry is passed to the parser.
            if(discoverySettings.isEveryFrameListed()){
                deviceIdentifier = "" + foundDeviceElementList.size();
            }
            else if(foundDeviceElementList.containsKey(deviceIdentifier)){
                existingDevice = foundDeviceElementList.get(deviceIdentifier);
            }

            // In MAC-keyed mode the existing entry, if any, is handed to the parser for updating;
            // a null result stores nothing and skips logging.
            final DiscoveryData discoveryData = discoveryDataParser.parseData(device, rssi, scanRecord, existingDevice, discoverySettings);

            if(discoveryData != null){
                foundDeviceElementList.put(deviceIdentifier, discoveryData);

                BlkiLog.verbose("add/update device data: " + discoveryData.getDeviceName() + ", " + discoveryData.getMacAddress());

                sendToDataLogger(discoveryData.getWelnovanId(), discoveryData.getMacAddress(), scanRecord, rssi);
            }
        } catch (Exception e) {
            BlkiLog.error("Exception @ LeScanCallBack: "+e.toString());
        }
        finally {
            isHandleDeviceRunning = false;
        }
    }

    /**
     * Sends a six-value SCAN record through reflection. Any failure, including the logger class
     * not being present, is caught and logged.
     */
    private void sendToDataLogger(String name, String mac, byte[] scanRecord, int rssi){
        try {
            final String cmd ="SCAN";
            // copyOfRange always yields 31 bytes: a shorter record is padded with zeros and a
            // longer one is truncated.
            final  byte[] rawbytes = Arrays.copyOfRange(scanRecord, 0, 31);

            final Object[] dataValues = new Object[] { cmd,  (name == null) ? "" : name, mac, null,  Util.dataToHexString(rawbytes), rssi };
            final Class[] dataTypes = new Class[] { String.class, String.class, String.class, String.class, String.class, int.class};

            Class loggerClass = Class.forName("com.welnovan.sdk.datalog.WelnovanLogger");
            Object loggerInstance = Util.invokeMethod(loggerClass,"getInstance");

            Util.invokeMethod(loggerInstance, "log", dataValues, dataTypes);

        } catch (Exception e){
            BlkiLog.error("sendToDataLogger.error: "+e.getMessage());
        }
    }

    /**
     * Builds the runnable that ends one scan period; each continued period posts a fresh instance.
     */
    private Runnable handleScanCycle(final Context context) {
        BlkiLog.debug("handleScanCycle");

        class HandleScanCycle implements Runnable {
            @Override
            public void run() {
                try{
                    BlkiLog.debug("handleScanCycle.run");

                    boolean continuousScan = continuous;
                    if(continuousScan){
                        long scanDuration = System.currentTimeMillis() - scanJobStartTime;
                        // Continues only above API 23 and within the minimum duration. With a 2000
                        // ms scan duration and no delay, cycles run at about 2100 ms and 4100 ms
                        // after start; the one at 6100 ms exceeds 6000 and stops the job.
                        continuousScan = (Build.VERSION.SDK_INT > 23) && (scanDuration <= SCANJOB_DURATION_MIN);
                    }

                    if(continuousScan) {
                        BlkiLog.debug("handleScanCycle: continue scan!");
                        handler.postDelayed(handleScanCycle(context), discoverySettings.getScanDuration());
                    }else{
                        BlkiLog.debug("handleScanCycle: exit scan for restart");
                        // stopScanJob clears the handler, but the list task below is still
                        // launched, so the last batch of devices is delivered.
                        stopScanJob(context);
                    }

                    // If the previous list task is still pending, this cycle's devices remain in
                    // the map for a later drain.
                    if (!isHandleDeviceListStarted) {
                        isHandleDeviceListStarted = true;
                        BlkiLog.debug("handleScanCycle: start new HandlerDeviceListTask");
                        new HandleDeviceListTask(context, DeviceDiscoveryWorker.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        BlkiLog.warn("handleScanCycle: dont start new HandleDeviceListTask");
                    }

                } catch (Exception ex) {
                    BlkiLog.error("handleScanCycle.error: "+ex.getMessage());
                }
            }
        }

        return new HandleScanCycle();
    }

    private Runnable startScanDelayed(final Context context) {
        class StartScanDelayed implements Runnable {
            private Context rContext;

            StartScanDelayed(Context rContext){
                this.rContext = rContext;
            }

            @Override
            public void run() {
                WelnovanDiscoveryError error = startScanLeDevice(rContext);
                // From here isScanning reflects whether the platform scan really started.
                isScanning = (error.equals(WelnovanDiscoveryError.NONE));

                if(isScanning){
                    int scanDuration = discoverySettings.getScanDuration();
                    BlkiLog.debug("startScanDelayed: run handleScanCycle after " + scanDuration + " milliseconds");
                    if(!isDestroyed)
                        handler.postDelayed(handleScanCycle(rContext), scanDuration + 100);
                    else{
                        BlkiLog.warn("startScanDelayed: worker has been destroyed");
                        // A worker destroyed after the scan started stops the scan without a
                        // finished broadcast.
                        stopScanLeDevice(context);
                        isScanning = false;
                    }
                }
                else{
                    // A failed start only sends finished with the error; no stop is attempted, so
                    // no BLESCAN_STOPPED info is sent.
                    sendFinished(context, error);
                }
            }
        }

        return new StartScanDelayed(context);
    }

    private void sendResults(final Context context, final ArrayList<DiscoveryData> deviceList){
        BlkiLog.debug("sendResults: count=" + deviceList.size());

        // Action and extra names are prefixed with the application id, so broadcasts are tied to
        // the host application.
        final Intent intent = new Intent(Util.getApplicationId(context) + ".com.welnovan.configsdk.discovery.ACTION_DISCOVERYRESULT");
        intent.putExtra(".com.welnovan.configsdk.discovery.EXTRA_DATA", deviceList);
        context.sendBroadcast(intent);
    }

    private void sendInfo(final Context context, final WelnovanDiscoveryInfo welnovanDiscoveryInfo){
        BlkiLog.debug("sendInfo: info=" + welnovanDiscoveryInfo);

        final Intent intent = new Intent(Util.getApplicationId(context) + ".com.welnovan.configsdk.discovery.ACTION_INFO");
        intent.putExtra(".com.welnovan.configsdk.discovery.EXTRA_DATA", welnovanDiscoveryInfo.toString());
        context.sendBroadcast(intent);
    }

    /**
     * The job callback is invoked before the finished broadcast is sent.
     */
    private void sendFinished(final Context context, final WelnovanDiscoveryError welnovanDiscoveryError){
        BlkiLog.debug("sendFinished: error=" + welnovanDiscoveryError);

        if(onJobFinishedInterface != null)
            onJobFinishedInterface.onJobFinished();

        final Intent intent = new Intent(Util.getApplicationId(context) + ".com.welnovan.configsdk.discovery.ACTION_FINISHED");
        intent.putExtra(".com.welnovan.configsdk.discovery.EXTRA_DATA", welnovanDiscoveryError.toString());
        context.sendBroadcast(intent);
    }
}
