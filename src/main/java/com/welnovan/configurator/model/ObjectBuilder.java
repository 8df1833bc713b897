/*
 * Merges one scanned DiscoveryData record into an InfoScannerItem. The item is created on first
 * sight; later calls copy fields into the item's existing DiscoveryData and its nested sensor,
 * key, Eddystone and iBeacon blocks. Reads and writes mostly go through named getters and setters
 * via Util reflection helpers. Unreported values are marked by null, zero or a MIN_VALUE sentinel
 * and are skipped, so earlier readings survive a sparse frame. A companion reset drops the nested
 * blocks and warnings so the next merge adopts fresh blocks whole.
 */
package com.welnovan.configurator.model;

import android.bluetooth.BluetoothDevice;

import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.common.CommonState;
import com.welnovan.sdk.discovery.AxisData;
import com.welnovan.sdk.discovery.BeaconSensorData;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.discovery.EddystoneData;
import com.welnovan.sdk.discovery.IBeaconData;
import com.welnovan.sdk.discovery.KeyData;
import com.welnovan.sdk.discovery.SecureBeaconState;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.LinkedList;
import java.util.UUID;

public class ObjectBuilder {
    /**
     * Matches exactly six colon-separated pairs of hex digits in either case, such as
     * "0a:1B:2c:3D:4e:5F". It is used only to tell whether an item's id is still a MAC address.
     */
    private static final String PATTERN_MAC = "^[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}$";

