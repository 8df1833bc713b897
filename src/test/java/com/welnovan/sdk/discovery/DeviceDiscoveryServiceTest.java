/*
 * Sets the admin tools' job-service SDK version one above the running level, then restarts behind
 * the key. Discovery must then run in DeviceDiscoveryService, started and bound, with three radar
 * items arriving and no job 1 pending.
 */
package com.welnovan.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Build;

import androidx.preference.SeekBarPreference;

import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Below the job-service SDK version set in the admin tools the discovery runs in the plain, bound service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryServiceTest {

    @Test
    public void belowTheJobServiceVersionTheRadarIsFedByTheBoundService() throws Exception {
        ConfiguratorApp app = TestApp.standIns();
        MainActivity first = TestApp.start();
        SeekBarPreference version = TestApp.openAdminTools(first).findPreference(Preferences.PREF_KEY_JOB_SERVICE_SDK_VERSION);
        // SDK_INT + 1 puts the running level below the threshold on whatever API level the test
        // runs.
        version.setValue(Build.VERSION.SDK_INT + 1);
        TestApp.close();
        TestApp.startBehindKey();
        DeviceDiscoveryService service = Robolectric.setupService(DeviceDiscoveryService.class);
        // Binding to this component hands out the binder of the service set up above, so the app's
        // bind reaches a real instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceDiscoveryService.class), service.onBind(null));

        TestApp.start();
        assertEquals(DeviceDiscoveryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestApp.waitFor(() -> MainReceiver.getInfoScannerItemList().size() == 3);
        // No pending job 1 shows that the job path was not used.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }
}
