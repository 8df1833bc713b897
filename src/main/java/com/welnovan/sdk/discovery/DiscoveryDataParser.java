/*
 * Turns one Bluetooth LE advertisement into fields on a DiscoveryData, creating that object on the
 * first sighting and otherwise merging into the one passed back in. parseData sets RSSI, time,
 * address and name fields. Unless minimal scanning is set, it then decodes the device name through
 * parseScanResponse and WelnovanCoding, and the first 31 scan-record bytes through
 * parseScanRecord. parseScanRecord picks a welnovan, Eddystone or iBeacon parser from length and
 * identifier bytes at fixed offsets, and DiscoverySettings switches each family on or off. Many
 * values persist across calls: states once ON stay ON, Eddystone UID, URL and TLM and iBeacon data
 * are read once, and acceleration and magnetism keep the largest reading. The two top-level
 * parsers catch exceptions, logging them and, in the scan-record path, adding frame warnings.
 */
package com.welnovan.sdk.discovery;

import android.bluetooth.BluetoothDevice;

import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.common.CommonState;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Decodes welnovan, Eddystone and iBeacon advertisements from fixed byte offsets in the first 31
 * bytes of a scan record.
 */
class DiscoveryDataParser {

    /**
     * Lookup table indexed by a 4-bit nibble value; its digits are uppercase, which is why the
     * service-frame check lowercases the hex string before comparing it.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The parser keeps no per-call state in fields; everything it learns goes into the
     * DiscoveryData passed through each call.
     */
    public DiscoveryDataParser() {
    }


    /**
     * Pass null on the first sighting of a device and the returned object on later ones so the
     * persisting fields accumulate. device and settings must be non-null. The rssi goes through a
     * decimal string into a short, so it must lie within -32768..32767 or Short.parseShort throws
     * NumberFormatException.
     */
    public DiscoveryData parseData(BluetoothDevice device, int rssi, byte[] scanRecord, DiscoveryData data, DiscoverySettings settings) {

        String deviceName = device.getName();
        BlkiLog.verbose("parseData.deviceName " + deviceName + ", scanRecord: " + dataToHexString(scanRecord));

        if (null == data) {
            data = new DiscoveryData();
        }

        data.setRssi(Short.parseShort(rssi + ""), settings.isCalculatingRssiAverage());
        data.setDeviceFoundDate(System.currentTimeMillis());

        data.setDevice(device);
        // Colons are stripped, so AA:BB:CC:DD:EE:FF is stored as AABBCCDDEEFF; a null address
        // leaves any earlier MAC in place.
        String deviceAddress = device.getAddress();
        if (null != deviceAddress) {
            data.setMacAddress(deviceAddress.replace(":", ""));
        }

        // The welnovan id and the secure-beacon state come only from the advertised name; a null
        // name leaves both untouched.
        if (null != deviceName) {
            data.setDeviceName(deviceName);
            data.setWelnovanId(Util.parseWelnovanTag(deviceName));

            if (Util.SECUREBEACON_MAC.equals(Util.extractWelnovanMac(deviceName))) {
                data.setSecureBeaconState(SecureBeaconState.ENCRYPTED);
            }

            BlkiLog.verbose("parseData.welnovanId " + data.getWelnovanId() + ", secureBeacon: " + data.getSecureBeaconState());
        }

        // Order matters: the name coding sets the subtype first, and parseWelnovan may overwrite
        // it from the firmware bytes, so a known record value wins over the name.
        if (!settings.isScanMinimalData()) {
           parseScanResponse(deviceName, data, settings);
            parseScanRecord(scanRecord, data, settings);
        } else {
            BlkiLog.verbose("parseData: minimal scan data only: " + data.getDeviceName());
        }

        return data;
    }

    /**
     * Decodes the advertised device name, passed in as scanResponseStr, when it starts with
     * Util.WELNOVAN_PREFIX. Null, short or foreign names return quietly. Any exception from
     * WelnovanCoding is logged as a warning only, without adding a frame warning.
     */
    private void parseScanResponse(String scanResponseStr, DiscoveryData data, DiscoverySettings settings) {
        if (null == scanResponseStr) {
            BlkiLog.verbose("scanResponse is null");
            return;
        }
        // The prefix, a space and the six coding characters are required, which also keeps the
        // substrings here and in WelnovanCoding from throwing.
        if (scanResponseStr.length() < Util.WELNOVAN_PREFIX.length() + 7) {
            BlkiLog.verbose("scanResponse has invalid length");
            return;
        }
        String prefix = scanResponseStr.substring(0, Util.WELNOVAN_PREFIX.length());
        if (!prefix.equals(Util.WELNOVAN_PREFIX)) {
            BlkiLog.verbose("scanResponse is not welnovan");
            return;
        }

        try {
            WelnovanCoding welnovanCoding = new WelnovanCoding(scanResponseStr);
            data.setSubType(welnovanCoding.getSubType());

            WelnovanCoding.FineType subtype = welnovanCoding.getFineType();

            // The persisting subtype states are updated before the settings check, so they stay
            // current even when welnovan data scanning is off.
            parseScanResponseSubTypeInfo(data, welnovanCoding, subtype);

            if (!settings.isScanWelnovanData()) {
                BlkiLog.verbose("parseScanResponse: welnovan basic scan (scan response) is off: " + data.getDeviceName());
                return;
            }

            data.setAdvInterval(welnovanCoding.getAdvertisingInterval());

            // Battery changes smaller than 3 are ignored unless no battery is known yet. For
            // example, with 80 stored, a reading of 78 keeps 80, while 77 replaces it.
            // Integer.MIN_VALUE from the coding means no reading.
            if (Integer.MIN_VALUE != welnovanCoding.getBattery() && (data.getBattery() == Integer.MIN_VALUE || (Math.abs(data.getBattery() - welnovanCoding.getBattery()) >= 3))) {
                data.setBattery(welnovanCoding.getBattery());
            }

            data.setTxPower(welnovanCoding.getTxPower());

        } catch (Exception ex) {
            BlkiLog.warn("parseScanResponse.error: " + ex.getMessage());
        }
    }