    /**
     * Returns a new item when infoScannerItem is null, otherwise the same instance after updating
     * it. It returns null when _discoveryData is null or any step throws. inScanner is used only
     * when a new item is built.
     */
    public static InfoScannerItem buildInfoScannerItemByReflection(InfoScannerItem infoScannerItem, DiscoveryData _discoveryData, boolean inScanner) {
        if (_discoveryData == null) return null;
        try {
            String discoveryDataClass = "com.welnovan.sdk.discovery.DiscoveryData";
            // The incoming object is passed to createInstance as its sample. The returned
            // instance, not _discoveryData, is what gets stored or read from here on.
            DiscoveryData discoveryData = (DiscoveryData) createInstance(discoveryDataClass, _discoveryData, DiscoveryData.class);

            // The id prefers the welnovan id and falls back to the device name, so it is null when
            // both are null.
            String uuid = discoveryData.getWelnovanId() != null ? discoveryData.getWelnovanId() : discoveryData.getDeviceName();

            // A first sighting returns here, so resetOutOfRegionCount below runs only for items
            // that already existed.
            if (infoScannerItem == null) {
                infoScannerItem = new InfoScannerItem(uuid, discoveryData.getMacAddress(), inScanner);
                infoScannerItem.setDiscoveryData(discoveryData);
                return infoScannerItem;
            } else {
                DiscoveryData scanData = infoScannerItem.getDiscoveryData();
                // An existing item with no data adopts the new object whole, then falls through to
                // the id check and the count reset.
                if (scanData == null) {
                    infoScannerItem.setDiscoveryData(discoveryData);
                } else {
                    // Found date and RSSI are overwritten on every frame with no sentinel check,
                    // since each frame carries fresh values.
                    invokeMethod(scanData, "setDeviceFoundDate", discoveryData.getDeviceFoundDate(), long.class);
                    invokeMethod(scanData, "setRssi", discoveryData.getRssi(), short.class);
                    if (discoveryData.getDeviceName() != null) invokeMethod(scanData, "setDeviceName", discoveryData.getDeviceName(), String.class);
                    if (discoveryData.getMacAddress() != null) invokeMethod(scanData, "setMacAddress", discoveryData.getMacAddress(), String.class);
                    if (discoveryData.getDevice() != null) invokeMethod(scanData, "setDevice", discoveryData.getDevice(), BluetoothDevice.class);
                    if (discoveryData.getWelnovanId() != null) invokeMethod(scanData, "setWelnovanId", discoveryData.getWelnovanId(), String.class);
                    // These three states are copied unconditionally, so a frame reporting null
                    // replaces a known state.
                    invokeMethod(scanData, "setSecureBeaconState", discoveryData.getSecureBeaconState(), SecureBeaconState.class);
                    invokeMethod(scanData, "setEventBeaconState", discoveryData.getEventBeaconState(), CommonState.class);
                    invokeMethod(scanData, "setEnergySaveState", discoveryData.getEnergySaveState(), CommonState.class);
                    // The flag is read reflectively and unboxed by the cast; a null result would
                    // fail the unboxing and end in the catch below.
                    invokeMethod(scanData, "setServiceFrameEnabled", (boolean) invokeMethod(discoveryData, "isServiceFrameEnabled", null, null), boolean.class);
                    @SuppressWarnings("unchecked") LinkedList<String> frameWarnings = (LinkedList<String>) invokeMethod(discoveryData, "getFrameWarnings", null, null);
                    // Warnings are appended through addFrameWarnings rather than replacing the
                    // stored list; only the reset method empties it.
                    if (frameWarnings != null) invokeMethod(scanData, "addFrameWarnings", frameWarnings, LinkedList.class);
                    if (discoveryData.getProduct() != null) invokeMethod(scanData, "setProduct", discoveryData.getProduct(), String.class);
                    // Hardware 0 means not reported. The stored value is kept, so a frame with
                    // hardware 0 after one with 5 leaves 5.
                    int hardware = (int) invokeMethod(discoveryData, "getHardware", null, null);
                    if (hardware != 0) invokeMethod(scanData, "setHardware", hardware, int.class);
                    if (discoveryData.getFirmware() != null) invokeMethod(scanData, "setFirmware", discoveryData.getFirmware(), String.class);
                    // Only logs the case where a known sub type meets an unknown one; no data
                    // changes here.
                    if (!scanData.getSubType().equals(WelnovanSubType.UNKNOWN) && discoveryData.getSubType().equals(WelnovanSubType.UNKNOWN)) BlkiLog.debug("buildInfoScannerItemByReflection: NOBLUKII mac=%s", infoScannerItem.getMac());
                    // For example, an item whose sub type is of type SENSOR_BEACON keeps it when a
                    // known non-sensor sub type arrives. An item with a non-sensor sub type takes
                    // any known incoming sub type.
                    if (discoveryData.getSubType() != null && !discoveryData.getSubType().equals(WelnovanSubType.UNKNOWN) &&
                            // a known sensor beacon sub type is only replaced by another sensor beacon sub type
                            (!scanData.getSubType().getType().equals(WelnovanType.SENSOR_BEACON) || discoveryData.getSubType().getType().equals(WelnovanType.SENSOR_BEACON))) {
                        invokeMethod(scanData, "setSubType", discoveryData.getSubType(), WelnovanSubType.class);
                    }
                    if (discoveryData.getAdvInterval() != 0) invokeMethod(scanData, "setAdvInterval", discoveryData.getAdvInterval(), int.class);
                    // Integer.MIN_VALUE marks a battery level the frame did not report;
                    // Short.MIN_VALUE plays the same role for TX power below.
                    if (discoveryData.getBattery() != Integer.MIN_VALUE) invokeMethod(scanData, "setBattery", discoveryData.getBattery(), int.class);
                    invokeMethod(scanData, "setServiceMode", discoveryData.isServiceMode(), boolean.class);
                    if (discoveryData.getTxPower() != Short.MIN_VALUE) invokeMethod(scanData, "setTxPower", discoveryData.getTxPower(), short.class);
                    BeaconSensorData beaconSensorData = discoveryData.getBeaconSensorData();
                    // Each nested block follows one pattern: if the stored data has none, the
                    // incoming block is set whole. Otherwise its reported fields are merged into
                    // the stored block one by one.
                    if (beaconSensorData != null) {
                        BeaconSensorData _beaconSensorData = scanData.getBeaconSensorData();
                        if (_beaconSensorData == null) {
                            invokeMethod(scanData, "setBeaconSensorData", beaconSensorData, BeaconSensorData.class);
                        } else {
                            // Float.MIN_VALUE is the smallest positive float, not the most
                            // negative one; here it only serves as the sentinel the getter reports
                            // for a missing reading.
                            if (beaconSensorData.getAirPressure() != Float.MIN_VALUE) invokeMethod(_beaconSensorData, "setAirPressure", beaconSensorData.getAirPressure(), float.class);
                            if (beaconSensorData.getLight() != Integer.MIN_VALUE) invokeMethod(_beaconSensorData, "setLight", beaconSensorData.getLight(), int.class);
                            if (beaconSensorData.getHumidity() != Integer.MIN_VALUE) invokeMethod(_beaconSensorData, "setHumidity", beaconSensorData.getHumidity(), int.class);
                            if (beaconSensorData.getTemperature() != Float.MIN_VALUE) invokeMethod(_beaconSensorData, "setTemperature", beaconSensorData.getTemperature(), float.class);
                            if (beaconSensorData.getAcceleration() != null) invokeMethod(_beaconSensorData, "setAcceleration", beaconSensorData.getAcceleration(), AxisData.class);
                            if (beaconSensorData.getMagnetism() != null) invokeMethod(_beaconSensorData, "setMagnetism", beaconSensorData.getMagnetism(), AxisData.class);
                            // The trigger state is copied even when null, unlike the
                            // sentinel-checked readings above.
                            invokeMethod(_beaconSensorData, "setTriggerSwitched", beaconSensorData.getTriggerSwitched(), CommonState.class);
                        }
                    }
                    KeyData keyData = discoveryData.getKeyData();
                    if (keyData != null) {
                        KeyData _keyData = scanData.getKeyData();
                        if (_keyData == null) {
                            invokeMethod(scanData, "setKeyData", keyData, KeyData.class);
                        } else {
                            // Time sync and button state are overwritten on every key frame; the
                            // mode is kept when the frame omits it.
                            invokeMethod(_keyData, "setTimeSync", keyData.isTimeSync(), boolean.class);
                            if (keyData.getMode() != null) invokeMethod(_keyData, "setMode", keyData.getMode(), String.class);
                            invokeMethod(_keyData, "setButtonPushed", keyData.isButtonPushed(), boolean.class);
                        }
                    }
                    EddystoneData eddystoneData = discoveryData.getEddystoneData();
                    if (eddystoneData != null) {
                        EddystoneData _eddystoneData = scanData.getEddystoneData();
                        if (_eddystoneData == null) {
                            invokeMethod(scanData, "setEddystoneData", eddystoneData, EddystoneData.class);
                        } else {
                            if (eddystoneData.getUidNamespace() != null) invokeMethod(_eddystoneData, "setUidNamespace", eddystoneData.getUidNamespace(), String.class);
                            if (eddystoneData.getUidInstance() != null) invokeMethod(_eddystoneData, "setUidInstance", eddystoneData.getUidInstance(), String.class);
                            if (eddystoneData.getUrl() != null) invokeMethod(_eddystoneData, "setUrl", eddystoneData.getUrl(), String.class);
                            if (eddystoneData.getTxPower() != Short.MIN_VALUE) invokeMethod(_eddystoneData, "setTxPower", eddystoneData.getTxPower(), short.class);
                            if (eddystoneData.getBattery() != Integer.MIN_VALUE) invokeMethod(_eddystoneData, "setBattery", eddystoneData.getBattery(), int.class);
                            if (eddystoneData.getTemperature() != Float.MIN_VALUE) invokeMethod(_eddystoneData, "setTemperature", eddystoneData.getTemperature(), float.class);
                            // A packet count of 0 and an active time of 0 are treated as not
                            // reported and leave the stored values.
                            if (eddystoneData.getPackets() != 0L) invokeMethod(_eddystoneData, "setPackets", eddystoneData.getPackets(), long.class);
                            if (eddystoneData.getActiveTime() != 0f) invokeMethod(_eddystoneData, "setActiveTime", eddystoneData.getActiveTime(), float.class);
                            // Unboxed like the outer service frame flag, with the same failure
                            // path on a null result.
                            invokeMethod(_eddystoneData, "setServiceFrameEnabled", (boolean) invokeMethod(eddystoneData, "isServiceFrameEnabled", null, null), boolean.class);
                        }
                    }
                    IBeaconData iBeaconData = discoveryData.getiBeaconData();
                    if (iBeaconData != null) {
                        IBeaconData _iBeaconData = scanData.getiBeaconData();
                        if (_iBeaconData == null) {
                            invokeMethod(scanData, "setiBeaconData", iBeaconData, IBeaconData.class);
                        } else {
                            if (iBeaconData.getUuid() != null) invokeMethod(_iBeaconData, "setUuid", iBeaconData.getUuid(), UUID.class);
                            // Major and minor use Integer.MIN_VALUE as absent, so any real value,
                            // including 0, is copied.
                            if (iBeaconData.getMajor() != Integer.MIN_VALUE) invokeMethod(_iBeaconData, "setMajor", iBeaconData.getMajor(), int.class);
                            if (iBeaconData.getMinor() != Integer.MIN_VALUE) invokeMethod(_iBeaconData, "setMinor", iBeaconData.getMinor(), int.class);
                            if (iBeaconData.getMeasuredPower() != Short.MIN_VALUE) invokeMethod(_iBeaconData, "setMeasuredPower", iBeaconData.getMeasuredPower(), short.class);
                        }
                    }
                }
                // An item first keyed by its MAC gets the welnovan id or device name as its id once
                // one is known. An id that is already non-MAC is never changed here.
                if (infoScannerItem.getId().matches(PATTERN_MAC) && uuid != null && !uuid.isEmpty()) {
                    BlkiLog.debug("buildInfoScannerItemByReflection: replace mac=%s to id=%s", infoScannerItem.getId(), uuid);
                    infoScannerItem.setId(uuid);
                }
            }
            // Runs for every existing item, including one that only adopted new data, marking it
            // as seen again.
            infoScannerItem.resetOutOfRegionCount();
        } catch (Exception e) {
            // Setters that ran before the failure keep their effect on the stored data, yet the
            // caller receives null.
            BlkiLog.error("buildInfoScannerItemByReflection.error", e);
            return null;
        }

        return infoScannerItem;
    }

