/*
 * Runs scan records through one DiscoveryDataParser with all three scan kinds enabled, building
 * each record by hand: own-protocol frames through own, Eddystone frames through eddystone and
 * iBeacon frames through iBeacon. Passing an earlier result as previous makes the scan update that
 * object. This is how later frames add sensor, Eddystone or rssi values, and how latched states
 * and peaks are tested. Every scan uses the same device address, with an rssi one lower than the
 * scan before.
 */
package com.welnovan.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import com.welnovan.sdk.common.CommonState;
import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.config.datatype.EddystoneUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Locale;
import java.util.UUID;

/** Advertisements as DeviceDiscoveryWorker hands them over: one data object per MAC, updated scan by scan. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryDataParserTest {

    private static final String MAC = "1FE123BEC30A";
    private static final String NAME = Util.WELNOVAN_PREFIX + " ";
    private final DiscoveryDataParser parser = new DiscoveryDataParser();
    private final DiscoverySettings settings = new DiscoverySettings();
    /**
     * The value is decremented before each scan, so a test's scans report -60, -61, -62 and so on;
     * JUnit's fresh instance per test restarts the count.
     */
    private int rssi = -59;

    @Before
    public void setUp() {
        // The permission is granted because the parser reads the shadow device's name, which needs
        // this permission on newer API levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // as broadcasts.MainReceiver sets them
        settings.setScanBeaconSensorData(true);
        settings.setScanEddystoneData(true);
        settings.setScanIBeaconData(true);
    }

    @Test
    public void ownFrameAndDeviceName() {
        // name: smart beacon, firmware-006 event frame, 1000 ms, battery 50 %, 0 dBm; frame: v3, firmware 007.001
        DiscoveryData data = scan(NAME + "BcjxKF " + MAC, own(0x02, 0x07, 0x80 | 77), null);
        // The id keeps the prefix and the MAC from the name but shows the middle token as BXXXXX.
        assertEquals(NAME + "BXXXXX " + MAC, data.getWelnovanId());
        assertEquals(MAC, data.getMacAddress());
        assertEquals(1000, data.getAdvInterval());
        assertEquals(0, data.getTxPower());
        assertEquals("3.0", data.getProduct());
        assertEquals(5, data.getHardware());
        assertEquals("007.001", data.getFirmware());
        assertEquals(WelnovanSubType.STERI_BEACON_4, data.getSubType()); // the firmware byte beats the name
        assertEquals(77, data.getBattery());
        assertTrue(data.isServiceMode());
        assertEquals(SecureBeaconState.OFF, data.getSecureBeaconState());
        // the event state latches: a later primary frame leaves it ON
        assertEquals(CommonState.ON, scan(NAME + "BCjxKF " + MAC, own(0x02, 0x07, 77), data).getEventBeaconState());

        // v2 layout: firmware without separator, the subtype stays as the name gave it
        data = scan(NAME + "BCjxKF " + MAC, own(0x01, 0x07, 60), null);
        assertEquals("2.0", data.getProduct());
        assertEquals("0701", data.getFirmware());
        assertEquals(WelnovanSubType.SMART_BEACON_4, data.getSubType());
        assertFalse(data.isServiceMode());

        // A name whose MAC part is all X's gives ENCRYPTED.
        assertEquals(SecureBeaconState.ENCRYPTED, scan(NAME + "BCjxKF XXXXXXXXXXXX", own(0x02, 0x06, 50), null).getSecureBeaconState());
        // A name without the prefix yields no id and leaves the advertising interval at 0.
        data = scan("other BCjxKF " + MAC, null, null);
        assertNull(data.getWelnovanId());
        assertEquals(0, data.getAdvInterval());
    }

    @Test
    public void versionsKeepAsciiDigitsUnderALocaleWithOtherDigits() {
        Locale locale = Locale.getDefault();
        // Under ar-EG, Java's number formatting can produce Arabic-Indic digits; the assertions
        // require ASCII digits in the product and firmware and a passing hex check.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            DiscoveryData data = scan(NAME + "BcjxKF " + MAC, own(0x02, 0x07, 0x80 | 77), null);
            assertEquals("3.0", data.getProduct());
            assertEquals("007.001", data.getFirmware());
            assertEquals(WelnovanSubType.STERI_BEACON_4, data.getSubType());
            EddystoneUID uid = new EddystoneUID();
            uid.setNamespace("00112233445566778899");
            uid.setInstance("aabbccddeeff");
            assertEquals(0, uid.validate()); // the hex check as the configure screen runs it
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sensorFrames() {
        // v3 sensor beacon (firmware 003): environment, then acceleration; values gather in one object
        DiscoveryData data = scan(NAME + "BbjxKF " + MAC, own(0x02, 0x03, 90, 0x10, 0x27, 0x9A, 0x01, 0x2C, 45, 0x17, 0x80), null);
        assertEquals(WelnovanSubType.SENSOR_BEACON_3, data.getSubType());
        BeaconSensorData sensor = data.getBeaconSensorData();
        assertEquals(CommonState.ON, sensor.getTriggerSwitched()); // fine type 'b': button triggered
        assertEquals(1013.8f, sensor.getAirPressure(), 0.001f);
        assertEquals(300, sensor.getLight());
        assertEquals(45, sensor.getHumidity());
        assertEquals(23.5f, sensor.getTemperature(), 0.001f);

        // range 8 scales by 4; only the reading with the largest |x*y*z| is kept
        scan(NAME + "BBjxKF " + MAC, own(0x02, 0x03, 90, 0x20, 8, 0, 100, 0xFF, 0xCE, 0, 25), data);
        scan(NAME + "BBjxKF " + MAC, own(0x02, 0x03, 90, 0x20, 8, 0, 10, 0, 10, 0, 10), data);
        AxisData acceleration = data.getBeaconSensorData().getAcceleration();
        assertEquals(400, acceleration.getX());
        assertEquals(-200, acceleration.getY());
        assertEquals(100, acceleration.getZ());
        // Acceleration frames leave the temperature from the environment frame in place.
        assertEquals(23.5f, data.getBeaconSensorData().getTemperature(), 0.001f);
        // a larger peak replaces it, compared on the same scale: raw 120 * -60 * 30 becomes 480 * -240 * 120
        scan(NAME + "BBjxKF " + MAC, own(0x02, 0x03, 90, 0x20, 8, 0, 120, 0xFF, 0xC4, 0, 30), data);
        acceleration = data.getBeaconSensorData().getAcceleration();
        assertEquals(480, acceleration.getX());
        assertEquals(-240, acceleration.getY());
        assertEquals(120, acceleration.getZ());

        // On a v3 record a lone 0xFF in the sensor bytes yields a service frame, while on v2 the
        // same marker starts an environment frame.
        assertTrue(scan(NAME + "BBjxKF " + MAC, own(0x02, 0x03, 90, 0xFF), null).isServiceFrameEnabled());
        // v2 environment frame: marker 0xFF, temperature in tenths
        sensor = scan(NAME + "BBjxKF " + MAC, own(0x01, 0x03, 90, 0xFF, 0x03, 0xF5, 0xFF, 0xFF, 0xFF, 0xFF, 0x06), null).getBeaconSensorData();
        assertEquals(1013f, sensor.getAirPressure(), 0.001f);
        // The two 0xFF light bytes give Integer.MIN_VALUE rather than a number.
        assertEquals(Integer.MIN_VALUE, sensor.getLight());
        // 0x03F5 is 1013, and the closing 0xFF 0x06 read as a signed pair is -250 tenths, that is
        // -25.0.
        assertEquals(-25.0f, sensor.getTemperature(), 0.001f);
    }

    @Test
    public void eddystoneUidUrlTlmGatherInOneObject() {
        // In the UID frame, 0xEC as a signed byte is -20, the tx power asserted below; ten
        // namespace bytes and six instance bytes follow.
        DiscoveryData data = scan(null, eddystone(0x17, 0x00, 0xEC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6), null);
        // "https://" "example" ".com"
        scan(null, eddystone(14, 0x10, 0xEC, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07), data);
        // TLM v0: 3000 mV, 23.5 °C, 256 packets, 3000 deciseconds
        scan(null, eddystone(0x11, 0x20, 0x00, 0x0B, 0xB8, 0x17, 0x80, 0, 0, 1, 0, 0, 0, 0x0B, 0xB8), data);
        EddystoneData eddystone = data.getEddystoneData();
        assertEquals("0102030405060708090A", eddystone.getUidNamespace());
        assertEquals("A1A2A3A4A5A6", eddystone.getUidInstance());
        assertEquals(-20, eddystone.getTxPower());
        assertEquals("https://example.com", eddystone.getUrl());
        assertEquals(3000, eddystone.getBattery());
        assertEquals(23.5f, eddystone.getTemperature(), 0.001f);
        assertEquals(256, eddystone.getPackets());
        assertEquals(300f, eddystone.getActiveTime(), 0.001f);
        assertEquals(-61, data.getRssi()); // the mean of -60, -61 and -62
        assertTrue(data.getFrameWarnings().isEmpty());
        // the Eddystone configuration service advert
        assertTrue(scan(null, bytes(0x02, 0x01, 0x06, 0x11, 0x07, 0xD8, 0x81, 0xC9, 0x1A, 0xB9, 0x99, 0x96, 0xAB, 0xBA,
                0x40, 0x86, 0x87, 0x80, 0x20, 0x0C, 0xEE), null).getEddystoneData().isServiceFrameEnabled());
    }

    @Test
    public void iBeacon() {
        // 0x4C followed by 0x00 is the company id the parser accepts, while 0x4D is rejected
        // further down. Major 0x0102 is 258, minor 0x0007 is 7, and 0xC5 is -59 as a signed byte.
        DiscoveryData data = scan(null, iBeacon(0x4C, 0x01, 0x02, 0x00, 0x07, 0xC5), null);
        IBeaconData iBeacon = data.getiBeaconData();
        assertEquals(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"), iBeacon.getUuid());
        assertEquals(258, iBeacon.getMajor());
        assertEquals(7, iBeacon.getMinor());
        assertEquals(-59, iBeacon.getMeasuredPower());
        // the first frame's values stay for the data object
        assertEquals(258, scan(null, iBeacon(0x4C, 0x09, 0x09, 0x00, 0x07, 0xC5), data).getiBeaconData().getMajor());
    }

    @Test
    public void rejectedFramesLeaveAWarningAndNoData() {
        // Each case corrupts one byte of an otherwise accepted record, or gives a record that is
        // too short or a frame that is wrong. Each expects the named text at the end of the latest
        // warning and no frame data at all.
        byte[] firstBlock = own(0x02, 0x06, 50);
        firstBlock[0] = 0x03;
        byte[] otherService = eddystone(0x17, 0x00);
        // Replacing the service data's 0xFEAA with 0x180F makes the service unknown to the parser.
        otherService[9] = 0x0F;
        otherService[10] = 0x18;
        byte[] thirdBlock = own(0x02, 0x06, 50);
        thirdBlock[7] = 0x16;
        byte[] secondBlock = own(0x02, 0x06, 50);
        secondBlock[3] = 0x05;
        Object[][] cases = {
                {new byte[20], "scanRecord not long enough"},
                {firstBlock, "first block invalid"},
                {secondBlock, "second block invalid"},
                {otherService, "unknown manufacturer"},
                {thirdBlock, "third block invalid"},
                {own(0x02, 0x03, 90, 0x40), "invalid sensor data"},
                {eddystone(0x17, 0x30), "invalid eddystone frame"},
                {iBeacon(0x4D, 0, 1, 0, 1, 0xC5), "invalid ibeacon manufacturer"},
        };
        for (Object[] c : cases) {
            DiscoveryData data = scan(null, (byte[]) c[0], null);
            assertTrue((String) c[1], data.getFrameWarnings().getLast().endsWith((String) c[1]));
            assertNull(data.getBeaconSensorData());
            assertNull(data.getEddystoneData());
            assertNull(data.getiBeaconData());
        }
    }

    private DiscoveryData scan(String name, byte[] record, DiscoveryData previous) {
        // Every scan uses this one address, which matches MAC; only the name and the record vary.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("1F:E1:23:BE:C3:0A");
        shadowOf(device).setName(name);
        return parser.parseData(device, --rssi, record, previous, settings);
    }

    private static byte[] bytes(int... values) {
        // Records are always 31 bytes, zero-padded after the given values; more than 31 values
        // throw ArrayIndexOutOfBoundsException.
        byte[] record = new byte[31];
        for (int i = 0; i < values.length; i++) {
            record[i] = (byte) values[i];
        }
        return record;
    }

    /** flags, 16-bit service 0xB000, manufacturer data of 0x024F; sensor bytes from index 23 */
    private static byte[] own(int product, int firmwareBase, int battery, int... sensor) {
        // Indices 18 and 20 get fixed values, while firmwareBase goes to index 19 and battery to
        // index 21.
        byte[] record = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0x00, 0xB0, 0x17, 0xFF, 0x4F, 0x02, product);
        record[18] = 5;
        record[19] = (byte) firmwareBase;
        record[20] = 1;
        record[21] = (byte) battery;
        for (int i = 0; i < sensor.length; i++) {
            record[23 + i] = (byte) sensor[i];
        }
        return record;
    }

    /** flags, 16-bit service 0xFEAA, service data of the given length from index 11 on */
    private static byte[] eddystone(int length, int... frame) {
        // length is the service data's length byte at index 7, so each Eddystone case passes its
        // own frame size, such as 0x17 for the UID frame.
        byte[] record = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xFE, length, 0x16, 0xAA, 0xFE);
        for (int i = 0; i < frame.length; i++) {
            record[11 + i] = (byte) frame[i];
        }
        return record;
    }

    private static byte[] iBeacon(int company, int major1, int major2, int minor1, int minor2, int power) {
        // The manufacturer block is 0x1A bytes long: the company byte, 0x00 0x02 0x15, the UUID
        // 00112233-4455-6677-8899-AABBCCDDEEFF used throughout, then major, minor and power.
        return bytes(0x02, 0x01, 0x06, 0x1A, 0xFF, company, 0x00, 0x02, 0x15,
                0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF,
                major1, major2, minor1, minor2, power);
    }
}
