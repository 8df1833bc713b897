/*
 * Connects discovery results, the local stats database and the cloud upload. saveWelnovanStats
 * filters scanned devices and upserts their basic and Eddystone readings; the static schedule
 * methods submit jobs built by MonitoringJobService. Each job's MonitoringManager runs
 * pushToCloud, which uploads unpushed rows, marks them pushed, prunes old rows and reports the
 * outcome to the job, while cancelJob sets a flag that pushToCloud reads once before uploading.
 */
package com.welnovan.sdk.monitoring;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.appspot.welnovan_info_app_dev.monitoring.model.BlukiiStat;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.internal.Arg;
import com.welnovan.sdk.internal.Async;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.welnovan.sdk.discovery.Util.WELNOVAN_PREFIX;

final class MonitoringManager {
    private static final String PUSH_FAILED_CAUSED_BY_UNAUTHORIZED_ERROR_MESSAGE = "Push Monitoring data failed caused by an unauthorized error.\n" +
            "If you want to provide Monitoring Data for welnovan devices please provide a correct api key.\n" +
            "You can get a free API key with Basic Permissions in your welnovan Manager Account.\n" +
            "If you don't want to provide Monitoring Data, please consider to deactivate the feature via DiscoverySettings.";
    /**
     * Cutoff age for pruning after a successful push: a current time of 200,000,000 ms gives
     * 200,000,000 − 172,800,000 = 27,200,000 ms before conversion by Util.toDate.
     */
    private static final long TIME_UNTIL_DELETE = TimeUnit.DAYS.toMillis(2);

    private final Context mContext;
    private boolean mJobCanceled;

    MonitoringManager(Context context) {
        mContext = context;
    }

    static void scheduleOneShotJob(Context context) {
        JobInfo job = MonitoringJobService.createOneShotJob(context);
        scheduleJob(context, job);
    }

    static void schedulePeriodicJob(Context context) {
        JobInfo job = MonitoringJobService.createPeriodicJob(context);
        scheduleJob(context, job);
    }

    private static void scheduleJob(Context context, JobInfo job) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // The type string from the extras only labels log lines, so a one-shot and a periodic job
        // can be told apart.
        String type = job.getExtras().getString(MonitoringJobService.EXTRA_JOB_TYPE);

        if (jobScheduler == null) {
            BlkiLog.error("MonitoringJob {%s} schedule failed! No JobScheduler available.", type);
            return;
        }