    /**
     * Each of the three flags latches: once a state is ON, later names reporting OFF do not reset
     * it, so data shows whether the condition was seen in any merged advertisement. Energy save is
     * written for any welnovan name, the event flag only for smart beacons, and the trigger flag
     * only for sensor beacons.
     */
    private void parseScanResponseSubTypeInfo(DiscoveryData data, WelnovanCoding welnovanCoding, WelnovanCoding.FineType subtype) {
        // SmartBeacon energy save
        if (!CommonState.ON.equals(data.getEnergySaveState())) {
            data.setEnergySaveState((welnovanCoding.isEnergySaveOn() ? CommonState.ON : CommonState.OFF));
            BlkiLog.verbose("parseScanResponseSubTypeInfo.subtype=" + subtype.getCode() + " => SmartBeacon EnergySaveState=" + data.getEnergySaveState() + " " + data.getMacAddress());
        }

        // SmartBeacon event beacon
        if (welnovanCoding.isSmartBeacon() && !CommonState.ON.equals(data.getEventBeaconState())) {
            data.setEventBeaconState((welnovanCoding.isEventFrame() ? CommonState.ON : CommonState.OFF));
            BlkiLog.verbose("parseScanResponseSubTypeInfo.subtype=" + subtype.getCode() + " => SmartBeacon EventBeaconState=" + data.getEventBeaconState() + " " + data.getMacAddress());
        }

        // button/reed triggered
        if (welnovanCoding.isSensorBeacon()) {
            // A freshly created BeaconSensorData is attached to data only inside the branch that
            // writes the trigger state.
            BeaconSensorData beaconSensor = data.getBeaconSensorData();
            if (null == beaconSensor) {
                beaconSensor = new BeaconSensorData();
            }
            if (!CommonState.ON.equals(beaconSensor.getTriggerSwitched())) {
                beaconSensor.setTriggerSwitched(welnovanCoding.isButtonTriggered() ? CommonState.ON : CommonState.OFF);
                data.setBeaconSensorData(beaconSensor);
                BlkiLog.verbose("parseScanResponseSubTypeInfo.subtype=" + subtype.getCode() + " => Button/Reed switched=" + beaconSensor.getTriggerSwitched() + " " + data.getMacAddress());
            }
        }
    }

    /**
     * Reads the advertisement as fixed-position blocks. Byte 0 is the first block's length and
     * must be 2. Byte 3 is the second block's length and selects the family: 0x03 for a short
     * block followed by a service block whose identifier sits at bytes 9..10, 0x11 for the
     * Eddystone service frame, and 0x1A for the iBeacon layout. Returns true only when a family
     * parser succeeds. Unknown identifiers and bad lengths add a frame warning; a family switched
     * off in settings only logs.
     */
    private boolean parseScanRecord(byte[] scanRecord, DiscoveryData data, DiscoverySettings settings) {

        try {
            if (null == scanRecord) {
                BlkiLog.verbose("scanRecord null: " + data.getDeviceName());
                data.getFrameWarnings().add("scanRecord null");
                return false;
            }

            if (scanRecord.length < 31) {
                BlkiLog.verbose("scanRecord not long enough: " + data.getDeviceName());
                data.getFrameWarnings().add(dataToHexString(scanRecord) + ": scanRecord not long enough");
                return false;
            }

            //extract first 31 bytes
            byte[] frame = Arrays.copyOf(scanRecord, 31);

            // A first-block length of 2 makes that block span indices 0..2, which places the
            // second block's length at index 3 as every branch below assumes.
            if (frame[0] != 0x02) {
                BlkiLog.verbose("first block has invalid length: " + data.getDeviceName());
                data.getFrameWarnings().add(dataToHexString(frame) + ": first block invalid");
                return false;
            } else {
                if (frame[3] == (byte) 0x03) {
                    // Byte 10 is printed before byte 9, so an identifier stored low byte first
                    // reads in normal order; bytes 0x4F at 9 and 0x02 at 10 give "024f".
                    String uuid = String.format("%02x", frame[10]) + String.format("%02x", frame[9]);
                    switch (uuid) {
                        case "024f":
                            // Welnovan frames are parsed regardless of the Eddystone and iBeacon
                            // switches; parseWelnovan checks the welnovan and sensor settings
                            // itself, section by section.
                            return parseWelnovan(frame, data, settings);
                        case "feaa":
                            if (settings.isScanEddystoneData()) {
                                return parseEddystone(frame, data);
                            } else {
                                BlkiLog.verbose("parseScanRecord: eddystone scan is off: " + data.getDeviceName());
                            }
                            break;
                        default:
                            BlkiLog.verbose("parseScanRecord: unknown manufacturer: " + uuid + ": " + data.getDeviceName());
                            data.getFrameWarnings().add(dataToHexString(frame) + ": unknown manufacturer");
                            break;
                    }
                } else if (frame[3] == (byte) 0x11) {
                    if (settings.isScanEddystoneData()) {
                        return parseEddystoneServiceFrame(frame, data);
                    } else {
                        BlkiLog.verbose("parseScanRecord: eddystone scan is off: " + data.getDeviceName());
                    }
                } else if (frame[3] == (byte) 0x1A) {
                    // Bytes 5..8 are printed in order and must equal a fixed four-byte prefix
                    // before the iBeacon parser runs.
                    String uuid = String.format("%02x", frame[5]) + String.format("%02x", frame[6]) + String.format("%02x", frame[7]) + String.format("%02x", frame[8]);
                    if (uuid.equals("4c000215")) {
                        if (settings.isScanIBeaconData()) {
                            return parseIBeacon(frame, data);
                        } else {
                            BlkiLog.verbose("parseScanRecord: iBeacon scan is off: " + data.getDeviceName());
                        }
                    } else {
                        BlkiLog.verbose("parseScanRecord: invalid ibeacon manufacturer: " + uuid + ": " + data.getDeviceName());
                        data.getFrameWarnings().add(dataToHexString(frame) + ": invalid ibeacon manufacturer");
                    }
                } else {
                    BlkiLog.verbose("second block has invalid length: " + data.getDeviceName());
                    data.getFrameWarnings().add(dataToHexString(scanRecord) + ": second block invalid");
                }
            }

        } catch (Exception e) {
            BlkiLog.error("parseScanRecord.error: " + e.getMessage());
            data.getFrameWarnings().add(dataToHexString(scanRecord) + ": scanrecord parse error");
        }
        return false;
    }

