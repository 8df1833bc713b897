/*
 * Builds and runs the JobScheduler job that uploads stored monitoring stats. createOneShotJob and
 * createPeriodicJob build JobInfo objects that MonitoringManager submits; onStartJob creates a
 * MonitoringManager and starts its push, which reports back through jobFinisher using the
 * parameters stored in onStartJob. onStopJob only raises the manager's cancel flag.
 */
package com.welnovan.sdk.monitoring;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.concurrent.TimeUnit;

public final class MonitoringJobService extends JobService {
    /**
     * Both job kinds share this ID, so scheduling one replaces a pending job of the other kind;
     * String.hashCode is fixed by the language, so the ID stays stable across runs for a persisted
     * job.
     */
    private static final int SERVICE_ID = MonitoringJobService.class.getName().hashCode();
    private static final long JOB_PERIODICALLY = TimeUnit.HOURS.toMillis(6);
    private static final long JOB_DELAY = TimeUnit.SECONDS.toMillis(20);
    private static final long JOB_DEADLINE = TimeUnit.MINUTES.toMillis(60);
    static final String EXTRA_JOB_TYPE = "type";

    private JobParameters mJobParameters;
    private MonitoringManager mMonitoringManager;

    static JobInfo createOneShotJob(Context context) {
        BlkiLog.debug("MonitoringJob {OneShot} created.");
        ComponentName component = new ComponentName(context, MonitoringJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(SERVICE_ID, component);
        builder.setPersisted(true);
        builder.setMinimumLatency(JOB_DELAY);
        // The job may run 20 seconds after scheduling once its constraints hold, and at the
        // 60-minute deadline it runs even if they still do not.
        builder.setOverrideDeadline(JOB_DEADLINE);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true);
        }

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(EXTRA_JOB_TYPE, "OneShot");
        builder.setExtras(bundle);

        return builder.build();
    }

    static JobInfo createPeriodicJob(Context context) {
        BlkiLog.debug("MonitoringJob {Periodically} created.");
        ComponentName component = new ComponentName(context, MonitoringJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(SERVICE_ID, component);
        builder.setPersisted(true);
        builder.setPeriodic(JOB_PERIODICALLY);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(EXTRA_JOB_TYPE, "Periodically");
        builder.setExtras(bundle);

        return builder.build();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        BlkiLog.debug("MonitoringJob successfully started!");
        mJobParameters = params;
        mMonitoringManager = new MonitoringManager(getApplicationContext());
        mMonitoringManager.pushToCloud(jobFinisher);
        // Returning true tells the system the work continues after this method returns; the job
        // stays active until jobFinisher calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        BlkiLog.debug("MonitoringJob stopped!");
        mMonitoringManager.cancelJob();
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }

    private final IJobFinisher jobFinisher = new IJobFinisher() {
        @Override
        public void onJobFinished(boolean failed) {
            if (failed) {
                BlkiLog.warn("MonitoringJob execution failed!");
            }
            // The second argument requests a reschedule, so a failed run is retried under
            // JobScheduler's backoff policy and a successful one is not.
            MonitoringJobService.this.jobFinished(mJobParameters, failed);
            if (!failed) {
                BlkiLog.debug("MonitoringJob successfully finished!");
            }
        }
    };

    interface IJobFinisher {
        void onJobFinished(boolean failed);
    }
}
