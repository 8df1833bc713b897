package com.welnovan.configurator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welnovan.configurator.general.activities.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test support for jobs that run in the background. Robolectric's JobScheduler only keeps the jobs
 * it is given, so a test runs a scheduled job itself, as the system would; and it waits for the
 * app's threads while pumping the main looper.
 */
public final class TestJobs {

    private TestJobs() {
    }

    /** Opens the app the way a user does: MainActivity on the radar, privacy dialog accepted. */
    public static MainActivity openRadar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the scheduled job with this id in a new instance of its service; returns the service. */
    public static <T extends JobService> T run(Context context, int jobId, Class<T> serviceClass) {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull("job " + jobId + " is not scheduled", job);
        T service = Robolectric.setupService(serviceClass);
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        return service;
    }

    /** Pumps the main looper until the condition holds, at most 15 s; returns whether it holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
