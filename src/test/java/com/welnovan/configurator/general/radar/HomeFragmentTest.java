/*
 * Checks the radar list that the discovery of the beacons fills in, through the views of
 * MainActivity. rows() turns each child of the list into one line of text (id, RSSI, battery,
 * visible badges, "(off)" when disabled), so each step can compare the whole list. The first test
 * drives the name filter, the sensitivity seek bar, the sort switch and the reset menu item in
 * that order, scanning again after the steps that clear the list. The second test runs two
 * instances of the discovery job under one id.
 */
package com.welnovan.configurator.general.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.discovery.DeviceDiscoveryJobService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radar list fed by the discovery of the stand-in beacons, with its filter, sensitivity, sort and reset. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The order of the badges in each row text follows this array.
     */
    private static final int[] BADGES = {R.id.advIBeacon, R.id.advEddystoneUid, R.id.advEddystoneUrl, R.id.advEddystoneTlm,
            R.id.advEnvironment, R.id.advAcceleration, R.id.advMagnetism};

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void listsTheBeaconsAndFiltersSortsAndResets() throws Exception {
        TestApp.startBehindKey();
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        // Sorted by RSSI by default, strongest first: -55, -60, -65.
        assertEquals(Arrays.asList("D00A00000006 -55 90% iB UID URL TLM ENV", "D00A00000001 -60 100%",
                "D00A00000003 -65 75% iB ENV ACC MAG"), rows(activity));
        assertEquals("3 devices", TestApp.shown(activity, R.id.tvRadarCount));

        ((EditText) activity.findViewById(R.id.radarFilterText)).setText("00003");
        TestApp.idle();
        assertEquals(Arrays.asList("D00A00000003 -65 75% iB ENV ACC MAG", "D00A00000006 -55 90% iB UID URL TLM ENV (off)",
                "D00A00000001 -60 100% (off)"), rows(activity));
        ((EditText) activity.findViewById(R.id.radarFilterText)).setText("");

        SeekBar sensitivity = activity.findViewById(R.id.seekBarRadarSensitivity);
        // Setting the progress alone does not apply a new threshold; the listener's stop-tracking
        // call does. At progress 28 it reads -58 dBm, which only the -55 beacon passes, and the
        // SDK's discovery threshold gets the same value.
        sensitivity.setProgress(28);
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        TestApp.idle();
        assertEquals("-58 dBm | 1 devices", TestApp.shown(activity, R.id.textViewRadarSensitivityValue, R.id.tvRadarCount));
        assertEquals(-58, WelnovanController.getInstance().getDiscoveryClient().getDiscoverySettings().getRssiThreshold());
        assertEquals("D00A00000006 -55 90% iB UID URL TLM ENV", rows(activity).get(0));
        assertEquals(2, rows(activity).stream().filter(row -> row.endsWith("(off)")).count());
        // Progress 70 lets all three beacons through again before the sort is changed.
        sensitivity.setProgress(70);
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);

        ((SwitchCompat) activity.findViewById(R.id.switchSortByRssi)).setChecked(false);
        TestApp.idle();
        assertEquals(0, MainReceiver.getInfoScannerItemList().size());
        TestApp.scan(activity);
        assertEquals(Arrays.asList("D00A00000001 -60 100%", "D00A00000003 -65 75% iB ENV ACC MAG",
                "D00A00000006 -55 90% iB UID URL TLM ENV"), rows(activity));

        // The reset menu item clears both the receiver's list and the shown rows, and a new scan
        // fills the rows again.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        TestApp.idle();
        assertEquals(0, MainReceiver.getInfoScannerItemList().size());
        assertEquals(0, rows(activity).size());
        TestApp.scan(activity);
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void anOlderJobInstanceEndingLetsTheNewerOneFinishItsJob() throws Exception {
        TestApp.startBehindKey();
        TestApp.start();
        // Both runs use job id 1. Destroying the older instance must not keep the newer one from
        // reporting its job finished.
        DeviceDiscoveryJobService older = TestApp.runJob(1, DeviceDiscoveryJobService.class);
        DeviceDiscoveryJobService newer = TestApp.runJob(1, DeviceDiscoveryJobService.class);
        older.onDestroy();
        TestApp.waitFor(() -> shadowOf(newer).getIsJobFinished());
    }

    /** Each row: id without its prefix, RSSI, battery, the badges shown, "(off)" when filtered out. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // substring(16) removes the first 16 characters of the title, so "welnovan BXXXXX
            // D00A00000006" gives "D00A00000006".
            StringBuilder text = new StringBuilder(text(row, R.id.tvTitle).substring(16));
            text.append(' ').append(text(row, R.id.tvRssi)).append(' ').append(text(row, R.id.tvBattery));
            for (int badge : BADGES) {
                if (row.findViewById(badge).getVisibility() == View.VISIBLE) text.append(' ').append(text(row, badge));
            }
            // Rows that the filter or the threshold leaves out are disabled, not removed, and are
            // marked "(off)".
            rows.add(text + (row.isEnabled() ? "" : " (off)"));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
