/*
 * Static helpers for the discovery package. They call methods by reflection, convert between bytes
 * and hex text, and validate device names, mask them into tags and extract their MAC part. They
 * also save and read values in one private SharedPreferences file. The name helpers share
 * WELNOVAN_PATTERN, so changing it affects validation, tag masking and MAC extraction together.
 */
package com.welnovan.sdk.discovery;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    private static final String SHARED_PREFS_ID = "com.welnovan.sdk.discovery.Util.SHARED_PREFS_ID";
    // Private SharedPrefs Definitions

    static final String PREF_KEY_INITIALIZED = "com.welnovan.sdk.discovery.Util.PrefKeyInitialized";

    static final String PREF_KEY_DISCOVERY_SETTINGS = "com.welnovan.sdk.discovery.Util.PrefKeyDiscoverySettings";

    /**
     * The prefix of every device name ("welnovan Bxxxxx 1FE123BEC30A"). Name offsets and patterns
     * are derived from it.
     */
    public static final String WELNOVAN_PREFIX = "welnovan";
    /**
     * The prefix, whitespace, one of B, K or S plus five characters, whitespace, then twelve letters
     * or digits captured as the MAC.
     */
    private static final String WELNOVAN_PATTERN = "^" + WELNOVAN_PREFIX + "\\s[BKS].{5}\\s([A-Za-z0-9]{12}?)$";
    /**
     * Matches only the masked form that parseWelnovanTag produces, with BXXXXX in place of the
     * type and five characters.
     */
    private static final String WELNOVAN_BEACON_PATTERN = "^" + WELNOVAN_PREFIX + " BXXXXX ([A-Za-z0-9]{12}?)$";
    static final String SECUREBEACON_MAC = "XXXXXXXXXXXX";
    /**
     * Computed as int before widening to long; 86,400,000 fits in an int.
     */
    final static long DAY_MILLIS = 24*60*60*1000;
    final static long HOUR_MILLIS = 60*60*1000;

    public static Object invokeMethod(Object obj, String methodName) throws Exception
    {
        // Passing a Class calls a static method with a null target; any other object is used as
        // the instance. getDeclaredMethod finds only methods declared on that exact class, not
        // inherited ones. setAccessible lets private methods be called, and any failure is thrown
        // to the caller.
        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        obj = obj instanceof Class ? null : obj;
        Method method = cls.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(obj);
    }

    public static Object invokeMethod(Object obj, String methodName, Object arg, Class<?> args) throws Exception{
        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        Object target = obj instanceof Class ? null : obj;

        // If the parameter type is null, the no-argument overload is called and arg is ignored.
        if(args!=null) {
            Class<?>[] paramtypes = new Class[] { args } ;
            Method method = cls.getDeclaredMethod(methodName,paramtypes);
            method.setAccessible(true);
            return method.invoke(target,arg);
        }else {
            return invokeMethod(obj,methodName);
        }
    }

    public static Object invokeMethod(Object obj, String methodName, Object[] args, Class<?>[] argsTemplate) throws Exception{

        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        Object target = obj instanceof Class ? null : obj;

        // A null or empty template also falls back to the no-argument method, ignoring args.
        if(argsTemplate!=null && argsTemplate.length>0) {
            Method method = cls.getDeclaredMethod(methodName,argsTemplate);
            method.setAccessible(true);
            return method.invoke(target,args);
        }else {
            return invokeMethod(obj,methodName);
        }
    }

    static String dataToHexString(byte[] data) {
        if (data == null) return null;

        final StringBuilder stringBuilder = new StringBuilder(data.length * 2);

        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar & 0xFF));
        return stringBuilder.toString();
    }

    static byte[] stringToHexData(String data) {
        int len = data.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte, high nibble first. For example, "1F"
            // becomes 0x1F, so "1FE1" gives two bytes.
            bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i+1), 16));
        }
        return bytes;
    }

    static boolean isValidWelnovanId(String deviceId) {
        if (deviceId == null) return false;
        return deviceId.matches(WELNOVAN_PATTERN);
    }

    static String parseWelnovanTag(String deviceId) {
        // Shorter strings return null before the regex runs. A valid id is 28 characters: 8 for
        // the prefix, a space, 6, a space and 12.
        if ((deviceId == null) || (deviceId.length() < 20))
                return null;

        final StringBuilder result = new StringBuilder(deviceId);

        try {
            if (isValidWelnovanId(deviceId)) {
                // The five characters after the type letter (positions 10 to 14 for "welnovan").
                // "welnovan B13520 1FE123BEC30A" becomes "welnovan BXXXXX 1FE123BEC30A". The regex
                // match guarantees these positions exist.
                for (int index = WELNOVAN_PREFIX.length() + 2; index <= WELNOVAN_PREFIX.length() + 6; index++)
                    result.setCharAt(index, 'X');
                return result.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when the id does not match the pattern.
        return null;
    }

    /**
     * Extracts and returns a MAC-address from specified Welnovan-tag.
     * Result does not contain colons i.e. 1FE123BEC30A
     * @param tag Tag, for example "welnovan B13520 1FE123BEC30A"
     * @return MAC-address extracted from tag or null if nothing to extract or wrong format
     */
    static String extractWelnovanMac(String tag) {
        if (tag == null) return null;
        // The pattern is anchored at both ends, so find succeeds only on a full match. Group 1 is
        // then the twelve characters after the last space.
        final Matcher matcher = Pattern.compile(WELNOVAN_PATTERN).matcher(tag);
        if (matcher.find())
            return matcher.group(1);
        else
            return null;
    }

    static void setSavedStateBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but the in-memory value changes right away. So a
        // read straight after sees the new value.
        context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    /**
     * Returns defValue when the key has never been saved.
     */
    static boolean getSavedStateBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    static void setSavedStateString(Context context, String key, String value) {
        context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    static String getSavedStateString(Context context, String key, String defValue) {
        return context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    static String getApplicationId(Context context) {
        // The Context's package name, which the code treats as the application id.
        return context.getPackageName();
    }
}
