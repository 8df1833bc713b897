/*
 * Turns one Bluetooth LE discovery result into a filled DiscoveryData object: the device, its
 * signal strength, its advertised name and the first 31 bytes of its raw scan record. parseData
 * drives the work. It stamps signal, time and address, decodes the name through parseScanResponse,
 * then routes the scan record by its block-length bytes to the welnovan, Eddystone or iBeacon
 * parser. A DiscoveryData passed back in is updated rather than replaced, so repeated scans of one
 * device merge into it. Once-only frames are skipped after the first, button presses and peak
 * sensor readings accumulate, and rejected frames append text entries to its frame warnings. The
 * frame parsers catch their own exceptions and report success as a boolean; the only fields are
 * the logger and the hex digit table.
 */
package com.welnovan.sdk.info;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds no per-device state; everything decoded goes into the DiscoveryData argument, which
 * callers keep between scans of the same device.
 */
class DiscoveryDataParser {

    private final SdkLogger sdkLogger = new SdkLogger(DiscoveryDataParser.class.getSimpleName());

    /**
     * Returns the given discoveryData when it is non-null, otherwise a new one. settings must be
     * non-null because it is read before any check. Battery and tx power decoded from the name can
     * later be overwritten by values in the welnovan scan record, since the record is parsed
     * second.
     */
    public DiscoveryData parseData(BluetoothDevice btDevice, int rssi, byte[] scanRecord, DiscoveryData discoveryData, DiscoverySettings settings) {
        String deviceName = btDevice.getName();

        sdkLogger.debug("parseData.deviceName "+deviceName+", scanRecord: "+ dataToHexString(scanRecord));

        // Creating the object only when none is passed lets callers feed every advertisement of
        // one device into a single accumulating object.
        if(discoveryData == null) discoveryData = new DiscoveryData();

        // The int RSSI is narrowed to short through its decimal text, so -67 becomes "-67" and
        // then -67. A value outside the short range would throw NumberFormatException out of
        // parseData, since nothing here catches it. The settings flag decides whether setRssi
        // averages.
        discoveryData.setRssi(Short.parseShort(""+rssi),settings.isCalculatingRssiAverage());
        discoveryData.setDeviceFoundDate(System.currentTimeMillis());
        discoveryData.setDevice(btDevice);

        String macAddr = btDevice.getAddress();
        // Colons are removed, so the usual 17-character colon form is stored as 12 hex characters.
        // A null address leaves any earlier value in place.
        if(macAddr != null) discoveryData.setMacAddress(macAddr.replace(":", ""));

        if (deviceName != null) {
            discoveryData.setDeviceName(deviceName);

            // Runs only for a non-null name; it then sets the secure-beacon flag true exactly when
            // the value TagFormat extracts equals the twelve-character constant compared here.
            // With a null name, the flag keeps its earlier value.
            String welnovanMac = TagFormat.extractWelnovanMac(deviceName);
            discoveryData.setSecureBeacon("XXXXXXXXXXXX".equals(welnovanMac));
        }

        // parse data
        parseScanResponse(deviceName,discoveryData);
        // Runs after the name has been parsed because parseWelnovan reads the type set from the name
        // and may then replace it with the type derived from the firmware bytes.
        parseScanRecord(scanRecord,discoveryData,settings);

        return discoveryData;
    }

    ////////////////////////////////////////////////////////////////

    private boolean parseScanResponse(String responseString, DiscoveryData discoveryData) {
        // Returns true only when all four name fields were decoded, and parseData ignores the
        // result. Null names and names shorter than 13 characters are rejected because the six
        // data characters are read from indices 7 to 12.
        if(responseString == null) {
            sdkLogger.debug("scanResponse is null");
            return false;
        }

        if(responseString.length() < 13) {
            sdkLogger.debug("scanResponse has invalid length");
            return false;
        }

        // The name must look like "welnovan" plus one separator and six data characters. The
        // character at index 6 and data index 3 are skipped. For example, data "BSc0UF" gives
        // BEACON_SMART, interval 300, battery 100 and tx power 0.
        if(responseString.substring(0, 6).equals("welnovan")) {
            // Unknown characters are not errors. Each lookup falls back to its own default: type
            // NOBLUKII, interval 0, battery 0, tx power Short.MIN_VALUE. The method still returns
            // true.
            try {
                // get data string
                String dataString = responseString.substring(7, 13);
                sdkLogger.debug("parseScanResponse.dataString: "+dataString);

                // get type
                String typeToParse = dataString.substring(0,1);
                String beaconTypeToParse = dataString.substring(1,2);
                String type = getType(typeToParse, beaconTypeToParse);

                sdkLogger.debug("parseScanResponse.type: "+typeToParse+beaconTypeToParse+" => "+type);
                discoveryData.setType(type);

                // get advertisement interval
                String advIntervalToParse = dataString.substring(2,3);
                int advInterval = getAdvInterval(advIntervalToParse);

                sdkLogger.debug("parseScanResponse.advInterval: "+advIntervalToParse+" => "+advInterval);
                discoveryData.setAdvInterval(advInterval);

                // get battery state
                String batteryLevelToParse = dataString.substring(4,5);
                int batteryLevel = getBattery(batteryLevelToParse);

                sdkLogger.debug("parseScanResponse.battery: "+batteryLevelToParse+" => "+batteryLevel);
                discoveryData.setBattery(batteryLevel);

                // get tx power
                String txPowerToParse = dataString.substring(5,6);
                short txPower = getTxPower(txPowerToParse);

                sdkLogger.debug("parseScanResponse.txPower: "+txPowerToParse+" => "+txPower);
                discoveryData.setTxPower(txPower);

                return true;
            } catch(Exception e) {
                sdkLogger.debug("parseScanResponse.error: "+e.getMessage());
            }
        } else {
            sdkLogger.debug("scanResponse is not welnovan");
        }

        return false;
    }

