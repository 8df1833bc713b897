/*
 * Stand-in for one Bluetooth LE beacon (a device): its advertising frames and its GATT server
 * (device information, battery, the 0xB000 settings service with request/response commands, the
 * Eddystone config service, the smart-key service and the TI OAD service), keeping the values
 * written to it. Robolectric's BluetoothGatt shadow answers reads and writes from the client's own
 * characteristic objects and links no server to the client, so this device wraps the client's
 * BluetoothGattCallback: it answers each request and posts the callbacks and notifications to the
 * main looper, as a device's answers arrive after the call.
 */
package com.welnovan.stubs.beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.welnovan.sdk.discovery.Util;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds a simulated beacon whose firmware and settings are held in byte arrays under string keys,
 * seeded from the firmware's base number and copied into defaults for later resets. connect puts a
 * Link between the client's shadowed BluetoothGatt and its callback, so that reads return the
 * stored values. Writes go through onWrite to onRequest or to the OAD steps, which change those
 * values and answer with notifications posted to the main looper. advertisements() builds its scan
 * records from the current values.
 */
public final class Beacon {
    private static final int OAD_BLOCK_SIZE = 244;

    final String address;
    String name;
    final int rssi;
    private final int base;
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<String, byte[]> defaults;
    private final Map<String, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private Link link;
    private byte[] imageHeader;
    private byte[] image;

    /**
     * firmware "BBB.VVV_dddddddddddd" (BBB 001 smart key, 003 sensor beacon, 002/006 smart beacon),
     * hardware "dddd-ddd".
     */
    Beacon(String address, String firmware, String hardware, int battery, int rssi) {
        this.address = address;
        this.rssi = rssi;
        base = Integer.parseInt(firmware.substring(0, 3));
        String coding = (base == 1 ? "KA" : base == 3 ? "BB" : "BC") + "jX" + (char) ('A' + battery / 5) + "F";
        name = Util.WELNOVAN_PREFIX + " " + coding + " " + mac();

        values.put("00002a26", firmware.getBytes());
        values.put("00002a27", hardware.getBytes());
        values.put("00002a19", new byte[]{(byte) battery});
        values.put("0000b001", commandSet(0x6FF));
        values.put("0000b002", commandSet(base == 1 ? 0x10F : base == 3 ? 0x397F : 0x3F7F));
        values.put("0000b003", commandSet(base == 3 ? 0x04 : 0));
        store("b001-01", "0500", "b001-02", "6400", "b001-03", "e803", "b001-04", "1e00", "b001-05", "07",
                "b001-06", "1000200000009001", "b001-07", "0a00", "b001-08", "180000009001", "b001-0a", "00",
                "b001-0b", "0000", "b002-02", "000300050002", "b002-03", "00000000", "b002-09", "03" + mac(),
                "b002-0c", "00", "b002-0d", "000a05");
        if (base == 1) {
            values.put("0000ef01", commandSet(0xFF));
            store("ef01-02", "000100", "ef01-04", "00" + zeros(16), "ef01-06", "00000000", "ef01-08", "00");
        } else {
            String uuid = "e2c56db5dffb48d2b060d0f5a71096e0";
            String url = "036578616d706c6507";
            store("b002-05-1", "01" + uuid, "b002-05-2", "020001" + (base == 3 ? "0003" : "0006") + "c5",
                    "b002-06", "00112233445566778899" + mac(), "b002-07", "000017000000", "b002-0a", "00",
                    "b002-0e", "17", "b003-03", "d700", "ee0c2081", "00", "ee0c2084", url,
                    "ee0c2085", "00", "ee0c2086", "e2eef4fb", "ee0c2087", "02", "ee0c2088", "e803");
            // event beacon: iBeacon, Eddystone UID and URL, interval 1000, button trigger, 10 s, timer 60 s
            String event = uuid + "00010002c5" + "00112233445566778899" + mac() + url + zeros(9) + "09"
                    + "e8030000000001000a003c00000010" + zeros(14);
            for (int step = 1; step <= 5; step++) {
                store("b002-0b-" + step, String.format("%02x", step) + event.substring(34 * (step - 1), 34 * step));
            }
        }
        defaults = new HashMap<>(values);

        service("0000180a", "00002a26", "00002a27");
        service("0000180f", "00002a19");
        service("0000b000", "0000b001", "0000b002", "0000b003");
        service("f000ffc0", "f000ffc1", "f000ffc2", "f000ffc5");
        if (base == 1) service("0000ef00", "0000ef01");
        else service("ee0c2080", "ee0c2081", "ee0c2082", "ee0c2083", "ee0c2084", "ee0c2085", "ee0c2086",
                "ee0c2087", "ee0c2088", "ee0c2089");
    }

