/*
 * Stand-in for the beacons around the phone (devices), under Robolectric's Bluetooth shadows:
 * install() turns the Bluetooth adapter on and puts three beacons in the air, a smart beacon
 * (firmware 006), a sensor beacon (003) and a smart key (001). Their scan records are handed to
 * the LE scanner shadow, which delivers them to each scan started with a ScanCallback, and a
 * connectGatt on one of them reaches that beacon's GATT server (Beacon). installSecureBeacon() adds
 * a secure beacon, whose name hides its MAC and whose iBeacon id is encrypted.
 */
package com.welnovan.stubs.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Beacons {
    public static final String SMART_BEACON = "D0:0A:00:00:00:06";
    public static final String SENSOR_BEACON = "D0:0A:00:00:00:03";
    public static final String SMART_KEY = "D0:0A:00:00:00:01";
    public static final String SECURE_BEACON = "D0:0A:00:00:00:04";

    private static final Map<String, Beacon> BEACONS = new LinkedHashMap<>();

    private Beacons() {
    }

    /** Fresh beacons with their default settings; call once in each test (or run). */
    public static void install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        BEACONS.clear();
        add(new Beacon(SMART_BEACON, "006.012_201911120000", "1006-006", 90, -55));
        add(new Beacon(SENSOR_BEACON, "003.021_201806010000", "1003-003", 75, -65));
        add(new Beacon(SMART_KEY, "001.015_201905200000", "1001-001", 100, -60));
        for (Beacon beacon : BEACONS.values()) {
            BluetoothDevice device = adapter.getRemoteDevice(beacon.address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(beacon.name);
            shadow.setGattConnectionInterceptor(beacon::connect);
            for (byte[] record : beacon.advertisements()) {
                scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), beacon.rssi, 0L));
            }
        }
    }

    /**
     * After install(): puts a secure beacon (firmware 006) in the air too; the cloud's secureBeacons
     * resolve its iBeacon id 5A4BCFCE174E4BACA814092E77F6B7E5-4660-12345.
     */
    public static void installSecureBeacon(Context context) {
        Beacon beacon = new Beacon(SECURE_BEACON, "006.012_201911120000", "1006-006", 80, -58)
                .secure("5a4bcfce174e4baca814092e77f6b7e5", "12343039");
        add(beacon);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(beacon.address);
        shadowOf(device).setName(beacon.name);
        shadowOf(device).setGattConnectionInterceptor(beacon::connect);
        for (byte[] record : beacon.advertisements()) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), beacon.rssi, 0L));
        }
    }

    private static void add(Beacon beacon) {
        BEACONS.put(beacon.address, beacon);
    }

    public static Beacon get(String address) {
        return BEACONS.get(address);
    }
}