    /**
     * Maps the first data character to a type: "S" gives SENSOR, "K" gives KEY, "B" defers to the
     * second character, and anything else gives NOBLUKII. For the pair "BB" the result is
     * BEACON_SENSOR.
     */
    private String getType(String typeToParse, String beaconTypeToParse) {
        switch(typeToParse) {
            case "S":
                return "SENSOR";
            case "K":
                return "KEY";
            case "B":
                return getBeaconType(beaconTypeToParse);
            default:
                return "NOBLUKII";
        }
    }

    /**
     * Only an uppercase "B" selects BEACON_SENSOR. Every other second character, including
     * lowercase "b" or a digit, falls to BEACON_SMART.
     */
    private String getBeaconType(String beaconTypeToParse) {
        // beacon sensor
        if("B".equals(beaconTypeToParse)) {
            return "BEACON_SENSOR";
        } else {
            // smart beacon
            return "BEACON_SMART";
        }
    }

    /**
     * Reads the three-digit prefix of a product-2 firmware string, so "003.012" gives "003" and
     * therefore BEACON_SENSOR. Other prefixes give NOBLUKII, which parseWelnovan treats as "keep
     * the current type".
     */
    private String getTypeByFirmware(String firmwareString) {
        String firmwareRangeString = firmwareString.substring(0,3);
        switch(firmwareRangeString) {
            case "001":
                return "KEY";
            case "002":
                return "BEACON_SMART";
            case "003":
                return "BEACON_SENSOR";
            case "004":
                return "SENSOR";
            default:
                return "NOBLUKII";
        }
    }

    /**
     * Lowercase a to y step by 100 from 100 to 2500. Then z and uppercase A to N step by 500 from
     * 3000 to 10000. For example, "j" gives 1000 and "C" gives 4500. Any other character, such as
     * uppercase O or a digit, yields 0.
     */
    private int getAdvInterval(String advIntervalToParse) {
        switch(advIntervalToParse) {
            case "a":
                return 100;
            case "b":
                return 200;
            case "c":
                return 300;
            case "d":
                return 400;
            case "e":
                return 500;
            case "f":
                return 600;
            case "g":
                return 700;
            case "h":
                return 800;
            case "i":
                return 900;
            case "j":
                return 1000;
            case "k":
                return 1100;
            case "l":
                return 1200;
            case "m":
                return 1300;
            case "n":
                return 1400;
            case "o":
                return 1500;
            case "p":
                return 1600;
            case "q":
                return 1700;
            case "r":
                return 1800;
            case "s":
                return 1900;
            case "t":
                return 2000;
            case "u":
                return 2100;
            case "v":
                return 2200;
            case "w":
                return 2300;
            case "x":
                return 2400;
            case "y":
                return 2500;
            case "z":
                return 3000;
            case "A":
                return 3500;
            case "B":
                return 4000;
            case "C":
                return 4500;
            case "D":
                return 5000;
            case "E":
                return 5500;
            case "F":
                return 6000;
            case "G":
                return 6500;
            case "H":
                return 7000;
            case "I":
                return 7500;
            case "J":
                return 8000;
            case "K":
                return 8500;
            case "L":
                return 9000;
            case "M":
                return 9500;
            case "N":
                return 10000;
            default:
                return 0;
        }
    }

    /**
     * Letters A to U step by 5 from 0 to 100, so "K" gives 50, and "Z" also gives 100. Any other
     * character leaves the initial 0, which cannot be told apart from "A".
     */
    private int getBattery(String batteryLevelToParse) {
        int batteryLevel = 0;
        switch(batteryLevelToParse) {
            case "A":
                batteryLevel = 0;
                break;
            case "B":
                batteryLevel = 5;
                break;
            case "C":
                batteryLevel = 10;
                break;
            case "D":
                batteryLevel = 15;
                break;
            case "E":
                batteryLevel = 20;
                break;
            case "F":
                batteryLevel = 25;
                break;
            case "G":
                batteryLevel = 30;
                break;
            case "H":
                batteryLevel = 35;
                break;
            case "I":
                batteryLevel = 40;
                break;
            case "J":
                batteryLevel = 45;
                break;
            case "K":
                batteryLevel = 50;
                break;
            case "L":
                batteryLevel = 55;
                break;
            case "M":
                batteryLevel = 60;
                break;
            case "N":
                batteryLevel = 65;
                break;
            case "O":
                batteryLevel = 70;
                break;
            case "P":
                batteryLevel = 75;
                break;
            case "Q":
                batteryLevel = 80;
                break;
            case "R":
                batteryLevel = 85;
                break;
            case "S":
                batteryLevel = 90;
                break;
            case "T":
                batteryLevel = 95;
                break;
            case "U":
                batteryLevel = 100;
                break;
            case "Z":
                batteryLevel = 100;
                break;
        }
        return batteryLevel;
    }

    /**
     * A to F count down from 5 to 0, and G to K drop by 3 from -3 to -15. L is -21 and M is -23.
     * Unrecognised characters yield Short.MIN_VALUE, which stays distinct from the real level 0
     * given by "F".
     */
    private short getTxPower(String txPowerToParse) {
        short txPower;
        switch(txPowerToParse) {
            case "A":
                txPower = 5;
                break;
            case "B":
                txPower = 4;
                break;
            case "C":
                txPower = 3;
                break;
            case "D":
                txPower = 2;
                break;
            case "E":
                txPower = 1;
                break;
            case "F":
                txPower = 0;
                break;
            case "G":
                txPower = -3;
                break;
            case "H":
                txPower = -6;
                break;
            case "I":
                txPower = -9;
                break;
            case "J":
                txPower = -12;
                break;
            case "K":
                txPower = -15;
                break;
            case "L":
                txPower = -21;
                break;
            case "M":
                txPower = -23;
                break;
            default:
                txPower = Short.MIN_VALUE;
                break;
        }
        return txPower;
    }

