/*
 * Resolves the ids of beacons found by a scan into info points and bundles through the info
 * client, then sends a violation report and a click statistic and reads what the cloud server
 * received. Every listener writes into the shared result array, and await polls until slot 0 is
 * set and then clears it. Each call must therefore be followed by exactly one await before the
 * next call reuses the slot. Slot 1 is written only by infoListener and keeps the cached-only flag
 * of the last info answer.
 */
package com.welnovan.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.stubs.cloud.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info resolver, called as an SDK user would with the ids of the discovered beacons. */
@RunWith(RobolectricTestRunner.class)
public class WelnovanInfoTest {
    /**
     * Slot 0 holds the last answer or error and is also the signal await waits on; slot 1 holds
     * the cachedValuesOnly flag, which await leaves in place.
     */
    private final Object[] result = new Object[2];

    private final WelnovanInfo.OnGetInfoDataListener infoListener = new WelnovanInfo.OnGetInfoDataListener() {
        @Override
        public void onGetInfoData(List<InfoData> infoDataList, boolean cachedValuesOnly) {
            result[0] = infoDataList;
            result[1] = cachedValuesOnly;
        }

        @Override
        public void onError(WelnovanCloudError error) {
            result[0] = error;
        }
    };

    private final WelnovanInfo.OnReportListener reportListener = new WelnovanInfo.OnReportListener() {
        @Override
        public void onReport() {
            result[0] = "reported";
        }

        @Override
        public void onError(WelnovanCloudError error) {
            result[0] = error;
        }
    };

    /**
     * Blocks through TestApp.waitFor until a listener has filled slot 0, then empties it, so the
     * next await waits for a fresh answer instead of returning this one again.
     */
    private Object await() {
        TestApp.waitFor(() -> result[0] != null);
        Object got = result[0];
        result[0] = null;
        return got;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void discoveredBeaconsResolveToCachedInfoPointsAndBundlesAndReportsReachTheCloud() throws Exception {
        ConfiguratorApp app = TestApp.startBehindKey();
        // A fixed ANDROID_ID makes the device id hashed into the click statistic known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestApp.scan(TestApp.start());
        List<DiscoveryData> discovered = new ArrayList<>();
        // Collects the discovery data of every item the scan listed, for extractWelnovanIds to
        // turn into ids.
        for (InfoScannerItem item : MainReceiver.getInfoScannerItemList()) {
            discovered.add(item.getDiscoveryData());
        }
        List<String> ids = WelnovanInfo.extractWelnovanIds(discovered);
        WelnovanInfo info = WelnovanController.getInstance().getInfoClient();

        info.getInfoData(ids, infoListener);
        // A TreeMap orders the points by name, so the key list can be compared with a fixed list
        // whatever order the answer came in.
        Map<String, InfoData> infoPoints = new TreeMap<>();
        for (InfoData data : (List<InfoData>) await()) {
            infoPoints.put(data.getName(), data);
        }
        // False: this first lookup had to reach the cloud.
        assertFalse((Boolean) result[1]);
        assertEquals(Arrays.asList("ip-entrance", "ip-meeting"), new ArrayList<>(infoPoints.keySet()));
        InfoData entrance = infoPoints.get("ip-entrance");
        assertTrue(entrance.getWelnovanList().contains("welnovan BXXXXX D00A00000006"));
        assertEquals(OutputType.PLAINTEXT, entrance.getOutputDataList().get("en").getOutputType());
        assertEquals("Willkommen", entrance.getOutputDataList().get("de").getTitle());
        assertEquals(OutputType.IMAGE, infoPoints.get("ip-meeting").getOutputDataList().get("en").getOutputType());

        // all three ids come from the cache now, the smart key's as unresolved
        info.getInfoData(ids, infoListener);
        // Three ids still give only two info points, because the smart key's id adds none.
        assertEquals(2, ((List<InfoData>) await()).size());
        assertTrue((Boolean) result[1]);
        // two ids of one info point give it once
        info.getInfoData(Arrays.asList("welnovan B13520 D0B5C2A10001", "welnovan BXXXXX D00A00000006"), infoListener);
        assertEquals(1, ((List<InfoData>) await()).size());

        // This listener sets only slot 0, so slot 1 still holds the flag from the last info
        // answer.
        info.getInfoBundles(entrance.getBundleList(), new WelnovanInfo.OnGetInfoBundlesListener() {
            @Override
            public void onGetInfoBundles(List<InfoBundleData> infoBundleList, boolean cachedValuesOnly) {
                result[0] = infoBundleList;
            }

            @Override
            public void onError(WelnovanCloudError error) {
                result[0] = error;
            }
        });
        // Only the first bundle of the entrance point's bundle list is checked; it carries its two
        // info data entries.
        InfoBundleData tour = ((List<InfoBundleData>) await()).get(0);
        assertEquals("tour-1", tour.getName());
        assertEquals(2, tour.getInfoDataList().size());

        info.reportInfoViolation(entrance, "en", "Tester", "tester@example.com", "wrong text", reportListener);
        assertEquals("reported", await());
        // posted returns the JSON bodies the cloud server got on that endpoint; the checks tie the
        // report to the entrance point and to the output type of the English text passed as "en".
        JsonObject violation = CloudServer.posted("reportInfoPointV2").get(0);
        assertEquals("ip-entrance", violation.get("infoPointName").getAsString());
        assertEquals("PLAINTEXT", violation.get("outputInfoType").getAsString());
        // A fixed epoch-millisecond timestamp; only the statistic's type and its device id are
        // checked.
        info.reportClick("welnovan BXXXXX D00A00000006", 1700000000000L, reportListener);
        assertEquals("reported", await());
        JsonObject click = CloudServer.posted("reportInfoStatistic").get(0);
        assertEquals(1, click.get("type").getAsInt());
        assertEquals("4032af8d61035123906e58e067140cc5", click.get("deviceId").getAsString()); // MD5 of ANDROID_ID
    }
}