        if (jobScheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
            BlkiLog.debug("MonitoringJob {%s} successfully scheduled!", type);
        } else {
            BlkiLog.error("MonitoringJob {%s} failed while scheduling!", type);
        }
    }

    static void saveWelnovanStats(Context context, ArrayList<DiscoveryData> data) {
        BlkiLog.debug("saveWelnovanStats: data.length=" + data.size());
        // Both upserts run in one task, basic readings first; the list is read inside the task, so
        // the caller must not change it afterwards.
        Async.process(() -> {
            MonitoringDatabase.db(context).
                    welnovanStatsDao().upsertBasic(extractBasic(data));
            MonitoringDatabase.db(context).
                    welnovanStatsDao().upsertEddystone(extractEddystone(data));
        });
    }

    void cancelJob() {
        mJobCanceled = true;
    }

    void pushToCloud(MonitoringJobService.IJobFinisher job) {
        Async.process(() -> {
            List<WelnovanStatsEntity> entities = MonitoringDatabase.db(mContext)
                    .welnovanStatsDao().getPushableItems();

            // An empty queue counts as success even when the job was canceled, because this check
            // comes first.
            if (entities.size() == 0) {
                BlkiLog.info("MonitoringJob: No items to push!");
                job.onJobFinished(false);
                return;
            }

            // The flag is read only here, after the query and before the upload; a cancel arriving
            // later stops neither the upload nor the writes after it.
            if (mJobCanceled) {
                BlkiLog.info("MonitoringJob: Job was canceled by system!");
                job.onJobFinished(true);
                return;
            }

            try {
                BlkiLog.debug("MonitoringJob: pushToCloud %d items.", entities.size());
                // Mirror.call invokes monitorWelnovanStats on the cloud object by name with the
                // converted list and the context, typed as Context; an exception thrown inside
                // that method arrives wrapped in InvocationTargetException.
                Mirror.call(WelnovanController.getInstance().getCloud(), "monitorWelnovanStats",
                        Arg.from(convert(entities)),
                        Arg.from(mContext).as(Context.class));
                // Rows are marked pushed only after the upload returns, so a failed upload leaves
                // them pushable for the next run.
                MonitoringDatabase.db(mContext).
                        welnovanStatsDao().updatePush(setPushed(entities));
                int numDeleted = MonitoringDatabase.db(mContext).welnovanStatsDao()
                        .deleteOlderThan(Util.toDate(System.currentTimeMillis() - TIME_UNTIL_DELETE));
                BlkiLog.debug("MonitoringJob: Deleted %d items!", numDeleted);
                job.onJobFinished(false);
            } catch (InvocationTargetException e) {
                if (isUnauthorized(e)) {
                    BlkiLog.warn(PUSH_FAILED_CAUSED_BY_UNAUTHORIZED_ERROR_MESSAGE);
                } else {
                    BlkiLog.error(e.toString());
                }
                // Both failure paths report failed, so the job asks to be rescheduled.
                job.onJobFinished(true);
            } catch (Exception e) {
                BlkiLog.error(e.toString());
                job.onJobFinished(true);
            }
        });
    }

    /**
     * Returns false when the wrapped exception or its message is null; otherwise it is a substring
     * test, so any message containing the constant's name counts.
     */
    private boolean isUnauthorized(InvocationTargetException e) {
        // Detects an unauthorized error by the name in the exception message.
        Throwable target = e.getTargetException();
        if (target != null && target.getMessage() != null) {
            return target.getMessage().contains(WelnovanCloudError.UNAUTHORIZED.name());
        }
        return false;
    }

    /**
     * Converts each entity with WelnovanStatsCore.from and sets pushed to true on the result,
     * keeping the input order for updatePush.
     */
    private static List<WelnovanStatsCore> setPushed(List<WelnovanStatsEntity> entities) {
        List<WelnovanStatsCore> result = new ArrayList<>();
        for (WelnovanStatsEntity entity : entities) {
            WelnovanStatsCore core = WelnovanStatsCore.from(entity);
            core.pushed = true;
            result.add(core);
        }
        return result;
    }

    private static List<WelnovanStatsBasicUpdate> extractBasic(List<DiscoveryData> datum) {
        List<WelnovanStatsBasicUpdate> result = new ArrayList<>();
        for (DiscoveryData data : datum) {
            // Skips devices with no id, with the placeholder id, or whose battery is
            // Integer.MIN_VALUE.
            if (data.getWelnovanId() != null && !data.getWelnovanId().equals(WELNOVAN_PREFIX + " BXXXXX XXXXXXXXXXXX")
                && data.getBattery() != Integer.MIN_VALUE) {
                result.add(WelnovanStatsBasicUpdate.from(data));
            }
        }
        return result;
    }

    private static List<WelnovanStatsEddystoneUpdate> extractEddystone(List<DiscoveryData> datum) {
        List<WelnovanStatsEddystoneUpdate> result = new ArrayList<>();
        for (DiscoveryData data : datum) {
            if (data.getWelnovanId() != null && !data.getWelnovanId().equals(WELNOVAN_PREFIX + " BXXXXX XXXXXXXXXXXX") && data.getEddystoneData() != null) {
                // A device is kept when either field is set: active time 0 with battery
                // Integer.MIN_VALUE is dropped, active time 0 with battery 80 is kept.
                if (data.getEddystoneData().getActiveTime() != 0.f || data.getEddystoneData().getBattery() != Integer.MIN_VALUE) {
                    result.add(WelnovanStatsEddystoneUpdate.from(data));
                }
            }
        }
        return result;
    }

    private static ArrayList<BlukiiStat> convert(List<WelnovanStatsEntity> entities) {
        ArrayList<BlukiiStat> result = new ArrayList<>();
        for (WelnovanStatsEntity item : entities) {
            BlukiiStat stat = new BlukiiStat();
            stat.setWelnovanId(item.welnovanId);
            stat.setTimestamp(item.timestamp);
            // Nullable columns are copied only when non-null, leaving the stat's own defaults
            // otherwise; the date column is not sent.
            if (item.batteryPct != null) {
                stat.setBatteryPct(item.batteryPct);
            }
            if (item.batteryMV != null) {
                stat.setBatteryMV(item.batteryMV);
            }
            if (item.activeTime != null) {
                stat.setActiveTime(item.activeTime);
            }
            result.add(stat);
        }
        return result;
    }
}
