package com.welnovan.sdk.discovery;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.welnovan.sdk.logging.BlkiLog;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.SecureRandom;

/**
 * Device Discovery Job Service starting a device discovery via {@link DeviceDiscoveryWorker} as JobService.
 */
public class DeviceDiscoveryJobService extends JobService
{
    public static final String EXTRA_DISCOVERY_SETTINGS = "com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_DISCOVERY_SETTINGS";
    /**
     * Besides being a key, this one is also written back into the running job's extras by
     * onJobFinished() and read in onStopJob().
     */
    public static final String EXTRA_JOBFINISHED = "com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_JOBFINISHED";
    public static final String EXTRA_DELAY = "com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_DELAY";
    public static final String EXTRA_CONTINUOUS = "com.welnovan.sdk.discovery.DeviceDiscoveryJobService.EXTRA_CONTINUOUS";


    private DeviceDiscoveryWorker worker;

    Gson gson = new Gson();
    private JobParameters mJobParameters;
    /**
     * A random ID per instance. It is compared with the static
     * DeviceDiscoveryManager.ACTIVE_SERVICEID to tell which service instance is currently active.
     */
    private final int mServiceId = new SecureRandom().nextInt();

    public DeviceDiscoveryJobService() 
    {
        BlkiLog.debug("DeviceDiscoveryJobService ID=" +mServiceId);
    }
    
    @Override
    public boolean onStartJob(JobParameters jobParameters) 
    {
        BlkiLog.info("onStartJob ID=" + mServiceId);
        // the discovery settings are restored from the job extras, which can only hold primitive data types
        DeviceDiscoveryManager.ACTIVE_SERVICEID = mServiceId;
        mJobParameters = jobParameters;
        
        PersistableBundle extras = jobParameters.getExtras();
        //noinspection ConstantConditions
        DiscoverySettings discoverySettings = DiscoverySettings.fromDataString(extras.getString(EXTRA_DISCOVERY_SETTINGS));
        // Defaults to 0 when the extra is absent.
        int delay = extras.getInt(EXTRA_DELAY);
        boolean continuous = extras.getBoolean(EXTRA_CONTINUOUS, false);

        // start discovery process here.
        this.worker = new DeviceDiscoveryWorker(discoverySettings);
        worker.startScanJob(getApplicationContext(), delay, continuous, new JobFinishedListener(this));

        // the discovery is performed asynchronously by the worker.
        // return true here to indicate so.
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters jobParameters) 
    {
        BlkiLog.info("onStopJob ID=" + mServiceId);

        // No worker means onStartJob() never ran on this instance, so there is nothing to stop.
        if (worker == null)
        {
            BlkiLog.error("onStopJob: worker is null");
            return false;
        }

        boolean jobFinished = mJobParameters.getExtras().getBoolean(EXTRA_JOBFINISHED, false);
        BlkiLog.debug("onStopJob: finished=" +jobFinished);
        // only try to cancel job when NOT finished
        if (!jobFinished)
        {
            // Stopping is skipped once the worker has reported completion, so a finished scan is
            // not cancelled twice.
            worker.stopScanJob(getApplicationContext());
        }

        // the job is never rescheduled
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        BlkiLog.debug("onDestroy ID=" + mServiceId);
        // Only the active instance tears down its worker and resets the shared ID to 0, so an
        // older instance ending does not take the ID from a newer one.
        if (mServiceId == DeviceDiscoveryManager.ACTIVE_SERVICEID)
        {
            if (worker != null)
            {
                worker.onDestroy();
            }
            DeviceDiscoveryManager.ACTIVE_SERVICEID = 0; // reset shared field for current active service id
        }
        else
        {
            BlkiLog.error("onDestroy: ACTIVE_SERVICEID=" + DeviceDiscoveryManager.ACTIVE_SERVICEID);
        }
    }


    /**
     * Static class with a weak reference, so the worker's callback does not keep a destroyed
     * service alive.
     */
    private static class JobFinishedListener implements DeviceDiscoveryWorker.OnJobFinishedInterface
    {
        private final WeakReference<DeviceDiscoveryJobService> serviceRef;

        JobFinishedListener(DeviceDiscoveryJobService serviceReference)
        {
            this.serviceRef = new WeakReference<>(serviceReference);
        }

        @Override
        public void onJobFinished()
        {
            DeviceDiscoveryJobService service = serviceRef.get();
            if (service == null)
            {
                // just a warning here
                BlkiLog.warn("onJobFinished: service already destroyed, ActiveServiceId=%d", DeviceDiscoveryManager.ACTIVE_SERVICEID);
            }
            else
            {
                BlkiLog.debug("onJobFinished: ID=" + service.mServiceId);
                // need to make sure that we call jobfinished only on the active service instance.
                if (service.mServiceId == DeviceDiscoveryManager.ACTIVE_SERVICEID)
                {
                    // mark the job as finished in the job parameter extras, checked in onStopJob()
                    service.mJobParameters.getExtras().putBoolean(EXTRA_JOBFINISHED, true);

                    // finish without rescheduling
                    service.jobFinished(service.mJobParameters, false);
                }
                else
                {
                    BlkiLog.error("onJobFinished: finished service is not active service, ActiveServiceId=%d, FinishedServiceId=%d", DeviceDiscoveryManager.ACTIVE_SERVICEID, service.mServiceId);
                }
            }
        }
    }


    /**
     * Finds only methods declared on the object's runtime class, not inherited ones. A non-null
     * param selects the one-argument method taking clazz, while null selects the no-argument
     * method. Reflection and invocation exceptions propagate to the caller.
     */
    public static Object invokeMethod(Object object, String method, Object param, Class<?> clazz)
            throws Exception
    {
        if (param != null)
        {
            Method m  = object.getClass().getDeclaredMethod(method, clazz);
            m.setAccessible(true);
            return m.invoke(object, param);
        }
        else
        {
            Method m  = object.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(object);
        }
    }
}