    /**
     * Parses the welnovan service block, whose length byte at index 7 must be 0x17. Byte 11 holds
     * the product version minus one; byte 18 is hardware, bytes 19..20 firmware, and byte 21
     * battery plus a service-mode bit. Bytes 23 onward hold either key state or a sensor payload
     * chosen by byte 23. Returns true for a smart key, a service frame, or a sensor payload that
     * yielded a value.
     */
    private boolean parseWelnovan(byte[] frame, DiscoveryData data, DiscoverySettings settings) {
        try {
            //validate length
            if (frame[7] != (byte) 0x17) {
                BlkiLog.verbose("parseWelnovan: third block has invalid length: " + data.getDeviceName());
                data.getFrameWarnings().add(dataToHexString(frame) + ": third block invalid");
                return false;
            }

            //product (version)
            data.setProduct(String.format(Locale.ROOT, "%d.0", getProductVersion(frame[11])));

            //default values
            if (settings.isScanWelnovanData()) {

                //firmware
                String firmware;
                if (getProductVersion(frame[11]) > 2) {
                    data.setHardware(frame[18]);
                    BlkiLog.verbose("parseWelnovan.hardware: " + data.getHardware());
                    // Each firmware byte becomes three zero-padded digits, so 2 and 15 give
                    // "002.015". The first three digits select the subtype, which replaces the
                    // earlier subtype only when it is not UNKNOWN.
                    firmware = String.format(Locale.ROOT, "%03d", (frame[19] & 0xFF)) + "." + String.format(Locale.ROOT, "%03d", (frame[20] & 0xFF));
                    WelnovanSubType subType = WelnovanSubType.from(firmware.substring(0, 3));
                    if (!subType.equals(WelnovanSubType.UNKNOWN)) {
                        data.setSubType(subType);
                    }
                    BlkiLog.verbose("parseWelnovan.firmwareSubType: " + subType.toString());
                } else {
                    // Older products print each byte as at least two digits, so 2 and 15 give
                    // "0215"; a byte of 100 or more contributes three digits.
                    firmware = String.format(Locale.ROOT, "%02d", (frame[19] & 0xFF)) + String.format(Locale.ROOT, "%02d", (frame[20] & 0xFF));
                }
                data.setFirmware(firmware);
                BlkiLog.verbose("parseWelnovan.firmware: " + firmware);

                //battery
                int batteryValue = frame[21] & 0x7F;
                // Values 101..127 count as no reading and leave the previous battery untouched.
                if (batteryValue <= 100) {
                    data.setBattery(batteryValue);
                }
                BlkiLog.verbose("parseWelnovan.battery: " + batteryValue);

                //service mode
                boolean isServiceMode = (frame[21] & 0x80) == 0x80;
                data.setServiceMode(isServiceMode);
                BlkiLog.verbose("parseWelnovan.isServiceMode: " + isServiceMode);

            } else {
                BlkiLog.verbose("parseWelnovan: welnovan basic scan (default data) is off: " + data.getDeviceName());
            }

            //key specific values
            if (data.getType().equals(WelnovanType.SMART_KEY)) {

                if (settings.isScanWelnovanData()) {
                    KeyData keyData = data.getKeyData();
                    if (null == keyData) {
                        keyData = new KeyData();
                    }

                    keyData.setTimeSync((frame[23] == (byte) 0x01));
                    // Bytes 24..26 are checked in priority order. A bitwise AND of bytes 25 and 26
                    // equal to 0x01 (for example both 0x01) means SECURE, then byte 26, then 25,
                    // then 24, each needing exactly 0x01. If nothing matches, the mode stays OFF.
                    String keyMode = "OFF";
                    if ((frame[25] & frame[26]) == 0x01) {
                        keyMode = "SECURE";
                    } else if (frame[26] == 0x01) {
                        keyMode = "SECURE_PREPARED";
                    } else if (frame[25] == 0x01) {
                        keyMode = "PAIRING";
                    } else if (frame[24] == 0x01) {
                        keyMode = "CONVENIENCE";
                    }
                    BlkiLog.verbose("parseWelnovan: keyMode=" + keyMode);
                    keyData.setMode(keyMode);
                    data.setKeyData(keyData);

                    // The button flag latches: after one frame with byte 27 equal to 0x01 it stays
                    // true across merged advertisements.
                    keyData.setButtonPushed((keyData.isButtonPushed() | frame[27] == (byte) 0x01));
                } else {
                    BlkiLog.verbose("parseWelnovan: welnovan basic scan (key data) is off: " + data.getDeviceName());
                }
                // A smart key returns true even when welnovan data scanning is off.
                return true;
            } else if (data.getType().equals(WelnovanType.SMART_BEACON) || data.getType().equals(WelnovanType.SENSOR_BEACON)) {
                if (settings.isScanBeaconSensorData()) {
                    BeaconSensorData sensorData = data.getBeaconSensorData();
                    if (null == sensorData) {
                        sensorData = new BeaconSensorData();
                    }
                    boolean sensValue = false;

                    //sensor values
                    if (getProductVersion(frame[11]) > 2) {
                        if ((frame[23] & 0xFF) == 0x10) {
                            sensValue = parseSensorsEnvironment_V3(frame, sensorData);
                        } else if ((frame[23] & 0xFF) == 0x20) {
                            sensValue = parseSensorsAcceleration(frame, sensorData);
                        } else if ((frame[23] & 0xFF) == 0x30) {
                            sensValue = parseSensorsMagnetism(frame, sensorData);
                        } else if ((frame[23] & 0xFF) == 0xFF) {
                            // A service frame returns before sensorData is attached, so no new
                            // sensor object is stored for it.
                            data.setServiceFrameEnabled(true);
                            return true;
                        }
                    } else {
                        if ((frame[23] & 0xFF) == 0xFF) {
                            sensValue = parseSensorsEnvironment_V2(frame, sensorData);
                        }
                    }

                    // The sensor object is attached only when a parser reports a value; otherwise
                    // a freshly created one is dropped and a frame warning is added.
                    if (sensValue) {
                        data.setBeaconSensorData(sensorData);
                        return true;
                    } else {
                        BlkiLog.verbose("parseWelnovan: beaconsensor has no data: " + data.getDeviceName());
                        data.getFrameWarnings().add(dataToHexString(frame) + ": invalid sensor data");
                    }
                } else {
                    BlkiLog.verbose("parseWelnovan: beaconsensor scan is off: " + data.getDeviceName());
                }
            }
        } catch (Exception e) {
            BlkiLog.error("parseWelnovan.error: " + e.getMessage());
            data.getFrameWarnings().add(dataToHexString(frame) + ": welnovan parse error");
        }
        return false;
    }

