/*
 * Runs device discovery for the SDK, held in one process-wide instance: it starts and stops
 * scanning, turns on the discovery triggers that the current device state needs, and passes
 * results, info and errors to the registered listeners. A scan job runs either through the
 * platform JobScheduler or through a bound DeviceDiscoveryService, depending on the SDK version
 * threshold in the settings. When a job finishes, the worker broadcasts back to an in-app
 * receiver, and the receiver schedules the next job; the delay for that job comes from the
 * profile's scan type for the current state. Device state changes from DeviceStateObserver swap
 * the triggers and turn scanning off or on. The discovery flag and the trigger listener are
 * static, so they are shared by every path that reaches this class.
 */
package com.welnovan.sdk.discovery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Pair;

import com.welnovan.sdk.internal.Arg;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class DeviceDiscoveryManager {

    /**
     * Starts with a dot so that prefixing the application id gives a per-app action name, in the
     * form "<appId>.com.welnovan…ACTION_FINISHED".
     */
    private static final String SDK_PREFIX = ".com.welnovan.configsdk.discovery.";

    static final String EXTRA_DATA = SDK_PREFIX+"EXTRA_DATA";

    static final String ACTION_FINISHED = SDK_PREFIX+"ACTION_FINISHED";
    static final String ACTION_INFO =  SDK_PREFIX+"ACTION_INFO";
    static final String ACTION_DISCOVERYRESULT =  SDK_PREFIX+"ACTION_DISCOVERYRESULT";

    /**
     * Created only by init; getInstance returns null until init has run once.
     */
    private static DeviceDiscoveryManager mInstance;

    private DeviceStateObserver mDeviceStateObserver;

    private DiscoveryProfile mDiscoveryProfile;

    /**
     * List of all discovery listeners and their count of subscription
     */
    private Map<WelnovanClient.OnDiscoveryListener,Integer> mDeviceDiscoveryListenerMap;

    private Context context;

    private DiscoverySettings mDiscoverySettings;

    private BroadcastReceiverJobManager mBroadcastReceiver;

    /**
     * Set only while bound to the service (from onServiceConnected) and cleared on disconnect or
     * stop; in service mode it decides whether discovery counts as initialized.
     */
    private DeviceDiscoveryService mDeviceDiscoveryService = null;

    /**
     * Static, so triggers can reach it through getDiscoveryTriggerListener without a reference to
     * the manager; it is null before initListener and after terminateListener.
     */
    private static DiscoveryTrigger.DiscoveryTriggerListener mDiscoveryTriggerListener;

    /**
     * Static guard that makes startDiscovery and stopDiscovery no-ops when called twice in a row;
     * it is set before setup and cleared only at the end of stopDiscovery.
     */
    private static boolean mDiscoveryEnabled;

    /**
     * Int constants checked only at source level; startNextScanJob(0) elsewhere means NEWSTART.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface JOBSTARTMODE {
        int NEWSTART = 0;
        int TRIGGER = 1;
        int CONTINUE = 2;
        int ERROR = 3;
    }

    private JobScheduler jobScheduler;

    /**
     * One fixed id, so scheduling a new job replaces any pending discovery job and cancel needs no
     * stored handle.
     */
    private static final int DISCOVERY_JOB_ID = 1;

    /**
     * whether the JobScheduler is used instead of the DeviceDiscoveryService
     */
    private boolean mJobServiceMode;

    public static int ACTIVE_SERVICEID = 0;

    /**
     * A context passed on later calls is ignored; the first caller's context is kept for the whole
     * process.
     */
    static DeviceDiscoveryManager init(final Context context){
        if(mInstance == null){
            mInstance = new DeviceDiscoveryManager(context);
        }
        return mInstance;
    }

    static DeviceDiscoveryManager getInstance(){
        return mInstance;
    }

    DiscoverySettings getDiscoverySettings() {
        return mDiscoverySettings;
    }

    private DeviceDiscoveryManager(final Context context){
        this.context = context;
        this.mDeviceDiscoveryListenerMap = new HashMap<>();
        mDiscoverySettings = new DiscoverySettings();
    }

    /**
     * Adding the same listener twice does not deliver callbacks twice; it only raises its count,
     * e.g. from 1 to 2.
     */
    void addDeviceDiscoveryListener(final WelnovanClient.OnDiscoveryListener deviceDiscoveryListener) {
        // Get the Listener count
        Integer listenerCount = mDeviceDiscoveryListenerMap.get(deviceDiscoveryListener);
        if(listenerCount == null) listenerCount = 0;

        // Increase the Listener count
        mDeviceDiscoveryListenerMap.put(deviceDiscoveryListener,listenerCount +1);
    }

    /**
     * A listener with count 2 drops to 1 and stays subscribed; at count 1 it is removed; an
     * unknown listener only logs a warning.
     */
    void removeDeviceDiscoveryListener(final WelnovanClient.OnDiscoveryListener deviceDiscoveryListener) {
        // Get the Listener count
        Integer listenerCount = mDeviceDiscoveryListenerMap.get(deviceDiscoveryListener);
        if(listenerCount == null) listenerCount = 0;

        // Decrease the Listener count or remove the listener if it reaches 0
        if(listenerCount < 1) {
            BlkiLog.warn("removeDeviceDiscoveryListener: not found");
            return;
        }
        if(listenerCount == 1) {
            mDeviceDiscoveryListenerMap.remove(deviceDiscoveryListener);
        } else {
            mDeviceDiscoveryListenerMap.put(deviceDiscoveryListener, listenerCount - 1);
        }
    }

    private void sendInfo(WelnovanDiscoveryInfo info){
        // Iterates the keys, so each listener gets one call whatever its subscription count; the
        // same holds for sendError and sendResult.
        for(WelnovanClient.OnDiscoveryListener listener : mDeviceDiscoveryListenerMap.keySet()){
            listener.onInfo(info);
        }
    }

    private void sendError(WelnovanDiscoveryError error){
        for(WelnovanClient.OnDiscoveryListener listener : mDeviceDiscoveryListenerMap.keySet()){
            listener.onError(error);
        }
    }

    private void sendResult(ArrayList<DiscoveryData> devices){
        for(WelnovanClient.OnDiscoveryListener listener : mDeviceDiscoveryListenerMap.keySet()){
            listener.onDiscoveryResult(devices);
        }
    }

    static DiscoveryTrigger.DiscoveryTriggerListener getDiscoveryTriggerListener() {
        return mDiscoveryTriggerListener;
    }

    /**
     * Initialize triggers
     * @param initTriggers the triggers that need to be initialized
     */
    private void initTriggers(final Collection<DiscoveryTrigger> initTriggers) {
        BlkiLog.debug("=== Init needed Triggers");
        if(initTriggers.size() == 0){
            BlkiLog.debug("No Triggers to init");
        }
        // mDiscoveryProfile must already be set, because each trigger is initialized with the
        // profile type.
        for(DiscoveryTrigger discoveryTrigger : initTriggers) {
            discoveryTrigger.initialize(context, mDiscoveryProfile.getProfileType());
            BlkiLog.debug("Initialized Trigger " + discoveryTrigger.getName());
        }
    }

    /**
     * terminate triggers
     * @param terminateTriggers the triggers that need to be terminated
     */
    private void terminateTriggers(final Collection<DiscoveryTrigger> terminateTriggers) {
        BlkiLog.debug("=== Terminate not needed Triggers");
        if(terminateTriggers.size() == 0){
            BlkiLog.debug("No Triggers to terminate");
        }
        for(DiscoveryTrigger discoveryTrigger : terminateTriggers) {
            discoveryTrigger.terminate(context);
            BlkiLog.debug("Terminated Trigger " + discoveryTrigger.getName());
        }
    }

    /**
     * determine which triggers need termination and which must be initialized
     * @param oldDeviceState the old state of the Phone
     * @param newDeviceState the new state of the Phone
     * @return <Collection<DiscoveryTrigger>,Collection<DiscoveryTrigger>> <terminateTriggers, initTriggers>
     */
    private Pair<Collection<DiscoveryTrigger>,Collection<DiscoveryTrigger>> determineTriggerChange(final int oldDeviceState,final int newDeviceState) {
        return determineTriggerChange(mDiscoveryProfile.getTriggers(oldDeviceState),mDiscoveryProfile.getTriggers(newDeviceState));
    }

    /**
     * Works as a set difference in both directions, e.g. old [A,B] and new [B,C] give terminate
     * [A] and init [C], so B, which is needed in both states, is left running.
     */
    private Pair<Collection<DiscoveryTrigger>,Collection<DiscoveryTrigger>> determineTriggerChange(final ArrayList<DiscoveryTrigger> oldArrayList,final ArrayList<DiscoveryTrigger> newArrayList) {
        // Copies are taken first because the old list is reduced in place below; without
        // orgOldArrayList the init set would be [B,C] minus [A], and B would be initialized again.
        Collection<DiscoveryTrigger> orgOldArrayList = new ArrayList<>(oldArrayList);
        Collection<DiscoveryTrigger> orgNewArrayList = new ArrayList<>(newArrayList);

        BlkiLog.debug("Active Triggers: "+ oldArrayList);
        // This is the passed-in old list itself, so the caller's list is changed by removeAll.
        Collection<DiscoveryTrigger> terminateTriggers = oldArrayList;
        terminateTriggers.removeAll(newArrayList);

        // identify new Triggers
        Collection<DiscoveryTrigger> initTriggers = orgNewArrayList;
        initTriggers.removeAll(orgOldArrayList);

        return new Pair<>(terminateTriggers, initTriggers);
    }

    /**
     * Determine whether scanning is switched on or off between the two device states
     * @param oldDeviceState the old state of the Phone
     * @param newDeviceState the new state of the Phone
     * @return -1 for off, +1 for scanning state, 0 if unchanged
     */
    private int determineScanTypeChange(final int oldDeviceState,final int newDeviceState){
        int oldScanType = mDiscoveryProfile.getScanTypeOfState(oldDeviceState);
        int newScanType = mDiscoveryProfile.getScanTypeOfState(newDeviceState);

        if(oldScanType == DiscoveryProfile.OFF && newScanType != DiscoveryProfile.OFF) {
            BlkiLog.debug("determineScanTypeChange: off => scanning");
            return 1;
        }
        if(oldScanType != DiscoveryProfile.OFF && newScanType == DiscoveryProfile.OFF) {
            BlkiLog.debug("determineScanTypeChange: scanning => off");
            return -1;
        }
        BlkiLog.debug("determineScanTypeChange: unchanged");
        return 0;
    }

    /**
     *
     * @param startMode as defined in JOBSTARTMODE
     * @return the delay and a boolean scanMode for continuous scan (true) and
     * short time scan (false)
     */
    private Pair<Integer,Boolean> getCurrentJobSettings(@JOBSTARTMODE int startMode) {
        // A negative delay tells startNextScanJob not to schedule: -2 when there is no profile, -1
        // when the current state is OFF.
        boolean scanMode = false;
        int scanDelay = 0;
        if(mDiscoveryProfile == null) {
            scanDelay = -2;
        } else {
            int curScanType = mDiscoveryProfile.getScanTypeOfCurrentState();
            // A trigger may start a scan even in an OFF state; every other mode stops there.
            if (curScanType == DiscoveryProfile.OFF && startMode != JOBSTARTMODE.TRIGGER) {
                scanDelay = -1;
            } else if (startMode == JOBSTARTMODE.ERROR) {
                scanDelay = mDiscoverySettings.getScanDuration();
            } else if (startMode == JOBSTARTMODE.CONTINUE && curScanType == DiscoveryProfile.ALTERNATE) {
                scanDelay = mDiscoverySettings.getScanWaitDuration();
            }
            // For example CONTINUOUS with CONTINUE gives (0, true), and ALTERNATE with CONTINUE
            // gives (wait duration, false).
            if (curScanType == DiscoveryProfile.CONTINUOUS) scanMode = true;
        }
        return new Pair<>(scanDelay,scanMode);
    }

    private boolean isDiscoveryInitialized() {
        // In job mode the scheduler is always available; in service mode discovery is ready only
        // once the binding has delivered the service.
        return mJobServiceMode || mDeviceDiscoveryService != null;
    }

    private void startDiscoveryService() {
        try {
            BlkiLog.debug("startDiscoveryService");
            Intent newIntent = new Intent(context, DeviceDiscoveryService.class);
            // The service is both started and bound, and the first scan job begins only in
            // onServiceConnected, not here.
            context.startService(newIntent);
            context.bindService(newIntent, mConnection, Context.BIND_IMPORTANT); // Binding to the Service
        } catch (Exception e) {
            BlkiLog.error("WelnovanClient.startDiscoveryService.error: "+e.getMessage());
            sendError(WelnovanDiscoveryError.INIT_FAILED);
        }
    }

    private void stopDiscoveryService(){
        try {
            BlkiLog.debug("stopDiscoveryService");
            Intent newIntent = new Intent(context, DeviceDiscoveryService.class);
            // Unbinds before stopping; an unbind on a connection that is not bound throws, and
            // that lands in the catch as TERMINATION_FAILED.
            context.unbindService(mConnection);
            context.stopService(newIntent);
            mDeviceDiscoveryService = null;
        } catch (Exception e) {
            BlkiLog.error("WelnovanClient.stopDiscoveryService.error: "+e.getMessage());
            sendError(WelnovanDiscoveryError.TERMINATION_FAILED);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            BlkiLog.debug("onServiceConnected DeviceDiscoveryService");
            // The cast depends on the service returning its own ServiceBinder from onBind.
            mDeviceDiscoveryService = ((DeviceDiscoveryService.ServiceBinder) service).getService();
            // The worker must be created before the first job; startScanJob on the service does
            // nothing while it has no worker.
            mDeviceDiscoveryService.initialize(mDiscoverySettings);
            // Starts the first job as NEWSTART, which also registers the result receiver.
            startNextScanJob(0);
        }

        public void onServiceDisconnected(ComponentName className) {
            BlkiLog.debug("onServiceDisconnected DeviceDiscoveryService");
            // With the field null, startNextScanJob returns early in service mode until a new
            // binding arrives.
            mDeviceDiscoveryService = null;
        }
    };

    private void initListener() {
        // Get the Device Discovery Profile
        mDiscoveryProfile = DiscoveryProfile.get(mDiscoverySettings.getProfile());

        // Start the device state observer
        mDeviceStateObserver = DeviceStateObserver.init(context,onDeviceStateListener);

        // init Discovery Trigger Listener
        mDiscoveryTriggerListener = () -> {
            // on Trigger start a new scan job
            BlkiLog.info("Trigger.onStart");
            startNextScanJob(JOBSTARTMODE.TRIGGER);
        };
        // Compares the triggers saved from an earlier run with those the current state needs, so
        // stale ones are stopped and only the missing ones are started.
        Pair<Collection<DiscoveryTrigger>,Collection<DiscoveryTrigger>> triggerChange
                = determineTriggerChange(mDiscoveryProfile.getSavedTriggers(context), mDiscoveryProfile.getTriggers(mDeviceStateObserver.getState()));

        // Initialize & terminate triggers
        terminateTriggers(triggerChange.first);
        initTriggers(triggerChange.second);
    }

    private void terminateListener(){
        // Terminate Discovery Triggers
        if(mDiscoveryProfile != null) {
            // Terminates every trigger of the profile, not only those for the current state.
            terminateTriggers(mDiscoveryProfile.getTriggers());
            mDiscoveryProfile = null;
        }

        mDiscoveryTriggerListener = null;
        // Stop the device state observer
        if (mDeviceStateObserver != null) {
            mDeviceStateObserver.terminate(context);
            mDeviceStateObserver = null;
        }
    }

    void startDiscovery() {
        BlkiLog.debug("startDiscovery");
        if (mDiscoveryEnabled) {
            BlkiLog.debug("startDiscovery: discovery still running!");
            return;
        }

        mDiscoveryEnabled = true;

        // save the discovery settings to the preferences
        Util.setSavedStateString(context, "com.welnovan.sdk.discovery.Util.PrefKeyDiscoverySettings", mDiscoverySettings.toDataString());

        // enable/disable the receiver (on device reboot)
        toggleRebootSetting(mDiscoverySettings.isPersisted());

        initListener();

        // Start ScanService & Start Discovery
        mJobServiceMode = Build.VERSION.SDK_INT >= mDiscoverySettings.getJobServiceSdkVersion();
        if (isDiscoveryInitialized()) {
            startNextScanJob(0);
        } else {
            startDiscoveryService();
        }
    }

    private void startNextScanJob(@JOBSTARTMODE int startMode) {
        BlkiLog.debug("startNextScanJob: mode="+startMode);
        // Covers calls that arrive after stopDiscovery, and calls in service mode before the
        // binding is complete.
        if(!mDiscoveryEnabled || !isDiscoveryInitialized()) {
            BlkiLog.warn("startNextScanJob: not initialized");
            return;
        }
        Pair<Integer,Boolean> jobSettings = getCurrentJobSettings(startMode);
        BlkiLog.debug("startNextScanJob.delay: " + jobSettings.first + ", continuous=" + jobSettings.second);
        if (jobSettings.first < 0) {
            BlkiLog.debug("startNextScanJob: Discovery is off in current state");
            return;
        }
        // CONTINUE and ERROR come from the receiver itself, so it is already registered;
        // registerReceiver also skips creating a second receiver.
        if (startMode == JOBSTARTMODE.NEWSTART || startMode == JOBSTARTMODE.TRIGGER) {
            // we need to register the receiver for the final discovery result
            registerReceiver();
        }
        if (mJobServiceMode) {
            // A failed schedule rolls back the receiver registration and reports INIT_FAILED to
            // every listener.
            if (!startNewJob(jobSettings.first, jobSettings.second)) {
                BlkiLog.debug("startScanJob.error: startNewJob failed");
                unregisterReceiver();
                sendError(WelnovanDiscoveryError.INIT_FAILED);
            }
        } else {
            // In service mode the delay and scan mode go straight to the bound service's worker.
            mDeviceDiscoveryService.startScanJob(jobSettings.first, jobSettings.second);
        }
    }

    void stopDiscovery() {
        BlkiLog.debug("stopDiscovery");
        if (!mDiscoveryEnabled) {
            BlkiLog.debug("stopDiscovery: discovery not running!");
            return;
        }
        // Teardown runs in reverse of setup: reboot start off, triggers and observer stopped, job
        // cancelled and receiver unregistered, service stopped, and only then the flag cleared.
        toggleRebootSetting(false);
        terminateListener();
        cancelScanJob();
        if (!mJobServiceMode) {
            stopDiscoveryService();
        }
        mDiscoveryEnabled = false;
    }

    /**
     * This is for M or higher devices only.
     * @param periodic true=periodic job, false=oneshot
     */
    private void scheduleMonitoringPush(boolean periodic) {
        // Below API 23, and when monitoring is disabled, nothing is scheduled.
        if (Build.VERSION.SDK_INT < 23) {
            BlkiLog.debug("Android SDK version is smaller than required!");
            return;
        } else if (!mDiscoverySettings.isMonitoringEnabled()) {
            return;
        }
        // monitoringManager.start
        try {
            // Calls MonitoringManager by reflection, choosing the periodic or one-shot method from
            // the flag; any exception, including a failed lookup, is only logged.
            Mirror.callStatic("com.welnovan.sdk.monitoring.MonitoringManager", periodic?"schedulePeriodicJob":"scheduleOneShotJob",
                    Arg.from(context).as(Context.class));
        } catch (Exception e) {
            BlkiLog.error(e.getMessage());
        }
    }

    private void cancelScanJob() {
        BlkiLog.debug("cancelScanJob");
        if(mJobServiceMode){
            if(jobScheduler!=null) {
                // jobScheduler is null if no job was ever scheduled, and then there is nothing to
                // cancel.
                jobScheduler.cancel(DISCOVERY_JOB_ID);
            }
        } else {
            if (mDeviceDiscoveryService != null) {
                mDeviceDiscoveryService.stopScanJob();
            }
        }
        // Unregistering here means no further FINISHED broadcast can start a new job after a
        // cancel.
        unregisterReceiver();
    }

    boolean isDiscoveryEnabled() {
        return mDiscoveryEnabled;
    }

    /**
     * Initialize and start a new scan job, according to the versions JobScheduler
     *
     * @param delay the pause before discovery starts
     * @param continuous whether the discovery has continuous scanMode
     * @return true if starting the job was ok, otherwise false
     */
    private boolean startNewJob(int delay, boolean continuous){
        BlkiLog.debug("startNewJob: delay="+delay + ", continuous="+continuous);
        ComponentName serviceName = new ComponentName(context,
                DeviceDiscoveryJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(DISCOVERY_JOB_ID, serviceName);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_DISCOVERY_SETTINGS", mDiscoverySettings.toDataString());
        extras.putInt("com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_DELAY", delay);
        extras.putBoolean("com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_CONTINUOUS", continuous);
        builder.setExtras(extras);
        builder.setMinimumLatency(0);
        // Zero minimum latency with a 5000 ms override deadline makes the job run within about
        // five seconds whatever the device constraints.
        builder.setOverrideDeadline(5000);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // setRequiresBatteryNotLow exists only from API 26, so older versions skip it.
        if(Build.VERSION.SDK_INT >= 26) builder.setRequiresBatteryNotLow(false);

        jobScheduler = context.getSystemService(JobScheduler.class);

        // Returns false when no JobScheduler is available or when schedule reports anything other
        // than RESULT_SUCCESS.
        return jobScheduler != null && jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
    }

    private final DeviceStateObserver.OnDeviceStateListener onDeviceStateListener
            =  new DeviceStateObserver.OnDeviceStateListener() {
        @Override
        public void onInitialState(int initialDeviceState) {
            // Periodic monitoring is scheduled at startup only when the first known state is
            // FOREGROUND.
            if(initialDeviceState == DeviceStateObserver.STATE.FOREGROUND) {
                scheduleMonitoringPush(true);
            }
        }

        @Override
        public void onStateChanged(int oldDeviceState, int newDeviceState) {
            BlkiLog.debug("StateChanged: %s -> %s", DeviceStateObserver.stateToString(oldDeviceState), DeviceStateObserver.stateToString(newDeviceState));
            // 0. Get device state list
            Pair<Collection<DiscoveryTrigger>,Collection<DiscoveryTrigger>> triggerChange = determineTriggerChange(oldDeviceState, newDeviceState);
            int scanTypeChange = determineScanTypeChange(oldDeviceState, newDeviceState);

            // 1. stop not needed profiles
            terminateTriggers(triggerChange.first);

            //2. Check for device state change from/to scanning, then stop/start discovery job
            if(scanTypeChange < 0) {
                // 2. cancel actual scan job
                cancelScanJob();
                // 3. scheduleMonitoringPush for state off
                scheduleMonitoringPush(false);
            }

            // 3. start others...
            initTriggers(triggerChange.second);

            //4. post new scan job, set delay and scanMode
            if(scanTypeChange > 0) {
                // A NEWSTART here also registers the receiver again, which cancelScanJob removed
                // when scanning last went off.
                startNextScanJob(0);
                // 5. scheduleMonitoringPush for state scan/scan+monitor
                scheduleMonitoringPush(true);
            }
        }
    };

    private void registerReceiver(){
        BlkiLog.debug("registerReceiver");
        // All three actions carry the application id as a prefix; onReceive strips it again before
        // matching.
        String appId = Util.getApplicationId(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(appId + ACTION_FINISHED);
        intentFilter.addAction(appId + ACTION_DISCOVERYRESULT);
        intentFilter.addAction(appId + ACTION_INFO);
        // The filter is built on every call but used only when no receiver exists, so a second
        // call registers nothing.
        if(mBroadcastReceiver == null) {
            BlkiLog.debug("registerReceiver => create new");
            mBroadcastReceiver = new BroadcastReceiverJobManager(appId);
            // Only broadcasts from inside the app reach the receiver: on API 33 and higher it is
            // registered as not exported, below that it requires the app's signature permission
            // that the manifest declares.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mBroadcastReceiver, intentFilter, appId + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    private void unregisterReceiver(){
        BlkiLog.debug("unregisterReceiver");
        if(mBroadcastReceiver != null) {
            // Setting the field to null afterwards lets the next registerReceiver create and
            // register a fresh receiver.
            context.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * toggles the reboot settings on the device (scanner should scan after device reboot)
     * @param enable  if scanner should scan after device reboot
     */
    private void toggleRebootSetting(boolean enable) {
        BlkiLog.debug("toggleRebootSetting: enable="+enable);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running app alive while the boot receiver's state changes.
        pm.setComponentEnabledSetting(receiver,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * This is for M or higher devices only.
     * Passes the discovered devices to the MonitoringManager to save the discovery statistics.
     *
     */
    private void saveWelnovanStats(ArrayList<DiscoveryData> devices) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        } else if (!mDiscoverySettings.isMonitoringEnabled()) {
            BlkiLog.info("Monitoring is disabled.");
            return;
        }
        // monitoringManager.start
        try {
            // Passes the application context and the device list as they arrived from the
            // broadcast; a lookup or call failure is only logged.
            final Object[] argValues = {context.getApplicationContext(), devices};
            final Class[] argClasses = {Context.class, ArrayList.class};
            Util.invokeMethod(Class.forName("com.welnovan.sdk.monitoring.MonitoringManager"), "saveWelnovanStats", argValues, argClasses);
        } catch (Exception e) {
            BlkiLog.error(e.getMessage());
        }
    }

    private class BroadcastReceiverJobManager extends BroadcastReceiver {
        private String mAppId;
        BroadcastReceiverJobManager(String appId){
            mAppId = appId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            BlkiLog.debug("onReceive: "+action);

            // Actions without this app's prefix are rejected, so the substring below can safely
            // drop exactly the length of mAppId.
            if(action == null || !action.startsWith(mAppId)) {
                BlkiLog.error("onReceive: action not valid");
                return;
            }

            // Matching uses the part after the app id, which equals one of the three static action
            // constants.
            switch (action.substring(mAppId.length())) {
                case ACTION_FINISHED:
                    // The extra must hold the exact name of a WelnovanDiscoveryError constant. NONE
                    // continues normally; any other error is reported and the next job is retried
                    // after the scan duration.
                    WelnovanDiscoveryError error = WelnovanDiscoveryError.valueOf(intent.getStringExtra(EXTRA_DATA));
                    if(error != WelnovanDiscoveryError.NONE) {
                        BlkiLog.debug("onReceive: "+intent.getAction()+", ERROR="+error.toString());
                        sendError(error);
                        startNextScanJob(JOBSTARTMODE.ERROR);
                        break;
                    }
                    startNextScanJob(JOBSTARTMODE.CONTINUE);
                    break;
                case ACTION_INFO:
                    // Enum valueOf throws for a null or unknown name, and nothing here catches it,
                    // so the sender must put the exact constant name in the extra.
                    WelnovanDiscoveryInfo info = WelnovanDiscoveryInfo.valueOf(intent.getStringExtra(EXTRA_DATA));
                    BlkiLog.debug("onReceive: "+intent.getAction()+", INFO="+info.toString());
                    DeviceDiscoveryManager.this.sendInfo(info);
                    break;
                case ACTION_DISCOVERYRESULT:
                    // The list is null when the extra is missing and is passed on unchanged to the
                    // listeners and to the statistics call.
                    ArrayList<DiscoveryData> results = intent.getParcelableArrayListExtra(EXTRA_DATA);
                    DeviceDiscoveryManager.this.sendResult(results);
                    saveWelnovanStats(results);
                    break;
            }

        }
    }
}
