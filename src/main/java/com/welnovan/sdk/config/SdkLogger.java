/*
 * Wraps a logger class that is looked up and created by reflection with the tag given at
 * construction. Each level call is forwarded to that object's one-String method of the same name.
 * Reflection failures are reported through android.util.Log instead of being thrown.
 */
package com.welnovan.sdk.config;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Forwards to com.welnovan.sdk.util.Logger, found by reflection. If that class cannot be loaded,
 * mLogger stays null and every log call is skipped.
 */
class SdkLogger
{
    private final String mTag;
    private Object mLogger;

    public SdkLogger (String tag)
    {
        mTag = tag;

        initLogger();
    }

    /**
     * Skipped when initLogger failed, so neither construction nor logging throws.
     */
    void error(String message) { if (mLogger != null) invokeLog("error", message); }
    void warn(String message) { if (mLogger != null) invokeLog("warn", message); }
    void info(String message) { if (mLogger != null) invokeLog("info", message); }
    void debug(String message) { if (mLogger != null) invokeLog("debug", message); }

    private void initLogger()
    {
        try {
            Class<?> loggerClass = Class.forName("com.welnovan.sdk.util.Logger");
            Constructor<?> logConstructor = loggerClass.getDeclaredConstructor(String.class);
            // Needed so a non-public constructor can still be invoked.
            logConstructor.setAccessible(true);
            mLogger = logConstructor.newInstance(mTag);
        } catch (Exception e) {
            Log.e("SdkLogger", "initLogger.error: " + e.getMessage());
        }
    }

    private void invokeLog(String methodName, String message)
    {
        try {
            // getDeclaredMethod finds only methods declared on the logger's own class, not
            // inherited ones, and the lookup repeats on every call.
            Method logMethod = mLogger.getClass().getDeclaredMethod(methodName, String.class);
            logMethod.setAccessible(true);
            logMethod.invoke(mLogger, message);
        } catch (Exception e) {
            Log.e("SdkLogger", "invokeLog.error: " + e.getMessage());
        }
    }
}