    /**
     * Reads the older environment layout from bytes 24..30. A leading byte of 0xFF, or 0x80 for
     * temperature, marks a field as absent. Absent fields keep their previous values, and the
     * method returns true when at least one field was present.
     */
    private boolean parseSensorsEnvironment_V2(byte[] frame, BeaconSensorData sensorData) {
        boolean valueFound = false;
        try {
            //air pressure
            if ((frame[24] & 0xFF) != 0xFF) {
                // Air pressure is the unsigned big-endian pair as a whole number; 0x03,0xF5 gives
                // 1013.
                int airPressure = doubleByteToInt(frame[24], frame[25]);
                sensorData.setAirPressure(airPressure);
                BlkiLog.verbose("parseSensorsEnvironment_V2.airPressure: " + airPressure);
                valueFound = true;
            }

            //light
            if ((frame[26] & 0xFF) != 0xFF) {
                int light = doubleByteToInt(frame[26], frame[27]);
                sensorData.setLight(light);
                BlkiLog.verbose("parseSensorsEnvironment_V2.light: " + light);
                valueFound = true;
            }

            //humidity
            if ((frame[28] & 0xFF) != 0xFF) {
                // Humidity is the single byte 28, so it ranges 0..254 because 0xFF means absent.
                int humidity = doubleByteToInt((byte) 0x00, frame[28]);
                sensorData.setHumidity(humidity);
                BlkiLog.verbose("parseSensorsEnvironment_V2.humidity: " + humidity);
                valueFound = true;
            }

            //temperature
            if ((0xFF & (frame[29])) != 0x80) {
                int tempInt = doubleByteToInt(frame[29], frame[30]);
                // The pair is signed tenths of a degree: 0x00,0xE6 gives 230 and so 23.0, and
                // 0xFF,0x9C gives -100 and so -10.0.
                float temperature = (short) tempInt;
                temperature = temperature / 10.0f;
                sensorData.setTemperature(temperature);
                BlkiLog.verbose("parseSensorsEnvironment_V2.temperature: " + temperature);
                valueFound = true;
            }

            return valueFound;

        } catch (Exception ex) {
            BlkiLog.error("parseSensorsEnvironment_V2.error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Uses the same positions as the older layout but reads air pressure as signed tenths and
     * temperature as 8.8 fixed point. Temperature counts as absent only when both of its bytes are
     * 0xFF.
     */
    private boolean parseSensorsEnvironment_V3(byte[] frame, BeaconSensorData sensorData) {
        boolean valueFound = false;
        try {
            //air pressure
            if ((frame[24] & 0xFF) != 0xFF) {
                int tempInt = doubleByteToInt(frame[24], frame[25]);
                float airPressure = (short) tempInt;
                airPressure = airPressure / 10.0f;
                // After dividing by ten, the value is rounded back to one decimal; 0x27,0x7A is
                // 10106 and gives 1010.6.
                airPressure = (float) (Math.round(airPressure * 10.0) / 10.0);
                sensorData.setAirPressure(airPressure);
                BlkiLog.verbose("parseSensorsEnvironment_V3.airPressure: " + airPressure);
                valueFound = true;
            }

            //light
            if ((frame[26] & 0xFF) != 0xFF) {
                int light = doubleByteToInt(frame[26], frame[27]);
                sensorData.setLight(light);
                BlkiLog.verbose("parseSensorsEnvironment_V3.light: " + light);
                valueFound = true;
            }

            //humidity
            if ((frame[28] & 0xFF) != 0xFF) {
                int humidity = doubleByteToInt((byte) 0x00, frame[28]);
                sensorData.setHumidity(humidity);
                BlkiLog.verbose("parseSensorsEnvironment_V3.humidity: " + humidity);
                valueFound = true;
            }

            //temperature
            if ((0xFF & (frame[29])) != 0xFF || (0xFF & (frame[30])) != 0xFF) {
                int tempInt = doubleByteToInt(frame[29], frame[30]);
                // The high byte is whole degrees and the low byte 1/256ths: 0x17,0x80 gives 23.5,
                // and 0xFF,0x00 gives -1.0.
                float temperature = ((short) tempInt) / 256.0f;
                sensorData.setTemperature(temperature);
                BlkiLog.verbose("parseSensorsEnvironment_V3.temperature: " + temperature);
                valueFound = true;
            }

            return valueFound;

        } catch (Exception ex) {
            BlkiLog.error("parseSensorsEnvironment_V3.error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Keeps the strongest acceleration seen. Each axis is a signed big-endian short scaled by
     * range/2. The new triple replaces the stored one only when the absolute product x*y*z is
     * larger. Returns true even when the stored values are kept.
     */
    private boolean parseSensorsAcceleration(byte[] frame, BeaconSensorData sensorData) {
        try {
            //range
            byte range = frame[24];
            BlkiLog.verbose("parseSensorsAcceleration.range: " + range);

            AxisData acceleration = sensorData.getAcceleration();
            // A new AxisData starts at zero, so the first comparison is against a product of 0; it
            // is attached to sensorData only when a reading beats it.
            if (null == acceleration) {
                acceleration = new AxisData();
                acceleration.setX(0);
                acceleration.setY(0);
                acceleration.setZ(0);
            }

            //x acceleration
            short rawX = (short) doubleByteToInt(frame[25], frame[26]);
            BlkiLog.verbose("parseSensorsAcceleration.rawX: " + rawX);

            //y acceleration
            short rawY = (short) doubleByteToInt(frame[27], frame[28]);
            BlkiLog.verbose("parseSensorsAcceleration.rawY: " + rawY);

            //z acceleration
            short rawZ = (short) doubleByteToInt(frame[29], frame[30]);
            BlkiLog.verbose("parseSensorsAcceleration.rawZ: " + rawZ);

            // With range 4, raw values 100, -50 and 20 scale to 200, -100 and 40, giving product
            // -800000 and an absolute value of 800000. Because the test uses the product, a
            // reading with any axis at 0 never replaces the stored one.
            long newAccel = (long) rawX * (range / 2) * rawY * (range / 2) * rawZ * (range / 2);
            // Stored axes equal to Integer.MIN_VALUE count as 0, so any unset axis makes the old
            // product 0 and any non-zero new product wins.
            long oldAccel = (long) (acceleration.getX() != Integer.MIN_VALUE ? acceleration.getX() : 0) * (acceleration.getY() != Integer.MIN_VALUE ? acceleration.getY() : 0) * (acceleration.getZ() != Integer.MIN_VALUE ? acceleration.getZ() : 0);
            if (Math.abs(newAccel) > Math.abs(oldAccel)) {
                int xAccel = rawX * (range / 2);
                acceleration.setX(xAccel);
                BlkiLog.verbose("parseSensorsAcceleration.maxX: " + xAccel);
                int yAccel = rawY * (range / 2);
                acceleration.setY(yAccel);
                BlkiLog.verbose("parseSensorsAcceleration.maxY: " + yAccel);
                int zAccel = rawZ * (range / 2);
                acceleration.setZ(zAccel);
                BlkiLog.verbose("parseSensorsAcceleration.maxZ: " + zAccel);
                sensorData.setAcceleration(acceleration);
            }

            return true;

        } catch (Exception ex) {
            BlkiLog.error("parseSensorsAcceleration.error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Same largest-product hold as acceleration, but the raw axes from bytes 25..30 are compared
     * and stored unscaled, and byte 24 is not read.
     */
    private boolean parseSensorsMagnetism(byte[] frame, BeaconSensorData sensorData) {
        try {
            AxisData magnetism = sensorData.getMagnetism();
            if (null == magnetism) {
                magnetism = new AxisData();
                magnetism.setX(0);
                magnetism.setY(0);
                magnetism.setZ(0);
            }

            //x magnetism
            short rawX = (short) doubleByteToInt(frame[25], frame[26]);
            BlkiLog.verbose("parseSensorsMagnetism.rawX: " + rawX);

            //y magnetism
            short rawY = (short) doubleByteToInt(frame[27], frame[28]);
            BlkiLog.verbose("parseSensorsMagnetism.rawY: " + rawY);

            //z magnetism
            short rawZ = (short) doubleByteToInt(frame[29], frame[30]);
            BlkiLog.verbose("parseSensorsMagnetism.rawZ: " + rawZ);

            // For example, raw values 10, 20 and -3 give product -600, which replaces a stored
            // triple only if that triple's absolute product is below 600.
            long newMag = (long) rawX * rawY * rawZ;
            long oldMag = (long) (magnetism.getX() != Integer.MIN_VALUE ? magnetism.getX() : 0) * (magnetism.getY() != Integer.MIN_VALUE ? magnetism.getY() : 0) * (magnetism.getZ() != Integer.MIN_VALUE ? magnetism.getZ() : 0);
            if (Math.abs(newMag) > Math.abs(oldMag)) {
                magnetism.setX(rawX);
                BlkiLog.verbose("parseSensorsMagnetism.maxX: " + rawX);
                magnetism.setY(rawY);
                BlkiLog.verbose("parseSensorsMagnetism.maxY: " + rawY);
                magnetism.setZ(rawZ);
                BlkiLog.verbose("parseSensorsMagnetism.maxZ: " + rawZ);
                sensorData.setMagnetism(magnetism);
            }

            return true;

        } catch (Exception ex) {
            BlkiLog.error("parseSensorsMagnetism.error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Compares bytes 4..20, the 17 bytes that follow the second block's length, as lowercase hex
     * with a fixed value. A match only marks the Eddystone service frame and sets no other field.
     */
    private boolean parseEddystoneServiceFrame(byte[] frame, DiscoveryData data) {
        try {
            byte[] service = Arrays.copyOfRange(frame, 4, 21);
            if (dataToHexString(service).toLowerCase().equals("07d881c91ab99996abba40868780200cee")) {
                EddystoneData eddystoneData = data.getEddystoneData();
                if (null == eddystoneData) {
                    BlkiLog.verbose("parseEddystoneServiceFrame: create new data set");
                    eddystoneData = new EddystoneData();
                }

                eddystoneData.setServiceFrameEnabled(true);
                data.setEddystoneData(eddystoneData);
                BlkiLog.verbose("parseEddystoneServiceFrame: eddystone service frame: " + data.getDeviceName());

                return true;
            }

            BlkiLog.verbose("parseEddystoneServiceFrame: invalid service frame(" + dataToHexString(service) + "): " + data.getDeviceName());
            data.getFrameWarnings().add(dataToHexString(frame) + ": invalid eddystone service frame");

        } catch (Exception ex) {
            BlkiLog.error("parseEddystoneServiceFrame.error: " + ex.getMessage());
            data.getFrameWarnings().add(dataToHexString(frame) + ": eddystone service frame parse error");
        }
        return false;
    }

    /**
     * Byte 11 is the Eddystone frame type: 0x00, 0x10 and 0x20 go to the UID, URL and TLM parsers.
     * These write into one EddystoneData, which is attached to data only on success. Type 0x30 and
     * unknown types return false with an invalid-frame warning.
     */
    private boolean parseEddystone(byte[] fullFrame, DiscoveryData data) {
        try {
            EddystoneData eddystoneData = data.getEddystoneData();
            if (null == eddystoneData) {
                BlkiLog.verbose("parseEddystone: create new data set");
                eddystoneData = new EddystoneData();
            }

            boolean parseResult = false;
            switch (fullFrame[11]) {
                case (byte) 0x00:
                    parseResult = parseEddystoneUID(fullFrame, eddystoneData);
                    break;
                case (byte) 0x10:
                    parseResult = parseEddystoneURL(fullFrame, eddystoneData);
                    break;
                case (byte) 0x20:
                    parseResult = parseEddystoneTLM(fullFrame, eddystoneData);
                    break;
                case (byte) 0x30:
                    parseResult = false;
                    BlkiLog.verbose("parseEddystone: frame type is EID");
                    break;
                default:
                    parseResult = false;
                    BlkiLog.verbose("parseEddystone: unknown frame type: " + fullFrame[11] + ": " + data.getDeviceName());
                    break;
            }
            if (parseResult) {
                data.setEddystoneData(eddystoneData);
                return true;
            }

            BlkiLog.verbose("parseEddystone: invalid frame: " + fullFrame[11] + ": " + data.getDeviceName());
            data.getFrameWarnings().add(dataToHexString(fullFrame) + ": invalid eddystone frame");

        } catch (Exception e) {
            BlkiLog.error("parseEddystone.error: " + e.getMessage());
            data.getFrameWarnings().add(dataToHexString(fullFrame) + ": eddystone parse error");
        }
        return false;
    }

    /**
     * Reads once per DiscoveryData: when a namespace is already stored, the frame is skipped but
     * still reported as success. Byte 12 is a signed TX power (0xEE gives -18). Bytes 13..22
     * become a 20-character uppercase hex namespace and bytes 23..28 a 12-character instance.
     */
    private boolean parseEddystoneUID(byte[] fullFrame, EddystoneData data) {
        try {
            if (null == data.getUidNamespace()) {

                // TX Power
                short value = (short) fullFrame[12];
                BlkiLog.verbose("parseEddystoneUID.txPower: " + value);
                data.setTxPower(value);

                // namespace
                String namespace = "";
                String instance = "";
                for (int i = 13; i <= 22; i++) {
                    namespace += String.format("%02X", fullFrame[i]);
                }
                BlkiLog.verbose("parseEddystoneUID.namespace: " + namespace);
                data.setUidNamespace(namespace);

                // instance
                for (int i = 23; i <= 28; i++) {
                    instance += String.format("%02X", fullFrame[i]);
                }
                BlkiLog.verbose("parseEddystoneUID.instance: " + instance);
                data.setUidInstance(instance);
            } else {
                BlkiLog.verbose("parseEddystoneUID: UID has already been parsed");
            }

            return true;
        } catch (Exception e) {
            BlkiLog.error("parseEddystoneUID.error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds the URL once per DiscoveryData from the scheme byte at 13 and encoded characters from
     * byte 14 to the end of the service block. Unknown scheme or character codes are left out
     * rather than failing the frame.
     */
    private boolean parseEddystoneURL(byte[] fullFrame, EddystoneData data) {
        try {
            if (null == data.getUrl()) {

                // TX Power
                short value = (short) fullFrame[12];
                BlkiLog.verbose("parseEddystoneURL.txPower: " + value);
                data.setTxPower(value);

                String url = "";

                String scheme = getEddystoneURLScheme(fullFrame[13]);
                if (null != scheme) {
                    url += scheme;
                }

                // Byte 7 is the block length counted from byte 8, so the block ends at index 7 +
                // length; a length of 12 reads bytes 14..19. A length reaching past index 30
                // throws inside the loop, and the catch returns false with no URL stored.
                int urlLength = fullFrame[7];
                for (int i = 14; i < (urlLength + 8); i++) {
                    String urlChar = getEddystoneURLChar(fullFrame[i]);
                    if (null != urlChar) {
                        url += urlChar;
                    }
                }

                BlkiLog.verbose("parseEddystoneURL.url: " + url);
                data.setUrl(url);
            } else {
                BlkiLog.verbose("parseEddystoneURL: URL has already been parsed");
            }
            return true;
        } catch (Exception e) {
            BlkiLog.error("parseEddystoneURL.error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Codes 0x00..0x0D expand to a domain ending, with a trailing slash for 0x00..0x06. Bytes
     * 33..126 map to their ASCII character. Everything else, including space, 0x0E..0x20 and bytes
     * from 0x80 up (negative as Java bytes), is logged and returns null, so the caller skips it.
     */
    private String getEddystoneURLChar(byte urlChar) {
        String value = null;

        switch ((urlChar)) {
            case (byte) 0x00:
                value = ".com/";
                break;
            case (byte) 0x01:
                value = ".org/";
                break;
            case (byte) 0x02:
                value = ".edu/";
                break;
            case (byte) 0x03:
                value = ".net/";
                break;
            case (byte) 0x04:
                value = ".info/";
                break;
            case (byte) 0x05:
                value = ".biz/";
                break;
            case (byte) 0x06:
                value = ".gov/";
                break;
            case (byte) 0x07:
                value = ".com";
                break;
            case (byte) 0x08:
                value = ".org";
                break;
            case (byte) 0x09:
                value = ".edu";
                break;
            case (byte) 0x0a:
                value = ".net";
                break;
            case (byte) 0x0b:
                value = ".info";
                break;
            case (byte) 0x0c:
                value = ".biz";
                break;
            case (byte) 0x0d:
                value = ".gov";
                break;
            default:
                if (urlChar > 32 && urlChar < 127) {
                    value = String.valueOf((char) urlChar);
                } else {
                    BlkiLog.error("getEddystoneURLChar: unknown char: " + urlChar + ": " + ((char) urlChar));
                }
                break;
        }

        return value;
    }

    /**
     * Returns one of four prefixes for bytes 0..3 and null for any other value, in which case the
     * URL is built without a scheme.
     */
    private String getEddystoneURLScheme(byte schemeByte) {
        String scheme = null;

        switch (schemeByte) {
            case (byte) 0x00:
                scheme = "http://www.";
                break;
            case (byte) 0x01:
                scheme = "https://www.";
                break;
            case (byte) 0x02:
                scheme = "http://";
                break;
            case (byte) 0x03:
                scheme = "https://";
                break;
        }

        return scheme;
    }

    /**
     * A battery still at Integer.MIN_VALUE means no TLM has been stored; once it is set, later TLM
     * frames are skipped but reported as success. Byte 12 is the TLM version, and only 0x00 is
     * decoded; 0x01 and other values return false.
     */
    private boolean parseEddystoneTLM(byte[] fullFrame, EddystoneData data) {
        try {
            if (data.getBattery() != Integer.MIN_VALUE) {
                BlkiLog.verbose("parseEddystoneTLM: TLM has already been parsed");
                return true;
            }

            byte version = fullFrame[12];
            switch (version) {
                case (byte) 0x00:
                    return parseEddystoneTLMUnencryted(fullFrame, data);
                case (byte) 0x01:
                    BlkiLog.verbose("parseEddystoneTLM: Encrypted TLM is not supported");
                    break;
                default:
                    BlkiLog.verbose("parseEddystoneTLM: invalid TLM version");
                    break;
            }
        } catch (Exception e) {
            BlkiLog.error("parseEddystoneTLM.error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Decodes the plain telemetry layout big-endian: battery from bytes 13..14 unsigned,
     * temperature from 15..16 as signed 8.8 fixed point, and packet count and active time from
     * 17..20 and 21..24 as unsigned 32-bit values.
     */
    private boolean parseEddystoneTLMUnencryted(byte[] fullFrame, EddystoneData data) {
        try {
            // Battery
            int volt = doubleByteToInt(fullFrame[13], fullFrame[14]);
            BlkiLog.verbose("parseEddystoneTLMUnencryted.battery: " + volt);
            data.setBattery(volt);

            // Temperature
            float temperature = (short) doubleByteToInt(fullFrame[15], fullFrame[16]);
            temperature = temperature / 256.0f;
            BlkiLog.verbose("parseEddystoneTLMUnencryted.temperature: " + temperature);
            data.setTemperature(temperature);

            // Packets
            long numberOfPackets = fourBytesToInt(fullFrame[17], fullFrame[18], fullFrame[19], fullFrame[20]);
            BlkiLog.verbose("parseEddystoneTLMUnencryted.packets: " + numberOfPackets);
            data.setPackets(numberOfPackets);

            // Active time
            float activeTime = fourBytesToInt(fullFrame[21], fullFrame[22], fullFrame[23], fullFrame[24]);
            // The counter is in tenths of a second, so 36000 becomes 3600.0 seconds.
            activeTime = activeTime / 10.0f;
            BlkiLog.verbose("parseEddystoneTLMUnencryted.activeTime: " + activeTime);
            data.setActiveTime(activeTime);

            // Boot time
            long bootTime = (long) (System.currentTimeMillis() - (activeTime * 1000));
            BlkiLog.verbose("parseEddystoneTLMUnencryted.startupTime: " + (new Date(bootTime)).toString());

            return true;
        } catch (Exception e) {
            BlkiLog.error("parseEddystoneTLMUnencryted.error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads the payload once per DiscoveryData. Bytes 9..24 form the UUID, and bytes 25..26 and
     * 27..28 give major and minor as unsigned big-endian values from 0 to 65535. Byte 29 is a
     * signed measured power; 0xC5 gives -59.
     */
    private boolean parseIBeacon(byte[] fullFrame, DiscoveryData data) {
        try {
            if (null == data.getiBeaconData()) {
                IBeaconData iBeaconData = new IBeaconData();
                UUID uuid = getUuidFromByteArray(Arrays.copyOfRange(fullFrame, 9, 25));
                BlkiLog.verbose("parseIBeacon.uuid: " + uuid.toString());
                iBeaconData.setUuid(uuid);

                int major = doubleByteToInt(fullFrame[25], fullFrame[26]);
                BlkiLog.verbose("parseIBeacon.major: " + major);
                iBeaconData.setMajor(major);

                int minor = doubleByteToInt(fullFrame[27], fullFrame[28]);
                BlkiLog.verbose("parseIBeacon.minor: " + minor);
                iBeaconData.setMinor(minor);

                short measuredPower = (short) fullFrame[29];
                BlkiLog.verbose("parseIBeacon.measuredPower: " + measuredPower);
                iBeaconData.setMeasuredPower(measuredPower);

                data.setiBeaconData(iBeaconData);
            } else {
                BlkiLog.verbose("parseIBeacon: iBeacon has already been parsed");
            }

            return true;
        } catch (Exception e) {
            BlkiLog.error("parseIBeacon.error: " + e.getMessage());
        }
        return false;
    }

    /**
     * ByteBuffer reads big-endian by default, so the first eight bytes become the most significant
     * half. The array needs at least 16 bytes or getLong throws BufferUnderflowException, and any
     * bytes past 16 are ignored.
     */
    public UUID getUuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Emits two uppercase hex characters per byte, high nibble first, so {0x0A, 0xFF} gives
     * "0AFF". Null gives null and an empty array gives an empty string.
     */
    private String dataToHexString(byte[] bytes) {
        if (null == bytes) return null;

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Unsigned big-endian pair in 0..65535; 0x01,0x02 gives 258. Callers cast to short where the
     * field is signed, which turns 0xFFFF into -1.
     */
    private int doubleByteToInt(byte value1, byte value2) {
        return (value1 & 0xFF) * 256 + (value2 & 0xFF);
    }

    private long fourBytesToInt(byte value1, byte value2, byte value3, byte value4) {
        // The L suffixes keep the arithmetic in long, because (value1 & 0xFF) * 0x1000000 as an
        // int would exceed Integer.MAX_VALUE for bytes from 0x80 up; the result is never negative.
        return (value1 & 0xFF) * 0x1000000L + (value2 & 0xFF) * 0x10000L + (value3 & 0xFF) * 0x100L + (value4 & 0xFF);
    }

    /**
     * The byte is signed, so values from 0x80 up give versions of zero or below (0xFF gives 0). A
     * byte of 2 gives 3, the lowest version that takes the three-digit firmware and
     * sensor-selector branches.
     */
    private int getProductVersion(byte versionByte) {
        return versionByte + 1;
    }
}
