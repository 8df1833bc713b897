/*
 * Runs one discovery round each time the JobScheduler starts a job scheduled by
 * DeviceDiscoveryJobManager. A triggered start rebuilds the DiscoverySettings from the JSON extra
 * and hands them, with the newStart flag and next scan time, to a new DeviceDiscoveryWorker. When
 * the system stops the job, the stop reason is read by reflection and the worker is told whether
 * it was non-zero.
 */
package com.welnovan.sdk.info;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.google.gson.Gson;

import java.lang.reflect.Method;

@TargetApi(23)
@Deprecated
public class DeviceDiscoveryJobService  extends JobService {

    private SdkLogger sdkLogger = new SdkLogger(DeviceDiscoveryJobService.class.getSimpleName());
    Gson gson = new Gson();
    /**
     * Created afresh on every triggered start; onStopJob stops only the most recent one.
     */
    private DeviceDiscoveryWorker worker;
    public final static String EXTRA_DISCOVERY_SETTINGS = "com.welnovan.sdk.info.DeviceDiscoveryJobService.EXTRA_DISCOVERY_SETTINGS";
    public final static String EXTRA_NEXTSCANTIME = "com.welnovan.sdk.info.DeviceDiscoveryJobService.EXTRA_NEXTSCANTIME";
    public final static String EXTRA_NEWSTART = "com.welnovan.sdk.info.DeviceDiscoveryJobService.EXTRA_NEWSTART";
    public final static String EXTRA_TRIGGERED = "com.welnovan.sdk.info.DeviceDiscoveryJobService.EXTRA_TRIGGERED";


    public DeviceDiscoveryJobService() {
        sdkLogger.debug("DeviceDiscoveryJobService");
    }


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        sdkLogger.debug("onStartJob");

        PersistableBundle mExtras = jobParameters.getExtras();
        // DeviceDiscoveryJobManager.startNewJob always sets this flag to true; a job without it
        // starts no worker.
        boolean triggered= mExtras.getBoolean(EXTRA_TRIGGERED,false);
        sdkLogger.debug("onStartJob.triggered=" +triggered);
        if (triggered){
            //start scanning
            DiscoverySettings discoverySettings = gson.fromJson(mExtras.getString(EXTRA_DISCOVERY_SETTINGS), DiscoverySettings.class);
            long nextScanTime = mExtras.getLong(EXTRA_NEXTSCANTIME);
            // A missing next scan time reads as 0 and a missing newStart as true.
            boolean newStart = mExtras.getBoolean(EXTRA_NEWSTART,true);
            worker = new DeviceDiscoveryWorker(this, discoverySettings );
            worker.startDiscovery(newStart, nextScanTime);
        }

        // Returning true, when a worker was started, keeps the job running after this method
        // returns, until it is finished or stopped by the system; otherwise the job ends at once.
        return triggered;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        sdkLogger.debug("onStopJob");

        // Stays 0 when the stop reason cannot be read, which the worker then receives as false.
        int jobFinishedCode =0;
        try {
            // Any failure to find or call getStopReason is only logged; the returned value is
            // unboxed to int.
            jobFinishedCode = (int)DeviceDiscoveryJobService.invokeMethod(jobParameters,"getStopReason", null, null);
            sdkLogger.debug("onStopJob: reason="+jobFinishedCode);
        }
        catch (Exception e) {
            sdkLogger.error("onStopJob: invoke getStopReason error: "+ e.getMessage());
        }

        if (worker != null) {
            worker.stopDiscovery(jobFinishedCode != 0);
        }

        // Returning false asks the system not to reschedule this job; later rounds come from the
        // manager scheduling a new job after a restart broadcast.
        return false;
    }


    /**
     * Invokes a declared method of the given object by reflection.
     */
    public static Object invokeMethod(Object jobParameters, String methodName, Object arg, Class<?> argType) throws Exception {
        // With a non-null arg the lookup uses argType, which must match the declared parameter
        // type exactly; with a null arg a method without parameters is looked up and argType is
        // ignored.
        if(arg!=null) {
            Method method = jobParameters.getClass().getDeclaredMethod(methodName, argType);
            method.setAccessible(true);
            return method.invoke(jobParameters, arg);
        }
        // getDeclaredMethod searches the runtime class itself, not its superclasses; setAccessible
        // allows non-public methods to be called.
        Method method = jobParameters.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(jobParameters);
    }

}
