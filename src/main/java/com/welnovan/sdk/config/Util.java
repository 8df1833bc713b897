package com.welnovan.sdk.config;

import android.content.Context;

import com.welnovan.sdk.logging.BlkiLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the config package. Integer formats are the FORMAT_* constants of
 * BluetoothGattCharacteristic: the low nibble is the byte count, 0x20 marks a signed value, and the
 * bytes are little-endian (the first byte is the least significant).
 */
final class Util {

    /**
     * Device names read "<prefix> <type letter + 5 coding chars> <12-char MAC>", for example
     * "welnovan B13520 1FE123BEC30A". The data-set key masks the 5 coding chars with 'X'. The
     * prefix is the one discovery parses names with.
     */
    private static final String WELNOVAN_PREFIX = com.welnovan.sdk.discovery.Util.WELNOVAN_PREFIX;
    private static final Pattern WELNOVAN_PATTERN =
            Pattern.compile("^" + WELNOVAN_PREFIX + "\\s[BKS].{5}\\s([A-Za-z0-9]{12})$");

    /**
     * The device RTC and the smart-key time sync count seconds from 2000-01-01 00:00:00 UTC
     * (Welnovan.getResponseRTC), which is 946684800 seconds after the Unix epoch.
     */
    private static final long EPOCH_2000_SECONDS = 946684800L;

    private static final int EDDYSTONE_URL_MAX_LEN = 18;
    /**
     * Eddystone-URL codes: a scheme prefix for the first byte, then expansions 0x00 to 0x0D.
     */
    private static final String[] EDDYSTONE_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EDDYSTONE_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private Util() {
    }

    // region hex and integer conversions

