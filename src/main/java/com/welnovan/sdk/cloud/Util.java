/*
 * Reflection helpers plus device and app identity lookups for the cloud package. The invokeMethod
 * and createInstance helpers find declared members on the exact class and open them with
 * setAccessible, so non-public members can be reached. getDeviceId turns the secure ANDROID_ID
 * into a hex string through getMd5.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Util {

    /**
     * Two nulls are equal, and a null never equals a non-null value.
     */
    static boolean isEqualString(String aValue1, String aValue2) {
        if (aValue1 == null) {
            return aValue2 == null;
        }
        return aValue1.equals(aValue2);
    }

    static Object invokeMethod(Object aInstance, String aMethodName) throws Exception{

        // getDeclaredMethod only finds methods declared on the runtime class itself, so an
        // inherited method is not found and NoSuchMethodException reaches the caller.
        Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName);
        pvMethod.setAccessible(true);

        return pvMethod.invoke(aInstance);

    }

    static Object invokeMethod(Object aInstance, String aMethodName, Object aParameterValue, Class<?> aType) throws Exception{

        // With a null type the parameter value is dropped and the no-argument method of the same
        // name is called instead.
        if(aType != null) {

            Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName, aType);
            pvMethod.setAccessible(true);

            return pvMethod.invoke(aInstance, aParameterValue);

        }else{

            return invokeMethod(aInstance, aMethodName);

        }

    }

    static Object invokeMethod(Object aInstance, String aMethodName, Object[] aParameterValues, Class<?>[] aTypes) throws Exception{

        Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName, aTypes);
        pvMethod.setAccessible(true);

        return pvMethod.invoke(aInstance, aParameterValues);

    }

    static Object createInstance(String aClassName, Object aParameter, Class<?> aType) throws Exception{

        // A null parameter selects the no-argument constructor and aType is then ignored.
        if(aParameter != null) {

            Constructor<?> pvConstructor = Class.forName(aClassName).getDeclaredConstructor(aType);
            pvConstructor.setAccessible(true);

            return pvConstructor.newInstance(aParameter);

        }else{

            Constructor<?> pvConstructor = Class.forName(aClassName).getDeclaredConstructor();
            pvConstructor.setAccessible(true);

            return pvConstructor.newInstance();

        }

    }

    static String getDeviceId(Context aContext) {
        // The result is the MD5 of the ANDROID_ID string as 32 lowercase hex characters, two for
        // each of the 16 digest bytes.
        return getMd5(Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    static String getMd5(String message) {

        try {

            // Create MD5 Hash
            MessageDigest pvDigest = MessageDigest.getInstance("MD5");
            byte[] pvDigestBytes = pvDigest.digest(message.getBytes());
            StringBuffer pvBuffer = new StringBuffer();

            for (int i = 0; i < pvDigestBytes.length; i++) {
                // Adding 0x0100 forces three hex digits, so substring(1, 3) keeps a zero-padded
                // pair: byte 0x0A becomes 0x10A, "10a", then "0a", and byte -1 masks to 0xFF,
                // 0x1FF, "ff".
                pvBuffer.append(Integer.toHexString(0x0100 + (pvDigestBytes[i] & 0x00FF)).substring(1, 3));
            }

            return pvBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            // Returns null instead of throwing when the runtime has no MD5 provider.
            return null;
        }

    }

    static String getApplicationId(Context aContext) {

        return aContext.getPackageName();

    }

    public static String getMetadata(Context aContext, String aKey) throws PackageManager.NameNotFoundException {

        ApplicationInfo pvAppInfo = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);

        // Null comes back when the manifest has no meta-data block or the key is absent; an
        // unknown package surfaces as NameNotFoundException from getApplicationInfo.
        if (pvAppInfo.metaData != null) {

            return pvAppInfo.metaData.getString(aKey);

        }

        return null;

    }

}