    /**
     * Does nothing for a null item or an item without data. Errors are logged, not thrown.
     * Clearing the blocks matters because build only merges into blocks that exist, so stale
     * fields would otherwise persist.
     */
    public static void resetInfoScannerItemByReflection(InfoScannerItem infoScannerItem) {
        if (infoScannerItem == null || infoScannerItem.getDiscoveryData() == null) return;
        DiscoveryData scanData = infoScannerItem.getDiscoveryData();
        try {
            invokeMethod(scanData, "setBeaconSensorData", null, BeaconSensorData.class);
            invokeMethod(scanData, "setKeyData", null, KeyData.class);
            invokeMethod(scanData, "setEddystoneData", null, EddystoneData.class);
            invokeMethod(scanData, "setiBeaconData", null, IBeaconData.class);
            LinkedList warnings = (LinkedList) invokeMethod(scanData, "getFrameWarnings", null, null);
            // The list is emptied in place. If the getter returned null, the resulting exception
            // is logged after the four setters have already run.
            warnings.clear();
        } catch (Exception e) {
            BlkiLog.error("resetInfoScannerItemByReflection.error", e);
        }
    }

    /**
     * A null param with a null type is how the no-argument getters above are invoked; otherwise
     * the type selects the setter overload, such as short for RSSI.
     */
    private static Object invokeMethod(Object object, String methodName, Object param, Class<?> paramType) throws Exception {
        return Util.invokeMethod(object, methodName, param, paramType);
    }

    /**
     * Delegates to Util, passing the received object as the sample and paramType as its declared
     * type.
     */
    private static Object createInstance(String classPath, Object sample, Class<?> paramType) throws Exception {
        return Util.createInstance(classPath, sample, paramType);
    }
}