    static String dataToHexString(byte[] data) {
        if (data == null) return null;
        final StringBuilder stringBuilder = new StringBuilder(data.length * 2);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar & 0xFF));
        return stringBuilder.toString();
    }

    /**
     * Expects an even number of hex digits, e.g. "1FE1" gives {0x1F, 0xE1}.
     */
    static byte[] stringToHexData(String data) {
        int len = data.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i + 1), 16));
        }
        return bytes;
    }

    static boolean isValidHexString(String hexString, int requiredLengthChar) {
        return hexString != null && hexString.matches(String.format(Locale.ROOT, "^[0-9a-fA-F]{%d}$", requiredLengthChar));
    }

    /**
     * Little-endian bytes of the value, as many as the format says; e.g. (FORMAT_UINT16, 0x1234)
     * gives {0x34, 0x12}.
     */
    static byte[] intToHexByteArray(int formatType, int value) {
        byte[] bytes = new byte[formatType & 0x0F];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    static int getIntValue(int formatType, byte[] data) {
        return getIntValue(formatType, data, 0);
    }

    /**
     * Reads a little-endian value at offset; signed formats are sign-extended. Data that is too
     * short throws ArrayIndexOutOfBoundsException.
     */
    static int getIntValue(int formatType, byte[] data, int offset) {
        int size = formatType & 0x0F;
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        if ((formatType & 0x20) != 0 && size < 4) {
            int shift = 32 - 8 * size;
            value = (value << shift) >> shift;
        }
        return value;
    }

    static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * b0 is the least significant byte.
     */
    static int unsignedBytesToInt(byte b0, byte b1) {
        return unsignedByteToInt(b0) | (unsignedByteToInt(b1) << 8);
    }

    static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (int) unsignedBytesToLong(b0, b1, b2, b3);
    }

    static long unsignedBytesToLong(byte b0, byte b1, byte b2, byte b3) {
        return unsignedBytesToInt(b0, b1) | ((long) unsignedBytesToInt(b2, b3) << 16);
    }
    // endregion

    // region byte arrays

    static boolean isZeroByteArray(byte[] data) {
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }

    /**
     * Pads data with zero bytes to the next multiple of len (the AES block for KeyChain). A null
     * source gives len zero bytes.
     */
    static byte[] fillByteArrayWithZeroBytes(byte[] data, int len) {
        if (data == null) return new byte[len];
        return Arrays.copyOf(data, (data.length + len - 1) / len * len);
    }

    /**
     * Removes the trailing zero padding that fillByteArrayWithZeroBytes added.
     */
    static byte[] removeZeroBytes(byte[] data) {
        int len = data.length;
        while (len > 0 && data[len - 1] == 0) len--;
        return Arrays.copyOf(data, len);
    }

    static byte[] getRandomBytes(int len) {
        byte[] bytes = new byte[len];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static byte[] concatByteArrays(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Returns null if the digest is not available.
     */
    static byte[] SHA1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            BlkiLog.error("SHA1.error: " + e.getMessage());
            return null;
        }
    }

    static long getUTCSeconds() {
        return System.currentTimeMillis() / 1000 - EPOCH_2000_SECONDS;
    }
    // endregion

    // region UUID and Eddystone URL

    /**
     * 32 hex digits without dashes, upper case.
     */
    static String UUIDtoHexString(UUID uuid) {
        return uuid.toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    /**
     * 32 hex digits to the 8-4-4-4-12 form that UUID.fromString reads.
     */
    static String hexStringToUUIDString(String hex) {
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    /**
     * The 16 UUID bytes, most significant first.
     */
    static byte[] uuidToHexByteArray(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    static String bytesToEddystoneURL(byte[] data) {
        return bytesToEddystoneURL(data, data.length);
    }

    /**
     * Decodes len bytes: the scheme byte, then expansion codes and printable characters. Unknown
     * codes are dropped.
     */
    static String bytesToEddystoneURL(byte[] data, int len) {
        final StringBuilder url = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            if (i == 0) {
                if (b < EDDYSTONE_SCHEMES.length) url.append(EDDYSTONE_SCHEMES[b]);
            } else if (b < EDDYSTONE_EXPANSIONS.length) {
                url.append(EDDYSTONE_EXPANSIONS[b]);
            } else if (b > 32 && b < 127) {
                url.append((char) b);
            }
        }
        return url.toString();
    }

    /**
     * Same encoding as DataTypeBase.eddystoneURLToBytes, which validates the URLs written here:
     * without a known scheme "http://" (0x02) is assumed; null for an empty URL, more than 18 bytes
     * or a character outside 33 to 126.
     */
    static byte[] eddystoneURLToBytes(String url) {
        if (url == null || url.isEmpty()) return null;
        final ByteBuffer bytes = ByteBuffer.allocate(EDDYSTONE_URL_MAX_LEN);
        String str = url;
        int code = codeOf(str, EDDYSTONE_SCHEMES);
        bytes.put((byte) (code < 0 ? 0x02 : code));
        if (code >= 0) str = str.substring(EDDYSTONE_SCHEMES[code].length());
        while (!str.isEmpty()) {
            if (!bytes.hasRemaining()) return null;
            code = codeOf(str, EDDYSTONE_EXPANSIONS);
            if (code >= 0) {
                bytes.put((byte) code);
                str = str.substring(EDDYSTONE_EXPANSIONS[code].length());
            } else if (str.charAt(0) > 32 && str.charAt(0) < 127) {
                bytes.put((byte) str.charAt(0));
                str = str.substring(1);
            } else {
                return null;
            }
        }
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    /**
     * Index of the first code the string starts with, ignoring case, or -1.
     */
    private static int codeOf(String str, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (str.regionMatches(true, 0, codes[i], 0, codes[i].length())) return i;
        }
        return -1;
    }

    static boolean isValidUrl(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    // endregion

    // region device names

    /**
     * The data-set key of a device name: "welnovan B13520 1FE123BEC30A" gives
     * "welnovan BXXXXX 1FE123BEC30A". Null for any other name.
     */
    static String parseWelnovanId(String deviceName) {
        if (deviceName == null || !WELNOVAN_PATTERN.matcher(deviceName).matches()) return null;
        final StringBuilder result = new StringBuilder(deviceName);
        for (int index = WELNOVAN_PREFIX.length() + 2; index <= WELNOVAN_PREFIX.length() + 6; index++)
            result.setCharAt(index, 'X');
        return result.toString();
    }

    /**
     * The 12 MAC characters of a device name or key, without colons, or null.
     */
    static String extractWelnovanMac(String deviceName) {
        if (deviceName == null) return null;
        final Matcher matcher = WELNOVAN_PATTERN.matcher(deviceName);
        return matcher.matches() ? matcher.group(1) : null;
    }

    static String getApplicationId(Context context) {
        return context.getPackageName();
    }
    // endregion

    // region reflection

    static Object getField(Object obj, String fieldName) throws Exception {
        return getDeclaredField(obj, fieldName).get(obj);
    }

    static void setField(Object obj, String fieldName, Object value) throws Exception {
        getDeclaredField(obj, fieldName).set(obj, value);
    }

    static Class<?> getFieldType(Object obj, String fieldName) throws Exception {
        return getDeclaredField(obj, fieldName).getType();
    }

    private static Field getDeclaredField(Object obj, String fieldName) throws Exception {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * Calls a method declared on the target's class; a Class as target calls a static method.
     */
    static <T> T invokeMethod(Object obj, String methodName, Object arg, Class<?> argType) throws Exception {
        return invokeMethod(obj, methodName, new Object[]{arg}, new Class<?>[]{argType});
    }

    @SuppressWarnings("unchecked")
    static <T> T invokeMethod(Object obj, String methodName, Object[] args, Class<?>[] argTypes) throws Exception {
        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        Method method = cls.getDeclaredMethod(methodName, argTypes);
        method.setAccessible(true);
        return (T) method.invoke(obj instanceof Class ? null : obj, args);
    }

    /**
     * Calls a public method, inherited ones included.
     */
    static Object invokePublicMethod(Object obj, String methodName, Object[] args, Class<?>[] argTypes) throws Exception {
        return obj.getClass().getMethod(methodName, argTypes).invoke(obj, args);
    }

    /**
     * A null param uses the no-argument constructor. Any failure is logged and gives null.
     */
    static Object createInstance(String className, Object param, Class<?> paramType) {
        try {
            Class<?> cls = Class.forName(className);
            Constructor<?> constructor = param == null ? cls.getDeclaredConstructor() : cls.getDeclaredConstructor(paramType);
            constructor.setAccessible(true);
            return param == null ? constructor.newInstance() : constructor.newInstance(param);
        } catch (Exception e) {
            BlkiLog.error("createInstance.error: " + e);
            return null;
        }
    }
    // endregion
}