    /**
     * Makes this a secure beacon: its name hides the MAC (XXXXXXXXXXXX), and its iBeacon frame
     * carries the encrypted id (uuid, major and minor in hex) that the cloud resolves.
     */
    Beacon secure(String uuid, String majorMinor) {
        name = name.replace(mac(), "XXXXXXXXXXXX");
        store("b002-05-1", "01" + uuid, "b002-05-2", "02" + majorMinor + "c5", "b002-0a", "01");
        defaults.putAll(values);
        return this;
    }

    public String name() {
        return name;
    }

    public String firmware() {
        return new String(values.get("00002a26"));
    }

    /**
     * A stored value: "bXXX-cc" for a command cc of characteristic 0xBXXX (0xEF01 "ef01-cc"; the
     * parts of iBeacon "b002-05-1/2", event beacon "b002-0b-1..5" and a secure key "b002-09-5/6"),
     * otherwise the characteristic's UUID prefix ("00002a26", "ee0c2084", ...).
     */
    public byte[] value(String key) {
        return values.get(key);
    }

    /** The firmware image received over OAD, or null before a transfer started. */
    public byte[] image() {
        return image;
    }

    // advertising

    /** Scan records (31 bytes each) in the layouts the discovery parser reads. */
    List<byte[]> advertisements() {
        String own = String.format("0303 00b0 17ff4f02 02 %s %02x %02x %02x %02x 00", mac(),
                Integer.parseInt(new String(values.get("00002a27")).substring(5)), Integer.parseInt(firmware().substring(0, 3)),
                Integer.parseInt(firmware().substring(4, 7)), values.get("00002a19")[0]);
        List<byte[]> records = new ArrayList<>();
        if (base == 1) {
            records.add(record(own + "01" + hex(values.get("ef01-02")) + "00"));
            return records;
        }
        records.add(record(own + (base == 3 ? "10 2794 00fa 2d 1580" : "10 ffff ffff ff 1580")));
        if (base == 3) {
            records.add(record(own + "20 02 0010 fff0 0400"));
            records.add(record(own + "30 00 0123 ff00 0042"));
        } else {
            byte[] url = values.get("ee0c2084");
            records.add(record("0303aafe 1716aafe 00 ec" + hex(values.get("b002-06")) + "0000"));
            records.add(record(String.format("0303aafe %02x16aafe 10 ec", url.length + 5) + hex(url)));
            records.add(record("0303aafe 1116aafe 20 00 0bb8 1580 00001000 00002000"));
        }
        records.add(record("1aff4c000215" + hex(values.get("b002-05-1")).substring(2)
                + hex(values.get("b002-05-2")).substring(2, 12)));
        return records;
    }

    private static byte[] record(String hex) {
        return Arrays.copyOf(bytes("020106" + hex), 31);
    }

    // GATT

