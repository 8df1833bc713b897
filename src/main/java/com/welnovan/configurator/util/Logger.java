/*
 * Wraps an SDK logging class that is loaded by name at runtime and driven entirely through
 * reflection. Construction first builds the SDK logger for the tag, then asks it for its log
 * manager. Each public method forwards to one of those two objects and does nothing when that
 * object could not be created. Reflection failures go to the Android log and are never thrown.
 */
package com.welnovan.configurator.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Logger {
    private final String mTag;
    private Object mLogger;
    private Object mLogManager;

    public Logger(Class clazz) {
        // The tag is the simple class name, e.g. "FileZipper" for FileZipper.class.
        mTag = clazz.getSimpleName();
        initLogger();
        // Must follow initLogger, because initLogManager dereferences mLogger; when mLogger is
        // null, the resulting NullPointerException is caught and logged, and mLogManager stays
        // null.
        initLogManager();
    }

    public Logger(String tag) {
        mTag = tag;
        initLogger();
        initLogManager();
    }

    public String getFilePath() {
        if (mLogManager != null)
            return (String) invokeMethod(mLogManager, "getFilePath", null, null);
        return null;
    }

    public void setFilePath(String path) {
        if (mLogManager != null)
            invokeMethod(mLogManager, "setFilePath", path, String.class);
    }

    public int getLogLevel() {
        if (mLogManager != null)
            return ((Integer) invokeMethod(mLogManager, "getLogLevel", null, null)).intValue();
        return 0;
    }

    /**
     * levelId is boxed to Integer for the reflective call and unboxed again, because the parameter
     * type is given as int.class.
     */
    public void setLogLevel(int levelId) {
        if (mLogManager != null)
            invokeMethod(mLogManager, "setLogLevel", levelId, int.class);
    }

    public void error(String msg) {
        if (mLogger != null)
            invokeMethod(mLogger, "error", msg, String.class);
    }

    public void warn(String msg) {
        if (mLogger != null)
            invokeMethod(mLogger, "warn", msg, String.class);
    }

    public void info(String msg) {
        if (mLogger != null)
            invokeMethod(mLogger, "info", msg, String.class);
    }

    public void debug(String msg) {
        if (mLogger != null)
            invokeMethod(mLogger, "debug", msg, String.class);
    }

    private void initLogger() {
        try {
            Class<?> loggerClass = Class.forName("com.welnovan.sdk.util.Logger");
            Constructor constructor = loggerClass.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            mLogger = constructor.newInstance(mTag);
        } catch (Exception e) {
            Log.e("Logger", "initLogger.error: " + e.getMessage());
        }
    }

    private void initLogManager() {
        try {
            Method method = mLogger.getClass().getDeclaredMethod("getLogManager");
            method.setAccessible(true);
            mLogManager = method.invoke(mLogger);
        } catch (Exception e) {
            Log.e("Logger", "invokeLog.error: " + e.getMessage());
        }
    }

    /**
     * Uses getDeclaredMethod, which sees only methods declared on the object's exact class and not
     * inherited ones, and makes the method accessible before invoking it. A null paramClass
     * selects the no-argument overload and ignores param. Returns the method's result, or null
     * after any failure.
     */
    private static Object invokeMethod(Object object, String methodName, Object param, Class<?> paramClass) {
        try {
            if (paramClass != null) {
                Method method = object.getClass().getDeclaredMethod(methodName, paramClass);
                method.setAccessible(true);
                return method.invoke(object, param);
            } else {
                Method method = object.getClass().getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(object);
            }
        } catch (Exception e) {
            Log.e("Logger", "invokeMethod.error: " + e.getMessage());
        }
        return null;
    }
}
