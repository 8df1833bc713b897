/*
 * Runs device discovery on one of two paths, chosen by comparing the platform level with
 * jobServiceSdkVersion. At or above it, each scan round is a persisted JobScheduler job with id 1
 * run by DeviceDiscoveryJobService. Below it, a started and bound DeviceDiscoveryService scans in
 * process. A receiver registered on each new start turns local broadcasts carrying the ACTION_
 * constants into OnDeviceDiscoveryListener callbacks, and a JOBFINISHED_FORRESTART broadcast
 * schedules the next round with newStart false. startDiscovery does nothing until initialization
 * completes, which on the service path happens only once the binding connects; terminateDiscovery
 * ends either path and drops the context, settings and listener.
 */
package com.welnovan.sdk.info;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;

@TargetApi(23)
class DeviceDiscoveryJobManager {
    private final SdkLogger sdkLogger = new SdkLogger(DeviceDiscoveryJobManager.class.getSimpleName());

    private Context context;
    private DiscoverySettings discoverySettings;
    /**
     * Key under which every broadcast here carries its payload: a long next scan time, a device
     * list, or the name of an InfoCode or ErrorCode constant.
     */
    public final static String EXTRA_DATA= "com.welnovan.sdk.info.DeviceDiscoveryJobManager.EXTRA_DATA";
    public final static String ACTION_ERROR = "com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_ERROR";
    public final static String ACTION_INFO= "com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_INFO";
    public final static String ACTION_STARTED = "com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_STARTED";
    public final static String ACTION_DISCOVERYRESULT= "com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_DISCOVERYRESULT";
    public final static String ACTION_JOBFINISHED_FORRESTART = "com.welnovan.sdk.info.DeviceDiscoveryJobManager.ACTION_JOBFINISHED_FORRESTART";
    private OnDeviceDiscoveryListener onDiscoveryListener;
    /**
     * Set only by startNewJob; cancelScan checks it for null, so stopping before any job was
     * scheduled skips the cancel.
     */
    private JobScheduler jobScheduler;
    Gson gson = new Gson();
    /**
     * True from an ACTION_STARTED broadcast until cancelScan or stopDiscovery clears it; read
     * through isBleScanning.
     */
    private boolean bleScanning;
    /**
     * Non-null exactly while the receiver is registered, which keeps registerReceiver and
     * unregisterReceiver from registering or removing it twice.
     */
    private BroadcastReceiverJobManager mBroadcastReceiver;
    /**
     * Platform level from which the job path is used; setJobServiceSdkVersion can change it, and
     * later calls then take the path the new value picks.
     */
    private int jobServiceSdkVersion;


