/*
 * Signs in against CloudServer with seeded beacon ids and drives DataManager syncing three ways:
 * the radar's sync menu item, an item screen's sync item, and a restarted main receiver that holds
 * offline-saved changes. Each path is checked by its effect on the server or on the cloud values.
 * Device values must appear in the server's configuration, and server-side values must come back
 * as cloud values. The app state is static, so the keystore is prepared once before the class runs
 * and the app is closed after every test.
 */
package com.welnovan.sdk.config;

import static com.welnovan.configurator.TestApp.status;
import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.stubs.beacon.Beacons;
import com.welnovan.stubs.cloud.CloudServer;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cloud sync (DataManager.sync) from the radar and item menus and at the next start, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * ENTRANCE and MEETING_ROOM are passed to the signed-in start, which gives the manager the two
     * fully synced entries asserted below.
     */
    private static final String ENTRANCE = "welnovan B13520 D0B5C2A10001";
    private static final String MEETING_ROOM = "welnovan B13520 D0B5C2A10002";
    /**
     * LOBBY is the id under which the smart beacon opened in the item-sync test is looked up in
     * the manager.
     */
    private static final String LOBBY = "welnovan BXXXXX D00A00000006";

    @BeforeClass
    public static void keystore() {
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        TestApp.close();
    }

    @Test
    public void radarSyncPushesDeviceChangesAndLoadsCloudChanges() throws Exception {
        TestApp.startSignedIn("admin@example.com", "admin-secret", ENTRANCE, MEETING_ROOM);
        MainActivity activity = TestApp.start();
        DataManager manager = WelnovanController.getInstance().getConfigDataManager();
        assertEquals(2, manager.getFullDataSyncedWelnovanDataList().size());

        // a write to the device stores its echo as a modified device value
        manager.getWelnovanData(ENTRANCE).getWelnovanInitialAdvertisingInterval().setDeviceValue(2000, true);
        CloudServer.setConfigData(MEETING_ROOM, "tx_power", "-8");
        // Rebuilding the menu and idling the looper let the sync item's visibility reflect the
        // newly modified value before the item is checked and tapped.
        activity.invalidateOptionsMenu();
        TestApp.idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_sync).isVisible());
        menu.performIdentifierAction(R.id.action_sync, 0);

        waitFor(() -> status(activity).equals(activity.getString(R.string.blukiicloud_synchronize_succeeded)));
        // The echoed 2000 went up under the cloud key adv_int, and the server's tx_power of -8
        // came down as a Short cloud value.
        assertEquals("2000", CloudServer.configuration(ENTRANCE).getAsJsonObject("configData").get("adv_int").getAsString());
        assertEquals(Short.valueOf((short) -8), manager.getWelnovanData(MEETING_ROOM).getWelnovanTxPower().getCloudValue());
        assertFalse(manager.isDataModified());

        // a failed sync leaves the next one free to run (and, with the token still expired, fail too)
        CloudServer.expireTokens();
        String failed = activity.getString(R.string.blukiicloud_undefined);
        menu.performIdentifierAction(R.id.action_sync, 0);
        // The test waits for the first failure status before the second tap, so a count of 2
        // proves that the second sync started after the first one ended.
        waitFor(() -> Collections.frequency(TestApp.statuses(), failed) == 1);
        menu.performIdentifierAction(R.id.action_sync, 0);
        waitFor(() -> Collections.frequency(TestApp.statuses(), failed) == 2);
    }

    @Test
    public void itemSyncLoadsTheCloudChangeOfThatBeacon() throws Exception {
        TestApp.startSignedIn("installer@example.com", "installer-secret");
        MainActivity activity = TestApp.start();
        TestApp.scan(activity);
        TestApp.showItem(activity, Beacons.SMART_BEACON);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(R.id.action_sync).isVisible() && menu.findItem(R.id.action_sync).isEnabled());
        DataManager manager = WelnovanController.getInstance().getConfigDataManager();
        assertEquals(Short.valueOf((short) 0), manager.getWelnovanData(LOBBY).getWelnovanTxPower().getCloudValue());

        // Before this change the cloud value was 0, so the wait for -8 below can pass only through
        // the item's sync.
        CloudServer.setConfigData(LOBBY, "tx_power", "-8");
        menu.performIdentifierAction(R.id.action_sync, 0);
        waitFor(() -> Short.valueOf((short) -8).equals(manager.getWelnovanData(LOBBY).getWelnovanTxPower().getCloudValue()));
    }

    @Test
    public void aDeviceChangeSavedOfflineGoesUpAfterARestart() throws Exception {
        ConfiguratorApp app = TestApp.startSignedIn("admin@example.com", "admin-secret", ENTRANCE);
        WelnovanController.getInstance().getConfigDataManager().getWelnovanData(ENTRANCE)
                .getWelnovanInitialAdvertisingInterval().setDeviceValue(2000, true);
        Bundle save = new Bundle();
        save.putString(MainReceiver.EXTRA_WELNOVAN_ID, ENTRANCE);
        // The save broadcast names the beacon by id, and idling lets the receiver handle it before
        // the simulated restart.
        app.getBroadcaster().send(MainReceiver.ACTION_SAVE_CONFIGDATA, save);
        TestApp.idle();

        // the next start: the stored sign-in and offline data are read back, then synced
        TestApp.dropSdk();
        // The old receiver is unregistered so that the fresh MainReceiver, built on the same
        // preferences and permission helper, handles broadcasts alone; its start returning true is
        // the first check of the restart.
        app.unregisterReceiver(app.getMainReceiver());
        assertTrue(new MainReceiver(app, app.getPreferences(), app.getPermissionHelper()).start(app));
        // The value can reach the server only through the sync that the restarted receiver runs on
        // the stored sign-in and offline data.
        waitFor(() -> "2000".equals(CloudServer.configuration(ENTRANCE).getAsJsonObject("configData").get("adv_int").getAsString()));
    }
}