    ////////////////////////////////////////////////////////////////

    private boolean parseScanRecord(byte[] scanRecord, DiscoveryData discoveryData, DiscoverySettings settings) {
        // Returns true only when a sub-parser accepted the frame. Rejections add a frame warning,
        // except when a scan type is switched off in the settings, which is only logged at debug
        // level.
        try {
            if(scanRecord == null) {
                sdkLogger.debug("scanRecord null: "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add("scanRecord null");
                return false;
            }

            // Records shorter than 31 bytes are rejected because the sub-parsers index up to byte
            // 30. Longer records are cut to exactly 31 bytes below, so no parser reads past that
            // point.
            if(scanRecord.length < 31) {
                sdkLogger.debug("scanRecord not long enough: "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": scanRecord not long enough");
                return false;
            }

            // force exact length
            byte[] scanRecordCopy = Arrays.copyOf(scanRecord, 31);

            // parse first device type block
            if(scanRecordCopy[0] == 2) {
                // parse second device type block
                if(scanRecordCopy[3] == 3) {
                    // Reached when byte 0 is 2 and byte 3 is 3. Bytes 10 and 9 are joined high
                    // byte first, so 0xAA at index 9 and 0xFE at index 10 give "feaa". %02x prints
                    // a negative byte in its two-digit unsigned form, so 0xFE appears as "fe", not
                    // a sign-extended value.
                    String manufacturerData = String.format("%02x", scanRecordCopy[10]) + String.format("%02x", scanRecordCopy[9]);

                    // "024f" goes to the welnovan parser whatever the settings, while "feaa" is
                    // parsed only when Eddystone scanning is on. Any other pair adds an
                    // unknown-manufacturer warning.
                    switch(manufacturerData) {
                        case "024f":
                            return parseWelnovan(scanRecordCopy,discoveryData,settings);
                        case "feaa":
                            if(settings.isScanEddystoneData()) return parseEddystone(scanRecordCopy,discoveryData);
                            sdkLogger.debug("parseScanRecord: eddystone scan is off: "+discoveryData.getDeviceName());
                            break;
                        default:
                            sdkLogger.debug("parseScanRecord: unknown manufacturer: " + manufacturerData + ": " + discoveryData.getDeviceName());
                            discoveryData.getFrameWarnings().add(dataToHexString(scanRecordCopy)+": unknown manufacturer");
                            break;
                    }
                } else if(scanRecordCopy[3] == 17) {
                    // A second block of length 17 is treated as an Eddystone service frame, which
                    // parseEddystoneServiceFrame then checks byte for byte.
                    if(settings.isScanEddystoneData()) return parseEddystoneServiceFrame(scanRecordCopy,discoveryData);
                    sdkLogger.debug("parseScanRecord: eddystone scan is off: "+discoveryData.getDeviceName());
                } else if(scanRecordCopy[3] == 26) {
                    // parse third device type block
                    String manufacturerData = String.format("%02x", scanRecordCopy[5]) + String.format("%02x", scanRecordCopy[6]) + String.format("%02x", scanRecordCopy[7]) + String.format("%02x", scanRecordCopy[8]);

                    // Bytes 5 to 8 are compared as one hex string. Only the sequence 4C 00 02 15
                    // counts as iBeacon, and it is parsed only when iBeacon scanning is on.
                    if(manufacturerData.equals("4c000215")) {
                        if(settings.isScanIBeaconData()) return parseIBeacon(scanRecordCopy,discoveryData);
                        sdkLogger.debug("parseScanRecord: iBeacon scan is off: "+discoveryData.getDeviceName());
                    } else {
                        sdkLogger.debug("parseScanRecord: unknown manufacturer: " + manufacturerData + ": " + discoveryData.getDeviceName());
                        discoveryData.getFrameWarnings().add(dataToHexString(scanRecordCopy)+": unknown manufacturer");
                    }
                } else {
                    // Any other second-block length is rejected. This warning shows the full input
                    // record rather than the 31-byte copy.
                    sdkLogger.debug("second block has invalid length: "+discoveryData.getDeviceName());
                    discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": second block invalid");
                }
            } else {
                // The first block must have length 2; anything else stops parsing here.
                sdkLogger.debug("first block has invalid length: "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add(dataToHexString(scanRecordCopy)+": first block invalid");
            }
        } catch(Exception e) {
            sdkLogger.error("parseScanRecord.error: "+e.getMessage());
            discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": scanrecord parse error");
        }

        return false;
    }