    /**
     * On the job path nothing needs setting up, so onDiscoveryInitialized is posted to the main
     * looper and reaches the listener after the constructor returns; on the service path the
     * service is started and bound, and the callback comes from onServiceConnected instead.
     */
    DeviceDiscoveryJobManager(@NonNull Context context, @NonNull
                              DiscoverySettings discoverySettings, @NonNull final OnDeviceDiscoveryListener onDiscoveryListener, int jobServiceSdkVersion) {
        this.context = context;
        this.discoverySettings = discoverySettings;
        this.onDiscoveryListener = onDiscoveryListener;
        this.jobServiceSdkVersion = jobServiceSdkVersion;

        if (Build.VERSION.SDK_INT >= jobServiceSdkVersion) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    onDiscoveryListener.onDiscoveryInitialized();
                }
            });
        }
        else if(!isDiscoveryInitialized())
            startDiscoveryService();
    }

    public void setJobServiceSdkVersion(int jobServiceSdkVersion) {
        this.jobServiceSdkVersion = jobServiceSdkVersion;
    }


    /* package*/  boolean isDiscoveryInitialized(){
        // The job path is always ready; the service path is ready only between onServiceConnected
        // and a disconnect or stopDiscoveryService.
        if (Build.VERSION.SDK_INT >= jobServiceSdkVersion)
            return true ;
        else
            return (mDeviceDiscoveryService != null);
    }



    void terminateDiscovery() {
        if (Build.VERSION.SDK_INT < jobServiceSdkVersion && isDiscoveryInitialized()) {
            stopDiscoveryService();
        }
        else if (Build.VERSION.SDK_INT >= jobServiceSdkVersion) {
            cancelScan();
        }
        // The service path keeps its receiver otherwise, whose broadcasts would reach a null listener.
        unregisterReceiver();

        discoverySettings= null;
        onDiscoveryListener=null;
        context= null;
    }

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or stop; null means the
     * service path is not initialized.
     */
    private DeviceDiscoveryService mDeviceDiscoveryService=null;

    /**
     * The same connection object is passed to bindService and unbindService, so the unbind
     * releases this binding.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            sdkLogger.debug("onServiceConnected DeviceDiscoveryService");
            mDeviceDiscoveryService = ((DeviceDiscoveryService.ServiceBinder)service).getService();
            // Creates the service's worker from the settings;
            // DeviceDiscoveryService.startDiscovery does nothing while that worker is null.
            mDeviceDiscoveryService.initialize(discoverySettings);
            // The listener is null once terminateDiscovery has run, which can happen before the
            // binding completes.
            if (onDiscoveryListener!= null )
                onDiscoveryListener.onDiscoveryInitialized();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been lost.
            sdkLogger.debug("onServiceDisconnected DeviceDiscoveryService");
            mDeviceDiscoveryService = null;
        }
    };
    private void startDiscoveryService() {
        try {
            sdkLogger.debug("startDiscoveryService");
            Intent intent = new Intent(context, DeviceDiscoveryService.class);
            // Starting as well as binding keeps the service running until stopService, not only
            // while bound; BIND_IMPORTANT asks the system to treat the service as being as
            // important as the client.
            context.startService(intent);
            context.bindService(intent,   mConnection, Context.BIND_IMPORTANT);
        }
        catch (Exception e) {
            // Any failure from starting or binding is reported to the listener as
            // ERROR_DISCOVERYSERVICE_START_FAILED instead of being thrown.
            sdkLogger.error("WelnovanClient.startDiscoveryService.error: " + e.getMessage());
            if (onDiscoveryListener != null)
                onDiscoveryListener.onDiscoveryError(WelnovanClient.ErrorCode.ERROR_DISCOVERYSERVICE_START_FAILED);
        }
    }


    private void stopDiscoveryService() {
        try {
            sdkLogger.debug("stopDiscoveryService");
            Intent intent = new Intent(context, DeviceDiscoveryService.class);
            context.unbindService(mConnection) ;
            context.stopService(intent) ;
            // Cleared here because onServiceDisconnected is not called for an unbind the client
            // asks for.
            mDeviceDiscoveryService= null;
        }
        catch (Exception e) {
            sdkLogger.error("WelnovanClient.stopDiscoveryService.error: " + e.getMessage());
            if (onDiscoveryListener != null)
                onDiscoveryListener.onDiscoveryError(WelnovanClient.ErrorCode.ERROR_DISCOVERYSERVICE_STOP_FAILED);
        }

    }




    void startDiscovery(){
        sdkLogger.debug("startDiscovery");
        // A fresh start: newStart true registers the receiver, and nextScanTime is 0.
        startNextDiscovery(true, 0);
    }


    /**
     * Shared by a user start (newStart true, nextScanTime 0) and each restart broadcast (newStart
     * false, time taken from EXTRA_DATA); on a restart the receiver is already registered. When
     * not initialized it neither scans nor reports anything.
     */
    private void startNextDiscovery(boolean newStart, long nextScanTime) {
        sdkLogger.debug("startNextDiscovery: newStart="+newStart+", nextScanTime="+nextScanTime);

        if (isDiscoveryInitialized()) {
            if (newStart)
                registerReceiver();

            if (Build.VERSION.SDK_INT >= jobServiceSdkVersion) {
                if (!startNewJob(newStart, nextScanTime)) {
                    sdkLogger.debug("startDiscovery.error: startNewJob failed");
                    // A failed schedule drops the receiver before reporting the error, so nothing
                    // is left listening for rounds that will not run.
                    unregisterReceiver();
                    if (onDiscoveryListener != null)
                        onDiscoveryListener.onDiscoveryError(WelnovanClient.ErrorCode.ERROR_DISCOVERYSERVICE_START_FAILED);
                }
            }
            else
                mDeviceDiscoveryService.startDiscovery(newStart, nextScanTime);
        }

    }

    void stopDiscovery(){
        sdkLogger.debug("stopDiscovery");
        cancelScan();
        bleScanning = false;
        // On the service path the service's worker is stopped too; cancelScan alone only touches
        // job 1 and the receiver.
        if (Build.VERSION.SDK_INT < jobServiceSdkVersion && mDeviceDiscoveryService != null)
            mDeviceDiscoveryService.stopDiscovery();
    }


    /**
     * Used by stopDiscovery, terminateDiscovery and the receiver on Bluetooth errors; job id 1 is
     * the id startNewJob schedules, and unregistering means no restart broadcast can schedule
     * another round.
     */
    private void cancelScan() {
        bleScanning = false;
        if (Build.VERSION.SDK_INT >= jobServiceSdkVersion && jobScheduler != null)
            jobScheduler.cancel(1);
        unregisterReceiver();
    }


    boolean isBleScanning(){
        return bleScanning;
    }

    /**
     * Each round is a new one-shot job with the fixed id 1, so scheduling replaces any pending job
     * with that id; the extras carry all the job service needs, as it runs without this object.
     */
    private boolean startNewJob(boolean newStart, long nextScanTime) {
        sdkLogger.debug("startNewJob: nextScanTime="+nextScanTime);

        ComponentName mComponentName = new ComponentName(context, DeviceDiscoveryJobService.class);
        JobInfo.Builder mJobBuilder = new JobInfo.Builder(1,mComponentName);
        PersistableBundle persistableBundle = new PersistableBundle();
        // Settings travel as JSON because a PersistableBundle holds only simple types;
        // DeviceDiscoveryJobService parses them back with Gson.
        persistableBundle.putString(DeviceDiscoveryJobService.EXTRA_DISCOVERY_SETTINGS, gson.toJson(discoverySettings));
        persistableBundle.putLong(DeviceDiscoveryJobService.EXTRA_NEXTSCANTIME, nextScanTime);
        persistableBundle.putBoolean(DeviceDiscoveryJobService.EXTRA_NEWSTART, newStart);
        // DeviceDiscoveryJobService starts a worker only for jobs with this flag set.
        persistableBundle.putBoolean(DeviceDiscoveryJobService.EXTRA_TRIGGERED, true);

        mJobBuilder.setExtras(persistableBundle);
        mJobBuilder.setMinimumLatency(0);
        // With zero minimum latency and a 5000 ms override deadline, the job may run at once and
        // must run within about five seconds of scheduling.
        mJobBuilder.setOverrideDeadline(5000);
        mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        mJobBuilder.setRequiresDeviceIdle(false);
        mJobBuilder.setRequiresCharging(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mJobBuilder.setRequiresBatteryNotLow(false);
        }

        //set PERSIST Option
        mJobBuilder.setPersisted(true);

        //build JobInfo and schedule it
        jobScheduler = context.getSystemService(JobScheduler.class);
        // Fails when the scheduler service is unavailable or schedule returns anything but
        // RESULT_SUCCESS.
        return jobScheduler != null && jobScheduler.schedule(mJobBuilder.build()) == JobScheduler.RESULT_SUCCESS;
    }


    private void registerReceiver() {
        sdkLogger.debug("registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DeviceDiscoveryJobManager.ACTION_JOBFINISHED_FORRESTART);
        intentFilter.addAction(DeviceDiscoveryJobManager.ACTION_DISCOVERYRESULT);
        intentFilter.addAction(DeviceDiscoveryJobManager.ACTION_STARTED);
        intentFilter.addAction(DeviceDiscoveryJobManager.ACTION_INFO);
        intentFilter.addAction(DeviceDiscoveryJobManager.ACTION_ERROR);

        // At most one receiver is registered; a second new start keeps the existing registration.
        if (mBroadcastReceiver== null) {
            sdkLogger.debug("registerReceiver => create new");
            mBroadcastReceiver = new BroadcastReceiverJobManager();
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        sdkLogger.debug("unregisterReceiver");
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }


    /**
     * LocalBroadcastManager delivers sent broadcasts on the main looper, so these callbacks run on
     * the main thread.
     */
    private class BroadcastReceiverJobManager extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction()==null)
                return;


            sdkLogger.debug("onReceive: "+intent.getAction());

            switch (intent.getAction()) {
                case ACTION_JOBFINISHED_FORRESTART:
                    // The long in EXTRA_DATA, 0 when absent, becomes nextScanTime of the next job
                    // or service round.
                    startNextDiscovery(false, intent.getLongExtra(EXTRA_DATA, 0));
                    break;

                case ACTION_DISCOVERYRESULT:
                    ArrayList<WelnovanDevice> deviceList = intent.getParcelableArrayListExtra(EXTRA_DATA);
                    onDiscoveryListener.onDiscoveryResult(deviceList);
                    break;

                case ACTION_STARTED:
                    bleScanning = true;
                    onDiscoveryListener.onDiscoveryStarted();
                    break;

                case ACTION_INFO:
                    // The extra must hold the exact name of an InfoCode constant; valueOf throws
                    // for any other string.
                    WelnovanClient.InfoCode infoCode = WelnovanClient.InfoCode.valueOf(intent.getStringExtra(EXTRA_DATA));
                    sdkLogger.debug("onReceive: "+intent.getAction()+", info="+infoCode.toString());
                    onDiscoveryListener.onDiscoveryInfo(infoCode);
                    break;

                case ACTION_ERROR:
                    WelnovanClient.ErrorCode errorCode = WelnovanClient.ErrorCode.valueOf(intent.getStringExtra(EXTRA_DATA));
                    sdkLogger.debug("onReceive: "+intent.getAction()+", error="+errorCode.toString());
                    // For these two codes the job and receiver are dropped before the listener is
                    // told, so no further round is scheduled; any other error leaves discovery
                    // running.
                    if (errorCode.equals(WelnovanClient.ErrorCode.ERROR_DISCOVERY_BLUETOOTH_OFF) ||
                            errorCode.equals(WelnovanClient.ErrorCode.ERROR_DISCOVERY_STARTBLE_FAILED) ){
                        cancelScan();
                    }

                    onDiscoveryListener.onDiscoveryError(errorCode);
                    break;
            }
        }
    }
}
