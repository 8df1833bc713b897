/*
 * Starts the app behind the key with a secure beacon installed and runs discovery job 1. The radar
 * must first list the beacon under the masked id. After setting credentials and broadcasting a
 * login, the job runs again and the radar must show the decrypted id. The test then checks the
 * discovery data behind that list entry.
 */
package com.welnovan.sdk.discovery;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.stubs.beacon.Beacons;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Secure-beacon decryption: the radar lists an encrypted beacon under its id once signed in. */
@RunWith(RobolectricTestRunner.class)
public class BackendResolverTest {
    /**
     * HIDDEN is the title shown before sign-in, and DECRYPTED is the title expected after it.
     */
    private static final String HIDDEN = "welnovan BXXXXX XXXXXXXXXXXX";
    private static final String DECRYPTED = "welnovan B13520 D0B5C2A10004";

    /**
     * Collects the title of each row the RecyclerView currently holds as a child view, that is,
     * each laid-out row rather than each adapter item.
     */
    private static List<String> titles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scanner_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void anEncryptedBeaconIsListedUnderItsIdOnceSignedIn() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        Beacons.installSecureBeacon(app);
        MainActivity activity = TestApp.start();
        TestApp.runJob(1, DeviceDiscoveryJobService.class);
        TestApp.waitFor(() -> titles(activity).contains(HIDDEN));

        WelnovanController.getInstance().getCloud().setCredentials("admin@example.com", "admin-secret");
        app.getBroadcaster().send(MainReceiver.ACTION_LOGIN);
        // The test waits for authentication so that the second discovery run happens with an
        // authenticated cloud.
        TestApp.waitFor(() -> WelnovanController.getInstance().getCloud().isAuthenticated());
        TestApp.runJob(1, DeviceDiscoveryJobService.class);
        TestApp.waitFor(() -> titles(activity).contains(DECRYPTED));

        InfoScannerItem item = MainReceiver.getInfoScannerItemList().stream()
                .filter(i -> i.getId().equals(DECRYPTED)).findFirst().get();
        assertEquals(SecureBeaconState.DECRYPTED, item.getDiscoveryData().getSecureBeaconState());
        assertEquals("D0B5C2A10004", item.getDiscoveryData().getMacAddress());
        // Major 100 and minor 7 are the values carried in the decrypted result, as the list
        // entry's iBeacon data holds them.
        assertEquals(100, item.getDiscoveryData().getiBeaconData().getMajor());
        assertEquals(7, item.getDiscoveryData().getiBeaconData().getMinor());
    }
}