    /**
     * Byte 11 is the product id; 1 and 2 are accepted and every other value is rejected with a
     * warning. Returns true for KEY devices, and for beacons whose sensor frame decoded or that
     * sent the 0xFF marker on product 2. SENSOR and NOBLUKII devices get product, firmware,
     * battery and service mode set, but the method returns false.
     */
    private boolean parseWelnovan(byte[] scanRecord, DiscoveryData discoveryData, DiscoverySettings settings) {
        try {
            // Byte 7, the length of the third block, must be 23 for a welnovan frame.
            if(scanRecord[7] != 23) {
                sdkLogger.debug("parseWelnovan: third block has invalid length: "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": third block invalid");
                return false;
            }

            switch(scanRecord[11]) {
                case 0x01:
                    discoveryData.setProduct("2.0");
                    break;
                case 0x02:
                    discoveryData.setProduct("3.0");
                    break;
                default:
                    sdkLogger.debug("parseWelnovan: unknown product id: "+discoveryData.getDeviceName());
                    discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": unknown product id");
                    return false;
            }

            // Hardware is read from byte 18 only for product 2; product 1 keeps whatever hardware
            // value the object already had.
            if(scanRecord[11] == 2) {
                discoveryData.setHardware(scanRecord[18]);
            }

            String firmware = null;

            // Product 1 firmware is two zero-padded decimal bytes run together, so bytes 3 and 12
            // give "0312". Product 2 uses three digits per byte joined by a dot, so 2 and 15 give
            // "002.015", whose "002" prefix then sets type BEACON_SMART. Masking with 0xFF keeps
            // bytes above 127 positive, so 0xC8 prints as 200.
            switch(scanRecord[11]) {
                case 0x01:
                    firmware = String.format(Locale.getDefault(),"%02d",scanRecord[19]&0xFF) + String.format(Locale.getDefault(),"%02d",scanRecord[20]&0xFF);
                    break;
                case 0x02:
                    firmware = String.format(Locale.getDefault(),"%03d",scanRecord[19]&0xFF) +"."+ String.format(Locale.getDefault(),"%03d",scanRecord[20]&0xFF);

                    // set type by firmware label
                    String typeByFirmware = getTypeByFirmware(firmware);
                    // A NOBLUKII result leaves the type decoded from the device name untouched.
                    if(!typeByFirmware.equals("NOBLUKII")) discoveryData.setType(typeByFirmware);

                    break;
            }

            discoveryData.setFirmware(firmware);

            sdkLogger.debug("parseWelnovan.firmware: "+firmware);

            // get battery
            int battery = scanRecord[21]&0x7F;
            // Byte 21 packs the battery in its low seven bits and the service-mode flag in its top
            // bit, so 0xE4 gives battery 100 with service mode on. Values from 101 to 127 are
            // ignored, keeping the earlier battery, such as the one decoded from the name.
            if(battery <= 100) discoveryData.setBattery(battery);

            // device in service mode
            discoveryData.setServiceMode((scanRecord[21]&0x80) == 0x80);

            // The type decides what bytes 23 onward mean: key state for KEY, and sensor frames for
            // both beacon types.
            if(discoveryData.getType().equals("KEY")) {
                KeyData keyData = discoveryData.getKeyData();
                // The stored KeyData is reused, so the button flag stays true once any scan
                // reported a press, because it is ORed with byte 27 below. Time sync and mode are
                // overwritten on every scan.
                if(keyData == null) keyData = new KeyData();

                // parse time sync support
                keyData.setTimeSync(scanRecord[23] == 0x01);

                // parse keyMode
                String keyMode = "OFF";
                // Modes are checked in priority order. SECURE needs bytes 25 and 26 whose AND is
                // 1, such as both being 0x01. Next, byte 26 alone gives SECURE_PREPARED, byte 25
                // alone gives PAIRING, and byte 24 gives CONVENIENCE. With none set the mode stays
                // OFF, and 25=26=1 wins even when byte 24 is also 1.
                if((scanRecord[25]&scanRecord[26]) == 0x01) keyMode = "SECURE";
                else if(scanRecord[26] == 0x01) keyMode = "SECURE_PREPARED";
                else if(scanRecord[25] == 0x01) keyMode = "PAIRING";
                else if(scanRecord[24] == 0x01) keyMode = "CONVENIENCE";
                sdkLogger.debug("parseWelnovan: keyMode="+keyMode);
                keyData.setMode(keyMode);

                // save key data
                discoveryData.setKeyData(keyData);

                // parse push button status
                keyData.setButtonPushed(keyData.isButtonPushed() | (scanRecord[27] == 0x01));

                return true;
            } else if(discoveryData.getType().equals("BEACON_SMART") || discoveryData.getType().equals("BEACON_SENSOR")) {
                // When beacon-sensor scanning is off, sensor bytes are skipped and the method
                // returns false without adding a warning.
                if(settings.isScanBeaconSensorData()) {
                    BeaconSensorData beaconSensorData = discoveryData.getBeaconSensorData();
                    // Reusing the stored BeaconSensorData lets the acceleration and magnetism
                    // parsers compare each reading against the previous peak.
                    if(beaconSensorData == null) beaconSensorData = new BeaconSensorData();

                    boolean validBeaconSensorData = false;

                    // parse sensor data
                    if(scanRecord[11] == 2) {
                        // For product 2, byte 23 names the frame kind: 0x10 is environment, 0x20
                        // acceleration and 0x30 magnetism. 0xFF sets the service-frame flag and
                        // returns true without touching sensor data. Any other value leaves
                        // validBeaconSensorData false and ends in a warning.
                        switch(scanRecord[23]&0xFF) {
                            case 0x10:
                                validBeaconSensorData = parseSensorsEnvironment_V3(scanRecord,beaconSensorData);
                                break;
                            case 0x20:
                                validBeaconSensorData = parseSensorsAcceleration(scanRecord,beaconSensorData);
                                break;
                            case 0x30:
                                validBeaconSensorData = parseSensorsMagnetism(scanRecord,beaconSensorData);
                                break;
                            case 0xFF:
                                discoveryData.setServiceFrameEnabled(true);
                                return true;
                        }
                    } else {
                        // Product 1 knows only 0xFF, which here selects the older environment
                        // layout rather than a service frame.
                        switch(scanRecord[23]&0xFF) {
                            case 0xFF:
                                validBeaconSensorData = parseSensorsEnvironment_V2(scanRecord, beaconSensorData);
                                break;
                        }
                    }

                    // The sensor object is attached only after a successful parse, so a fresh
                    // object created for a bad frame is simply dropped.
                    if(validBeaconSensorData) {
                        // parsing successfully done => add sensor data to discovery data object
                        discoveryData.setBeaconSensorData(beaconSensorData);
                        return true;
                    } else {
                        sdkLogger.debug("parseWelnovan: beaconsensor has no data: "+discoveryData.getDeviceName());
                        discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": invalid sensor data");
                    }
                } else {
                    sdkLogger.debug("parseWelnovan: beaconsensor scan is off: "+discoveryData.getDeviceName());
                }
            }
        } catch(Exception e) {
            sdkLogger.error("parseWelnovan.error: "+e.getMessage());
            discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": welnovan parse error");
        }

        return false;
    }

    /**
     * Reads big-endian fields: pressure from bytes 24–25, light 26–27, humidity 28 and temperature
     * 29–30. A leading 0xFF marks pressure, light or humidity as absent, and 0x80 in byte 29 marks
     * temperature absent. Returns true if any field was present. Pressure and light are unsigned,
     * so 0x03 0xF2 gives 1010.
     */
    private boolean parseSensorsEnvironment_V2(byte[] scanRecord, BeaconSensorData beaconSensorData) {
        try {
            boolean validData = false;

            if((scanRecord[24]&0xFF) != 0xFF) {
                int airPressure = doubleByteToInt(scanRecord[24],scanRecord[25]);
                beaconSensorData.setAirPressure(airPressure);

                sdkLogger.debug("parseSensorsEnvironment_V2.airPressure: "+airPressure);

                validData = true;
            }

            if((scanRecord[26]&0xFF) != 0xFF) {
                int light = doubleByteToInt(scanRecord[26],scanRecord[27]);
                beaconSensorData.setLight(light);

                sdkLogger.debug("parseSensorsEnvironment_V2.light: "+light);

                validData = true;
            }

            if((scanRecord[28]&0xFF) != 0xFF) {
                int humidity = doubleByteToInt((byte)0x00,scanRecord[28]);
                beaconSensorData.setHumidity(humidity);

                sdkLogger.debug("parseSensorsEnvironment_V2.humidity: "+humidity);

                validData = true;
            }

            if((scanRecord[29]&0xFF) != 0x80) {
                // Temperature is a signed count of tenths: 0x00 0xE1 gives 225, so 22.5, and 0xFF
                // 0x9C gives -100, so -10.0. The short cast restores the sign that doubleByteToInt
                // drops.
                float temperature = (short) doubleByteToInt(scanRecord[29],scanRecord[30]);
                temperature = temperature/10f;

                beaconSensorData.setTemperature(temperature);

                sdkLogger.debug("parseSensorsEnvironment_V2.temperature: "+temperature);

                validData = true;
            }

            return validData;
        } catch(Exception e) {
            sdkLogger.error("parseSensorsEnvironment_V2.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Uses the same byte positions as V2, but pressure is signed tenths and temperature is signed
     * 1/256 units. Temperature counts as absent only when both its bytes are 0xFF.
     */
    private boolean parseSensorsEnvironment_V3(byte[] scanRecord, BeaconSensorData beaconSensorData) {
        try {
            boolean validData = false;

            if((scanRecord[24]&0xFF) != 0xFF) {
                // 0x27 0x74 is 10100, giving 1010.0. The rounding step trims float noise from the
                // division back to one decimal.
                float airPressure = (short) doubleByteToInt(scanRecord[24],scanRecord[25]);
                airPressure = airPressure/10f;

                airPressure = (float) (Math.round(airPressure*10.0)/10.0);

                beaconSensorData.setAirPressure(airPressure);

                sdkLogger.debug("parseSensorsEnvironment_V3.airPressure: "+airPressure);

                validData = true;
            }

            if((scanRecord[26]&0xFF) != 0xFF) {
                int light = doubleByteToInt(scanRecord[26],scanRecord[27]);
                beaconSensorData.setLight(light);

                sdkLogger.debug("parseSensorsEnvironment_V3.light: "+light);

                validData = true;
            }

            if((scanRecord[28]&0xFF) != 0xFF) {
                int humidity = doubleByteToInt((byte)0x00,scanRecord[28]);
                beaconSensorData.setHumidity(humidity);

                sdkLogger.debug("parseSensorsEnvironment_V3.humidity: "+humidity);

                validData = true;
            }

            if((scanRecord[29]&0xFF) != 0xFF || (scanRecord[30]&0xFF) != 0xFF) {
                // 0x16 0x80 is 5760, and 5760/256 = 22.5. 0xFF 0x80 is -128 after the short cast,
                // giving -0.5.
                float temperature = (short) doubleByteToInt(scanRecord[29],scanRecord[30]);
                temperature = temperature/256f;

                beaconSensorData.setTemperature(temperature);

                sdkLogger.debug("parseSensorsEnvironment_V3.temperature: "+temperature);

                validData = true;
            }

            return validData;
        } catch(Exception e) {
            sdkLogger.error("parseSensorsEnvironment_V3.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Byte 24 is the range, and each signed raw axis is multiplied by range/2 using integer
     * division. So range 4 doubles every value, while range 1 makes the factor 0 and nothing is
     * ever stored. Returns true once the bytes are read, whether or not the stored peak changed.
     */
    private boolean parseSensorsAcceleration(byte[] scanRecord, BeaconSensorData beaconSensorData) {
        try {
            byte range = scanRecord[24];
            sdkLogger.debug("parseSensorsAcceleration.range: "+range);

            AxisData acceleration = beaconSensorData.getAcceleration();

            // A fresh AxisData starts at zero, so its product is 0 and the first reading is kept
            // only if none of its axes is zero.
            if(acceleration == null) {
                acceleration = new AxisData();
                acceleration.setX(0);
                acceleration.setY(0);
                acceleration.setZ(0);
            }

            short x = (short) doubleByteToInt(scanRecord[25],scanRecord[26]);
            sdkLogger.debug("parseSensorsAcceleration.rawX: "+x);

            short y = (short) doubleByteToInt(scanRecord[27],scanRecord[28]);
            sdkLogger.debug("parseSensorsAcceleration.rawY: "+y);

            short z = (short) doubleByteToInt(scanRecord[29],scanRecord[30]);
            sdkLogger.debug("parseSensorsAcceleration.rawZ: "+z);

            // keep the reading whose product of axes is larger than the saved one
            long newVector = (long) x * (range/2) * y * (range/2) * z * (range/2);
            // Stored axes equal to Integer.MIN_VALUE count as 0. Example: range 4 with raw x=10,
            // y=20, z=30 gives 20*40*60 = 48000, which beats 0 for a fresh object, so 20, 40 and
            // 60 are stored. Casting the first factor to long makes the whole product long
            // arithmetic.
            long oldVector = (long) (acceleration.getX() != Integer.MIN_VALUE ? acceleration.getX() : 0) * (acceleration.getY() != Integer.MIN_VALUE ? acceleration.getY() : 0) * (acceleration.getZ() != Integer.MIN_VALUE ? acceleration.getZ() : 0);
            if(Math.abs(newVector) > Math.abs(oldVector)) {
                // scale raw values by half the range
                int maxX = x * (range/2);
                acceleration.setX(maxX);

                sdkLogger.debug("parseSensorsAcceleration.maxX: "+maxX);

                int maxY = y * (range/2);
                acceleration.setY(maxY);

                sdkLogger.debug("parseSensorsAcceleration.maxY: "+maxY);

                int maxZ = z * (range/2);
                acceleration.setZ(maxZ);

                sdkLogger.debug("parseSensorsAcceleration.maxZ: "+maxZ);

                beaconSensorData.setAcceleration(acceleration);
            }

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseSensorsAcceleration.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Reads the same axis bytes 25 to 30 as acceleration, but stores the raw signed values without
     * any range scaling.
     */
    private boolean parseSensorsMagnetism(byte[] scanRecord, BeaconSensorData beaconSensorData) {
        try {
            AxisData magnetism = beaconSensorData.getMagnetism();

            // As with acceleration, a zeroed start means the first reading with no zero axis
            // becomes the peak.
            if(magnetism == null) {
                magnetism = new AxisData();
                magnetism.setX(0);
                magnetism.setY(0);
                magnetism.setZ(0);
            }

            short x = (short) doubleByteToInt(scanRecord[25],scanRecord[26]);
            sdkLogger.debug("parseSensorsMagnetism.rawX: "+x);

            short y = (short) doubleByteToInt(scanRecord[27],scanRecord[28]);
            sdkLogger.debug("parseSensorsMagnetism.rawY: "+y);

            short z = (short) doubleByteToInt(scanRecord[29],scanRecord[30]);
            sdkLogger.debug("parseSensorsMagnetism.rawZ: "+z);

            // keep the reading whose product of axes is larger than the saved one
            long newVector = (long) x * (range/2) * y * (range/2) * z * (range/2);
            long oldVector = (long) (magnetism.getX() != Integer.MIN_VALUE ? magnetism.getX() : 0) * (magnetism.getY() != Integer.MIN_VALUE ? magnetism.getY() : 0) * (magnetism.getZ() != Integer.MIN_VALUE ? magnetism.getZ() : 0);
            if(Math.abs(newVector) > Math.abs(oldVector)) {
                magnetism.setX(x);
                sdkLogger.debug("parseSensorsMagnetism.maxX: "+x);

                magnetism.setY(y);
                sdkLogger.debug("parseSensorsMagnetism.maxY: "+y);

                magnetism.setZ(z);
                sdkLogger.debug("parseSensorsMagnetism.maxZ: "+z);

                beaconSensorData.setMagnetism(magnetism);
            }

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseSensorsMagnetism.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Copies bytes 4 to 20, the 17 bytes after the second block's length byte, and accepts only an
     * exact match with the fixed constant. Lower-casing is needed because dataToHexString emits
     * uppercase digits while the constant is lowercase.
     */
    private boolean parseEddystoneServiceFrame(byte[] scanRecord, DiscoveryData discoveryData) {
        try {
            byte[] serviceFrame = Arrays.copyOfRange(scanRecord, 4, 21);
            String serviceHexString = dataToHexString(serviceFrame).toLowerCase();
            if(serviceHexString.equals("07d881c91ab99996abba40868780200cee")) {
                EddystoneData eddystoneData = discoveryData.getEddystoneData();
                if(eddystoneData == null) {
                    sdkLogger.debug("parseEddystoneServiceFrame: create new data set");
                    eddystoneData = new EddystoneData();
                }

                // frame is valid
                eddystoneData.setServiceFrameEnabled(true);
                // Storing the object back attaches a newly created EddystoneData; an existing one
                // is set again unchanged.
                discoveryData.setEddystoneData(eddystoneData);

                sdkLogger.debug("parseEddystoneServiceFrame: eddystone service frame: "+discoveryData.getDeviceName());

                return true;
            } else {
                sdkLogger.warn("parseEddystoneServiceFrame: invalid service frame("+dataToHexString(serviceFrame)+"): "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": invalid eddystone service frame");
            }
        } catch(Exception e) {
            sdkLogger.error("parseEddystoneServiceFrame.error: "+e.getMessage());
            discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": eddystone service frame parse error");
        }

        return false;
    }

    /**
     * Byte 11 is the Eddystone frame type. The existing EddystoneData is reused so UID, URL and
     * TLM frames from separate advertisements build up one object. EID frames and unknown types
     * leave validData false, so they end in an invalid-frame warning.
     */
    private boolean parseEddystone(byte[] scanRecord, DiscoveryData discoveryData) {
        try {
            EddystoneData eddystoneData = discoveryData.getEddystoneData();
            if(eddystoneData == null) {
                sdkLogger.debug("parseEddystone: create new data set");
                eddystoneData = new EddystoneData();
            }

            boolean validData = false;

            switch(scanRecord[11]) {
                case 0x00:
                    // uid frame
                    validData = parseEddystoneUID(scanRecord,eddystoneData);
                    break;
                case 0x10:
                    // url frame
                    validData = parseEddystoneURL(scanRecord,eddystoneData);
                    break;
                case 0x20:
                    // tlm frame
                    validData = parseEddystoneTLM(scanRecord,eddystoneData);
                    break;
                case 0x30:
                    // EID
                    sdkLogger.debug("parseEddystone: frame type is EID");
                    break;
                default:
                    sdkLogger.debug("parseEddystone: unknown frame type: "+scanRecord[11]+": "+discoveryData.getDeviceName());
                    break;
            }

            // Only a frame that parsed, or had already been parsed, stores the object and returns
            // true.
            if(validData) {
                discoveryData.setEddystoneData(eddystoneData);
                return true;
            } else {
                sdkLogger.debug("parseEddystone: invalid frame: "+scanRecord[11]+": "+discoveryData.getDeviceName());
                discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": invalid eddystone frame");
            }
        } catch(Exception e) {
            sdkLogger.error("parseEddystone.error: "+e.getMessage());
            discoveryData.getFrameWarnings().add(dataToHexString(scanRecord)+": eddystone parse error");
        }

        return false;
    }

    /**
     * Byte 12 is the signed tx power, bytes 13 to 22 the 10-byte namespace (20 uppercase hex
     * characters), and bytes 23 to 28 the 6-byte instance (12 characters). Once a namespace is
     * stored, later UID frames are not read again but still return true.
     */
    private boolean parseEddystoneUID(byte[] scanRecord, EddystoneData eddystoneData) {
        try {
            if(eddystoneData.getUidNamespace() == null) {
                short txPower = (short) scanRecord[12];
                sdkLogger.debug("parseEddystoneUID.txPower: " + txPower);
                eddystoneData.setTxPower(txPower);

                String namespace = "";
                for (int i = 13; i <= 22; i++) {
                    namespace += String.format("%02X", scanRecord[i]);
                }
                sdkLogger.debug("parseEddystoneUID.namespace: " + namespace);
                eddystoneData.setUidNamespace(namespace);

                String instance = "";
                for (int i = 23; i <= 28; i++) {
                    instance += String.format("%02X", scanRecord[i]);
                }
                sdkLogger.debug("parseEddystoneUID.instance: " + instance);
                eddystoneData.setUidInstance(instance);
            } else {
                sdkLogger.debug("parseEddystoneUID: UID has already been parsed");
            }

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseEddystoneUID.error: "+e.getMessage());
        }

        return false;
    }

    private boolean parseEddystoneURL(byte[] scanRecord, EddystoneData eddystoneData) {
        try {
            if(eddystoneData.getUrl() == null) {
                short txPower = (short) scanRecord[12];
                sdkLogger.debug("parseEddystoneURL.txPower: " + txPower);
                eddystoneData.setTxPower(txPower);

                String url = "";

                String urlScheme = getEddystoneURLScheme(scanRecord[13]);
                // A scheme byte above 3 gives null, and the URL then has no prefix.
                if(urlScheme != null) {
                    url += urlScheme;
                }

                byte messageLength = scanRecord[7];
                // Unmappable bytes are dropped. A length byte large enough to push the index past
                // 30 throws, and the catch makes the method return false.
                for(int i = 14; i < 8+messageLength; i++) {
                    String urlChar = getEddystoneURLChar(scanRecord[i]);
                    if(urlChar != null) {
                        url += urlChar;
                    }
                }
                sdkLogger.debug("parseEddystoneURL.url: " + url);
                eddystoneData.setUrl(url);
            } else {
                sdkLogger.debug("parseEddystoneURL: URL has already been parsed");
            }

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseEddystoneURL.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Codes 0 to 13 expand to domain suffixes, with codes 0 to 6 adding a trailing slash. Bytes 33
     * to 126 are taken as ASCII characters. Because byte is signed, values 0x80 and above are
     * negative and fall through to null, as do codes 14 to 32.
     */
    private String getEddystoneURLChar(byte b) {
        // check if byte is in extra parsing list
        if((b >= 0 && b <= 13)) {
            switch((int)b) {
                case 0:
                    return ".com/";
                case 1:
                    return ".org/";
                case 2:
                    return ".edu/";
                case 3:
                    return ".net/";
                case 4:
                    return ".info/";
                case 5:
                    return ".biz/";
                case 6:
                    return ".gov/";
                case 7:
                    return ".com";
                case 8:
                    return ".org";
                case 9:
                    return ".edu";
                case 10:
                    return ".net";
                case 11:
                    return ".info";
                case 12:
                    return ".biz";
                case 13:
                    return ".gov";
            }
        }

        // check if byte is a printable ascii char, space excluded
        if(b > 32 && b < 127) {
            return String.valueOf((char)b);
        }

        // byte is not a valid URL byte
        sdkLogger.error("getEddystoneURLChar: unknown char: "+b+": "+((char)b));

        return null;
    }

    /**
     * TLM is decoded only while battery is still Integer.MIN_VALUE; after that, later TLM frames
     * just return true. Byte 12 is the TLM version: 0 is decoded, while 1 (encrypted) and any
     * other value return false.
     */
    private boolean parseEddystoneTLM(byte[] scanRecord, EddystoneData eddystoneData) {
        try {
            if(eddystoneData.getBattery() == Integer.MIN_VALUE) {
                switch (scanRecord[12]) {
                    // unencrypted TLM
                    case 0x00:
                        return parseEddystoneTLMUnencryted(scanRecord,eddystoneData);
                    // encrypted TLM
                    case 0x01:
                        sdkLogger.debug("parseEddystoneTLM: Encrypted TLM is not supported");
                        break;
                    default:
                        sdkLogger.debug("parseEddystoneTLM: invalid TLM version");
                        break;
                }
            } else {
                sdkLogger.debug("parseEddystoneTLM: TLM has already been parsed");
                return true;
            }
        } catch(Exception e) {
            sdkLogger.error("parseEddystoneTLM.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * All fields are big-endian. Battery is bytes 13–14 unsigned, and temperature is bytes 15–16
     * signed with 8 fractional bits, so 0x16 0x80 gives 22.5. Packets are bytes 17–20 unsigned
     * 32-bit, and active time is bytes 21–24 in tenths, so 0x00 0x00 0x8C 0xA0 = 36000 gives
     * 3600.0.
     */
    private boolean parseEddystoneTLMUnencryted(byte[] scanRecord, EddystoneData eddystoneData) {
        try {
            int battery = doubleByteToInt(scanRecord[13],scanRecord[14]);
            sdkLogger.debug("parseEddystoneTLMUnencryted.battery: "+battery);
            eddystoneData.setBattery(battery);

            float temperature = (short) doubleByteToInt(scanRecord[15],scanRecord[16]);
            temperature = temperature/256f;
            sdkLogger.debug("parseEddystoneTLMUnencryted.temperature: "+temperature);
            eddystoneData.setTemperature(temperature);

            long packets = fourBytesToInt(scanRecord[17],scanRecord[18],scanRecord[19],scanRecord[20]);
            sdkLogger.debug("parseEddystoneTLMUnencryted.packets: "+packets);
            eddystoneData.setPackets(packets);

            float activeTime = fourBytesToInt(scanRecord[21],scanRecord[22],scanRecord[23],scanRecord[24]);
            activeTime /= 10f;
            sdkLogger.debug("parseEddystoneTLMUnencryted.activeTime: "+activeTime);
            eddystoneData.setActiveTime(activeTime);

            // parse startup time
            long startupSince = (long) (System.currentTimeMillis()-(activeTime*1000));
            sdkLogger.debug("parseEddystoneTLMUnencryted.startupTime: "+(new Date(startupSince)).toString());

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseEddystoneTLMUnencryted.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Parsed once per DiscoveryData; later frames return true without reading. Bytes 9–24 hold the
     * UUID, 25–26 the major and 27–28 the minor, both unsigned from 0 to 65535. Byte 29 is the
     * signed measured power, so 0xC5 gives -59.
     */
    private boolean parseIBeacon(byte[] scanRecord, DiscoveryData discoveryData) {
        try {
            if(discoveryData.getiBeaconData() == null) {
                IBeaconData iBeaconData = new IBeaconData();

                // parse uuid
                UUID uuid = getUuidFromByteArray(Arrays.copyOfRange(scanRecord, 9, 25));
                sdkLogger.debug("parseIBeacon.uuid: " + uuid.toString());
                iBeaconData.setUuid(uuid);

                // parse major
                int major = doubleByteToInt(scanRecord[25], scanRecord[26]);
                sdkLogger.debug("parseIBeacon.major: " + major);
                iBeaconData.setMajor(major);

                // parse minor
                int minor = doubleByteToInt(scanRecord[27], scanRecord[28]);
                sdkLogger.debug("parseIBeacon.minor: " + minor);
                iBeaconData.setMinor(minor);

                // parse measured power
                short measuredPower = (short) scanRecord[29];
                sdkLogger.debug("parseIBeacon.measuredPower: " + measuredPower);
                iBeaconData.setMeasuredPower(measuredPower);

                // save iBeacon data
                discoveryData.setiBeaconData(iBeaconData);
            } else {
                sdkLogger.debug("parseIBeacon: iBeacon has already been parsed");
            }

            return true;
        } catch(Exception e) {
            sdkLogger.error("parseIBeacon.error: "+e.getMessage());
        }

        return false;
    }

    /**
     * Reads the first eight bytes as the high half and the next eight as the low half, in
     * ByteBuffer's default big-endian order. So the first array byte becomes the first two UUID
     * hex digits. Arrays shorter than 16 bytes throw BufferUnderflowException.
     */
    public UUID getUuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    ////////////////////////////////////////////////////////////////

    private String dataToHexString(byte[] scanRecord) {
        // Emits two uppercase digits per byte, high nibble first, so {0x0A, (byte)0xFF} gives
        // "0AFF". A null array gives null, which the warning concatenations then print as "null".
        if (scanRecord == null) return null;

        int i = 0,posAkt=0;
        char[] hexChars = new char[scanRecord.length * 2];
        while(i < scanRecord.length) {
            int v = scanRecord[i]&0xFF;
            hexChars[posAkt++] = hexArray[v >>> 4];
            hexChars[posAkt++] = hexArray[v & 0x0F];
            i++;
        }

        return new String(hexChars);
    }

    /**
     * Unsigned big-endian 16-bit result from 0 to 65535. Masking stops sign extension, so 0xFF
     * 0x9C gives 65436, and callers cast to short when they need -100.
     */
    private int doubleByteToInt(byte high, byte low) {
        return ((high&0xFF) <<8) | (low&0xFF);
    }

    /**
     * Each byte is widened to long before shifting, so a first byte of 0x80 or above cannot turn
     * the result negative. Four 0xFF bytes give 4294967295.
     */
    private long fourBytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return ((long)(b1&0xFF) <<24) | ((long)(b2&0xFF) <<16) | ((long)(b3&0xFF) <<8) | (long)(b4&0xFF);
    }

    /**
     * Codes 0 to 3 map to the four URL prefixes; any other code returns null, and the caller then
     * omits the prefix.
     */
    private String getEddystoneURLScheme(byte b) {
        switch((int)b) {
            case 0:
                return "http://www.";
            case 1:
                return "https://www.";
            case 2:
                return "http://";
            case 3:
                return "https://";
            default:
                return null;
        }
    }

    ////////////////////////////////////////////////////////////////

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

}
