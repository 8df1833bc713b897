/*
 * Tests the offline configurations screen while signed in as admin. The offline tab starts empty,
 * and the cloud tab lists three configurations. Two are selected and downloaded; they then appear
 * in the offline tab, newest first, and in the controller's synced list. Deleting one removes it
 * from the offline tab, from the controller and from the stored login config data. The row helper
 * scrolls a row into view before it is read or clicked, because a RecyclerView holds views only
 * for laid-out positions.
 */
package com.welnovan.configurator.general.offlineconfig;

import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.sdk.common.WelnovanController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline configurations: the cloud tab downloads, the offline tab deletes, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabHostFragmentTest {

    private static final String ENTRANCE = "welnovan B13520 D0B5C2A10001";
    private static final String MEETING_ROOM = "welnovan B13520 D0B5C2A10002";
    private static final String SECURE = "welnovan B13520 D0B5C2A10004";

    @BeforeClass
    public static void keystore() {
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        TestApp.close();
    }

    @Test
    public void cloudTabDownloadsTheSelectedConfigurationsOfflineTabDeletesThem() throws Exception {
        ConfiguratorApp app = TestApp.startSignedIn("admin@example.com", "admin-secret");
        MainActivity activity = TestApp.start();
        TestApp.open(activity, R.id.nav_offline_configurations);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
        // The host's first child fragment is the offline tab, which is already shown when the
        // screen opens.
        View offline = host.getChildFragmentManager().getFragments().get(0).getView();
        RecyclerView offlineList = offline.findViewById(R.id.list_offline_items);
        assertEquals(0, offlineList.getAdapter().getItemCount());

        ((TabLayout) activity.findViewById(R.id.offline_configs_tab_layout)).getTabAt(TabHostFragment.TAB_ID_ONLINE_DATA).select();
        // The second child fragment, the cloud tab, is looked up only after its tab has been
        // selected.
        View cloud = host.getChildFragmentManager().getFragments().get(1).getView();
        RecyclerView cloudList = cloud.findViewById(R.id.list_cloud_items);
        // The cloud list fills asynchronously, so the test waits for all three entries.
        waitFor(() -> cloudList.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(ENTRANCE, MEETING_ROOM, SECURE), rows(cloudList));
        // Selects the first two cloud rows; only the selected configurations are downloaded.
        click(cloudList, 0);
        click(cloudList, 1);
        cloud.findViewById(R.id.btnDownload).performClick();

        waitFor(() -> offlineList.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(MEETING_ROOM, ENTRANCE), rows(offlineList)); // newest change first
        // Sorted because the controller's order is not what is under test here.
        assertEquals(Arrays.asList(ENTRANCE, MEETING_ROOM), sorted(WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList()));

        // With newest first, row 1 of the offline list is the entrance configuration.
        click(offlineList, 1);
        View delete = offline.findViewById(R.id.btnDelete);
        assertTrue(delete.isEnabled());
        delete.performClick();
        waitFor(() -> offlineList.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList(MEETING_ROOM), rows(offlineList));
        assertEquals(Arrays.asList(MEETING_ROOM), WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList());
        // Deleting the configuration also drops its entry from the stored login config data.
        assertFalse(app.getPreferences().getLoginConfigData().containsKey(ENTRANCE));
    }

    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void click(RecyclerView list, int row) {
        row(list, row).performClick();
        TestApp.idle();
    }

    /** The row's view, scrolled into the list's window. */
    private static View row(RecyclerView list, int row) {
        // Scrolling and then idling lets the list lay out the row; otherwise
        // findViewHolderForAdapterPosition returns null for an off-screen position.
        list.scrollToPosition(row);
        TestApp.idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static List<String> sorted(List<String> ids) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(ids);
        return ids;
    }
}
