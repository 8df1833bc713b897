/*
 * Feeds hand-built cloud configurations into one DataManager, whose getWelnovanData with true
 * creates an entry per id. It then checks how WelnovanData maps cloud keys onto typed items and
 * which items the firmware allows. It also checks how status-only loads rank against full loads,
 * what getCloudConfiguration pushes, and how secure beacons are matched by their cloud result
 * strings. JUnit builds a new instance for every test, so each test starts with an empty manager.
 */
package com.welnovan.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.discovery.IBeaconData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Cloud configurations taken in as ConfigCloudController.syncDown does, and sent back as syncUp does. */
@RunWith(RobolectricTestRunner.class)
public class WelnovanDataTest {

    private static final String UUID_HEX = "00112233445566778899AABBCCDDEEFF";
    private final DataManager manager = new DataManager(RuntimeEnvironment.getApplication());

    @Test
    public void cloudKeysFillItemsAndFields() {
        // The unknown key no_such_key is passed along; loading is expected to go on, with the
        // known keys filling their items.
        WelnovanConfiguration config = config("A", map("firmware", "006.001", "hardware", "0001-001"),
                map("adv_int", "1000", "tx_power", "-3", "energy_save_state", "1", "energy_save_interval", "60",
                        "ibeacon_uuid", UUID_HEX, "ibeacon_major", "258", "ibeacon_minor", "7",
                        "ibeacon_measured_power", "-59", "eddystone_frames", "3", "no_such_key", "1"));
        // A hardware id equal to the meta data's, together with a firmware id above 006.001, is
        // what yields the UPDATE_AVAILABLE asserted at the end.
        config.setAvailableFirmware(new com.appspot.welnovan_info_app_dev.config.model.FirmwareIdentifier()
                .setHardwareId("0001-001").setFirmwareId("006.002"));
        WelnovanData data = load(config, false);

        assertEquals(Integer.valueOf(1000), data.getWelnovanInitialAdvertisingInterval().getCloudValue());
        assertEquals(Short.valueOf((short) -3), data.getWelnovanTxPower().getCloudValue());
        assertTrue(data.getWelnovanEnergySave().getCloudValue().isState());
        assertEquals(60, data.getWelnovanEnergySave().getCloudValue().getInterval());
        IBeacon iBeacon = data.getBeaconIBeacon().getCloudValue();
        assertEquals(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"), iBeacon.getUuid());
        assertEquals(258, iBeacon.getMajor());
        assertEquals(7, iBeacon.getMinor());
        assertEquals(-59, iBeacon.getMeasuredPower());
        assertEquals(Integer.valueOf(3), data.getBeaconSmartBeaconFrames().getCloudValue());
        // Values that came only from the cloud leave the data unmodified and not flagged as
        // missing.
        assertFalse(data.isModified());
        assertFalse(data.isCloudDataMissing());
        assertEquals(FirmwareVersionStatus.UPDATE_AVAILABLE, data.getFirmwareVersionStatus());
    }

    @Test
    public void firmwareDecidesWhichItemsExist() {
        // frames need firmware 006.001: the cloud value of an older firmware is dropped
        WelnovanData data = load(config("A", map("firmware", "006.000"), map("eddystone_frames", "3")), false);
        assertNull(data.getBeaconSmartBeaconFrames());
        // a newer firmware read from the device opens it
        data.getWelnovanFirmware().setDeviceValue("006.001", true);
        assertNotNull(data.getBeaconSmartBeaconFrames());
    }

    @Test
    public void statusLoadsDoNotDowngradeFullLoads() {
        WelnovanConfiguration status = config("A", null, null);
        // The same status configuration is used twice: first it sets STATUS on a fresh entry, and
        // later it must leave an entry that is already at DATA unchanged.
        assertEquals(WelnovanDataSyncStatus.STATUS, load(status, true).getSyncState());
        assertEquals(Arrays.asList("A"), manager.getSyncedWelnovanDataList());
        assertTrue(manager.getFullDataSyncedWelnovanDataList().isEmpty());

        WelnovanData data = load(config("A", null, null), false);
        assertEquals(WelnovanDataSyncStatus.DATA, data.getSyncState());
        assertTrue(data.isCloudDataMissing()); // fully loaded, but no configuration in the cloud
        assertEquals(WelnovanDataSyncStatus.DATA, load(status, true).getSyncState());
        assertEquals(Arrays.asList("A"), manager.getFullDataSyncedWelnovanDataList());
    }

    @Test
    public void pushSendsOnlyModifiedCloudValuesUnderTheirCloudKeys() {
        WelnovanData data = load(config("A", map("firmware", "003.001", "hardware", "0001-001"),
                map("adv_int", "1000", "tx_power", "-3", "ibeacon_uuid", UUID_HEX, "ibeacon_major", "258",
                        "ibeacon_minor", "7", "ibeacon_measured_power", "-59")), false);
        // device answers as Welnovan/SmartBeacon store them: write echoes modify, reads do not
        data.getWelnovanInitialAdvertisingInterval().setDeviceValue(2000, true);
        // This value is read (false) rather than echoed, so tx_power stays unmodified and is left
        // out of the push even though the cloud holds -3.
        data.getWelnovanTxPower().setDeviceValue((short) -3, false);
        // rssi is flagged as modified, yet it is missing from the pushed map, so only items that
        // have a cloud key go up.
        data.getWelnovanRssi().setDeviceValue((short) -50, true);
        IBeacon iBeacon = new IBeacon();
        iBeacon.setUuid(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
        iBeacon.setMajor(300);
        iBeacon.setMinor(7);
        iBeacon.setMeasuredPower((short) -59);
        // Only the major changes, from 258 to 300, yet the pushed map holds the uuid and the
        // measured power beside the new major.
        data.getBeaconIBeacon().setDeviceValue(iBeacon, true);
        data.addTag("info_beacon_frames"); // a sensor beacon read its settings
        SmartBeaconSettings settings = new SmartBeaconSettings();
        settings.setSelectedFrames(5);
        // With the tag set, the selected frames value 5 goes out under info_beacon_frames rather
        // than the smartbeacon settings key, and the advertising type goes out as 0.
        data.getBeaconSmartBeaconSettings().setDeviceValue(settings, true);
        // A changed hardware id goes into the meta data, which then holds nothing else.
        data.getWelnovanHardware().setDeviceValue("0001-002", true);
        assertTrue(data.isModified());

        WelnovanConfiguration pushed = data.getCloudConfiguration();
        Map<String, String> configData = pushed.getConfigData();
        assertEquals("2000", configData.get("adv_int"));
        assertEquals(UUID_HEX, configData.get("ibeacon_uuid"));
        assertEquals("300", configData.get("ibeacon_major"));
        assertEquals("-59", configData.get("ibeacon_measured_power"));
        assertEquals("5", configData.get("info_beacon_frames"));
        assertEquals("0", configData.get("smartbeacon_settings_selected_advertising_type"));
        assertFalse(configData.containsKey("tx_power"));
        assertFalse(configData.containsKey("rssi"));
        assertFalse(configData.containsKey("smartbeacon_settings_selected_frames"));
        assertEquals(map("hardware", "0001-002"), pushed.getMetaData());

        // the cloud took it: the pushed values become the cloud values
        data.syncModifiedValues();
        assertFalse(data.isModified());
        assertEquals(Integer.valueOf(2000), data.getWelnovanInitialAdvertisingInterval().getCloudValue());
        // After the sync, adv_int is no longer modified and drops out of the next push.
        assertNull(data.getCloudConfiguration().getConfigData().get("adv_int"));
    }

    @Test
    public void secureBeaconFoundByItsResultAndGivenItsCloudIds() throws Exception {
        // Secure results take the form uuid-major-minor. For a secure beacon, the cloud ids to
        // apply sit under the plain iBeacon keys; for an event beacon, they sit under the
        // eventbeacon keys.
        load(config("S", map("secure_beacon_result", UUID_HEX + "-100-7"),
                map("ibeacon_major", "258", "ibeacon_minor", "9")), false);
        load(config("E", map("secure_eventbeacon_result", UUID_HEX + "-200-8"),
                map("eventbeacon_ibeacon_major", "11", "eventbeacon_ibeacon_minor", "12")), false);
        // N has no meta data and therefore no result string, so it cannot be matched.
        load(config("N", null, map("adv_int", "1000")), false);

        IBeaconData beacon = beacon(100, 7);
        assertEquals("S", manager.findSecureBeacon(beacon));
        // findSecureBeacon returns the matching id and also overwrites the beacon's major and
        // minor with that entry's cloud ids.
        assertEquals(258, beacon.getMajor());
        assertEquals(9, beacon.getMinor());
        beacon = beacon(200, 8);
        assertEquals("E", manager.findSecureBeacon(beacon));
        assertEquals(11, beacon.getMajor());
        assertEquals(12, beacon.getMinor());
        // This beacon has the uuid and major of S but the minor of neither entry, so no id is
        // found.
        assertNull(manager.findSecureBeacon(beacon(100, 8)));
    }

    /** built as Welnovan.onReadSecureConnect builds it from the device's answer */
    private static IBeaconData beacon(int major, int minor) throws Exception {
        // The beacon is built by reflection through Util, and the uuid is passed as the dashed
        // string that hexStringToUUIDString produces.
        IBeaconData beacon = (IBeaconData) Util.createInstance("com.welnovan.sdk.discovery.IBeaconData", null, null);
        Util.invokeMethod(beacon, "setMajor", major, int.class);
        Util.invokeMethod(beacon, "setMinor", minor, int.class);
        Util.invokeMethod(beacon, "setUuid", UUID.fromString(Util.hexStringToUUIDString(UUID_HEX)), UUID.class);
        return beacon;
    }

    private WelnovanData load(WelnovanConfiguration config, boolean statusOnly) {
        // With true, the manager creates the entry when the id is new; a later load of the same id
        // works on the entry the manager already holds.
        WelnovanData data = manager.getWelnovanData(config.getId(), true);
        data.setCloudConfiguration(config, statusOnly);
        return data;
    }

    private static WelnovanConfiguration config(String id, Map<String, String> metaData, Map<String, String> configData) {
        // Every configuration is marked as not up to date and carries a fixed modification time;
        // null maps stand for absent meta data or config data.
        return new WelnovanConfiguration().setId(id).setDeviceUpToDate(false).setConfigDataModified(1000L)
                .setMetaData(metaData).setConfigData(configData);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key and value pairs: map("a", "1", "b", "2") gives {a=1, b=2}, and
        // an odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