    /** Called when a client connects (ShadowBluetoothDevice's connection interceptor). */
    void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        shadow.setRssi(rssi);
        gatt = newGatt;
        link = new Link(shadow.getGattCallback());
        notifying.clear();
        shadow.setGattCallback(link);
        shadow.notifyConnection(address);
    }

    private void disconnect() {
        if (gatt != null) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            handler.post(() -> shadow.notifyDisconnection(address));
        }
    }

    private void notify(String prefix, byte[] data) {
        BluetoothGattCharacteristic c = characteristics.get(prefix);
        BluetoothGatt g = gatt;
        if (g == null || !notifying.contains(c.getUuid())) return;
        BluetoothGattCallback client = link.client;
        handler.post(() -> {
            c.setValue(data);
            client.onCharacteristicChanged(g, c, data);
        });
    }

    private void onWrite(String prefix, byte[] data) {
        switch (prefix) {
            case "0000b001":
            case "0000b002":
            case "0000b003":
            case "0000ef01":
                onRequest(prefix, data);
                return;
            case "ee0c2082":
                values.put("ee0c2081", new byte[]{1});
                break;
            case "ee0c2083":
                if (Arrays.equals(data, values.get("ee0c2082"))) values.put("ee0c2081", new byte[]{0});
                return;
            case "ee0c2089":
                for (String key : defaults.keySet()) if (key.startsWith("ee0c")) values.put(key, defaults.get(key));
                values.remove("ee0c2082");
                return;
            case "f000ffc1":
                imageHeader = data;
                notify(prefix, new byte[]{0});
                return;
            case "f000ffc5":
                onOadControl(data[0]);
                return;
            case "f000ffc2":
                int block = le(data, 0, 4);
                System.arraycopy(data, 4, image, block * (OAD_BLOCK_SIZE - 4), data.length - 4);
                boolean done = (block + 1) * (OAD_BLOCK_SIZE - 4) >= image.length;
                notify("f000ffc5", bytes(String.format("12%02x%08x", done ? 0x0E : 0, Integer.reverseBytes(block + 1))));
                return;
        }
        values.put(prefix, data);
    }

    private void onOadControl(byte command) {
        switch (command) {
            case 0x01:
                notify("f000ffc5", bytes(String.format("01%04x", Short.reverseBytes((short) OAD_BLOCK_SIZE))));
                break;
            case 0x03:
                image = new byte[le(imageHeader, 14, 4)];
                notify("f000ffc5", bytes("120000000000"));
                break;
            case 0x04:
                // the image's software version ("BBVV" as hex digits) becomes the running firmware
                String version = new String(imageHeader, 18, 4);
                values.put("00002a26", String.format("%03d.%03d%s", Integer.parseInt(version.substring(0, 2), 16),
                        Integer.parseInt(version.substring(2), 16), firmware().substring(7)).getBytes());
                notify("f000ffc5", new byte[]{0x04, 0x00});
                break;
        }
    }

    /**
     * A request [cmd | rw, payload] to a settings or smart-key characteristic, answered by the
     * notification [cmd | rw, result, data]: a read returns the stored value (or its parts), a write
     * echoes the payload and keeps it. Commands whose capability bit (1 << (cmd - 1)) is clear in
     * the characteristic's command set answer 0xFF (not supported).
     */
    private void onRequest(String prefix, byte[] request) {
        int cmd = request[0] & 0x0F;
        String key = prefix.substring(4) + String.format("-%02x", cmd);
        byte[] in = Arrays.copyOfRange(request, 1, request.length);
        if ((le(values.get(prefix), 2, 4) & (1L << (cmd - 1))) == 0) {
            notify(prefix, new byte[]{request[0], (byte) 0xFF});
            return;
        }
        if ((request[0] & 0xC0) == 0) {
            List<byte[]> parts = new ArrayList<>();
            if (values.containsKey(key)) parts.add(values.get(key));
            for (int part = 1; values.containsKey(key + "-" + part); part++) parts.add(values.get(key + "-" + part));
            if (parts.isEmpty()) notify(prefix, new byte[]{request[0], 0x03});
            for (byte[] part : parts) notify(prefix, concat(request[0], part));
            return;
        }
        notify(prefix, concat(request[0], in));
        switch (key) {
            case "b002-01":
                if (in[0] == 0x02) notify(prefix, new byte[]{0x41, 0, 1});
                if (in[0] == 0x00 || (in[0] & 0xFF) == 0xEE) {
                    byte[] firmware = values.get("00002a26");
                    values.clear();
                    values.putAll(defaults);
                    values.put("00002a26", firmware);
                }
                if (in[0] == 0x00 || in[0] == 0x01 || in[0] == 0x03 || (in[0] & 0xFF) == 0xEE) disconnect();
                return;
            case "b002-02":
                values.put(key, new byte[6]);
                return;
            case "b002-05":
            case "b002-0b":
                values.put(key + "-" + in[0], in);
                return;
            case "b002-09":
                // mode 04 sets secure connect; 05 and 06 carry the two parts of a new secure key
                if (in[0] == 0x04) values.put(key, bytes((in[1] == 0 ? "00" : "03") + mac()));
                else values.put(key + "-" + in[0], in);
                return;
            case "b001-08":
                values.put(key, new byte[]{in[0], in[1], in[4], in[5], in[6], in[7]});
                return;
            case "ef01-01":
                values.put("ef01-02", new byte[]{(byte) (in[0] == 0x01 ? 1 : 0), 0, 0});
                return;
            case "ef01-06":
                values.put("ef01-02", new byte[]{0, 1, 0});
                break;
            case "ef01-07":
                values.put("ef01-02", new byte[]{0, 1, 1});
                break;
        }
        // B001 writes other than 01 and 08 start with the save-to-flash byte
        values.put(key, key.startsWith("b001") && cmd != 1 && cmd != 8 ? Arrays.copyOfRange(in, 1, in.length) : in);
    }

    /** Stands between the client's BluetoothGatt (its shadow) and the client's callback. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback client;

        Link(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) gatt = null;
            handler.post(() -> client.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            byte[] value = values.get(prefix(c));
            handler.post(() -> {
                c.setValue(value == null ? new byte[0] : value);
                client.onCharacteristicRead(g, c, c.getValue(), value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            handler.post(() -> {
                c.setValue(value);
                client.onCharacteristicWrite(g, c, status);
            });
            onWrite(prefix(c), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            handler.post(() -> client.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> client.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            handler.post(() -> client.onReadRemoteRssi(g, value, status));
        }
    }

    // helpers

    private void service(String service, String... prefixes) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String prefix : prefixes) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(prefix),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[0]);
            s.addCharacteristic(c);
            characteristics.put(prefix, c);
        }
        services.add(s);
    }

    private static UUID uuid(String prefix) {
        String rest = prefix.startsWith("ee0c") ? "8786-40ba-ab96-99b91ac981d8"
                : prefix.startsWith("f000") ? "0451-4000-b000-000000000000" : "0000-1000-8000-00805f9b34fb";
        return UUID.fromString(prefix + "-" + rest);
    }

    private static String prefix(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(0, 8);
    }

    private void store(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) values.put(keysAndValues[i], bytes(keysAndValues[i + 1]));
    }

    private String mac() {
        return address.replace(":", "");
    }

    private static byte[] commandSet(int bits) {
        return bytes(String.format("0100%08x", Integer.reverseBytes(bits)));
    }

    private static String zeros(int count) {
        return String.join("", Collections.nCopies(count, "00"));
    }

    private static byte[] concat(byte header, byte[] data) {
        byte[] result = new byte[data.length + 2];
        result[0] = header;
        System.arraycopy(data, 0, result, 2, data.length);
        return result;
    }

    /** Little-endian unsigned value of length bytes at offset. */
    private static int le(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    private static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static String hex(byte[] data) {
        return data.length == 0 ? "" : String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
    }
}
