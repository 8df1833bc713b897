package com.welnovan.sdk.info;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.welnovan.sdk.discovery.Util.WELNOVAN_PREFIX;

/**
 * UTIL class
 */
class Util {

    /**
     * PATTERN
     */
    private static final String PATTERN_BLE_WELNOVAN = WELNOVAN_PREFIX + "\\s[BKS].{5}\\s[A-Fa-f0-9]{12}";

    // This Regex helps to match & search if a String is a valid popular Youtubue link
    private static final String REGEX_YOUTUBE = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";

    // This URL Preview after a youtube link
    private static final String YOUTUBE_THUMB_LINK_BASE = "https://i1.ytimg.com/vi/";
    private static final String YOUTUBE_THUMB_LINK_EXT = "/hqdefault.jpg";

    // DEFAULT RSSI-VALUE
    private static final short RSSI_DEFAULT = -80;


    /**
     * Pass a Class to call a static method. Only methods declared on that exact class are found,
     * since inherited ones are excluded; setAccessible lets private methods be called.
     */
    static Object invokeMethod(Object obj, String methodName) throws Exception {

        Class<?> clazz = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
        Method method = clazz.getDeclaredMethod(methodName);
        method.setAccessible(true);

        return method.invoke(obj);
    }

    static Object invokeMethod(Object obj, String methodName, Object arg, Class<?> parameterType) throws Exception {

        // Without a parameter type, arg is ignored and the no-argument overload is used.
        if (parameterType != null) {

            Class<?> clazz = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
            // For a Class argument the call is static, so no receiver is passed.
            Object object = (obj instanceof Class) ? null : obj;

            Method method = clazz.getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);

            return method.invoke(object, arg);

        } else {

            return invokeMethod(obj, methodName);
        }
    }

    static Object invokeMethod(Object obj, String methodName, Object[] args, Class<?>[] parameterTypes) throws Exception {

        Class<?> clazz = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);

        // Method.invoke ignores the receiver for static methods, so passing a Class here also
        // works.
        return method.invoke(obj, args);
    }


    static boolean isBleWelnovanId(String id) {
        if (id == null) {
            return false;
        }

        // The whole string must match: "welnovan", a space, one of B/K/S plus 5 characters, a space,
        // and 12 hex digits.
        return id.matches(PATTERN_BLE_WELNOVAN);
    }


    static String dataToHexString(byte[] data) {

        if (data == null) {
            return null;
        }

        StringBuilder hexString = new StringBuilder(data.length * 2);

        for (byte b : data) {
            // Masking to 0..255 gives exactly two digits per byte; for example, -1 becomes "FF".
            hexString.append(String.format("%02X", b&0xFF));
        }

        return hexString.toString();
    }


    /**
     * Two characters make one byte, so "0AFF" gives {0x0A, (byte)0xFF}. An odd length makes
     * charAt(i + 1) throw StringIndexOutOfBoundsException.
     */
    static byte[] stringToHexData(String hexString) {

        final int sLength = hexString.length();

        byte[] data = new byte[sLength / 2];
        for (int i = 0; i < sLength; i+=2) {
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }


    /**
     * Return a hotlinked ID with this RegEx
     * @param youtubeUrl URL to parse
     * @return matching ID
     */
    private static String parseYoutubeVideoID(String youtubeUrl) {

        final Pattern p = Pattern.compile(REGEX_YOUTUBE);
        final Matcher m = p.matcher(youtubeUrl);

        return (m.matches() ? m.group(1) : null);
    }


    /**
     * Find hotlinked ID with this RegEx
     * @param url URL to parse
     * @param outputType to identify the referenced service
     * @return if a link can be created for output, else null
     */
    static String getSpezialPreviewUrl(String url, OutputType outputType) {

        // Only YOUTUBE links produce a preview; every other type returns null.
        if (outputType.equals(OutputType.YOUTUBE)) {

            final String videoId = parseYoutubeVideoID(url);

            if (videoId != null) {
                return (YOUTUBE_THUMB_LINK_BASE + videoId + YOUTUBE_THUMB_LINK_EXT);
            }
        }

        return null;
    }

    /**
     * Zero counts as "no value" and becomes -80. Other values are cast to short, which keeps the
     * low 16 bits, so 40000 would become -25536.
     */
    static short validateInfoRssi(int rssi) {

        if (rssi == 0) {

            return RSSI_DEFAULT;

        } else {

            return (short) rssi;
        }


    }
}
