/*
 * Builds the util package's logger through reflection, because that class is package-private and
 * its constructor is private. Each level method then forwards its message to the logger's method
 * with the same name. If construction fails, calls are dropped.
 */
package com.welnovan.sdk.info;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class SdkLogger {

    private final String mTag;
    /**
     * Null when reflective construction failed, which turns every level method into a no-op.
     */
    private Object mLogger;

    public SdkLogger(String tag) {
        mTag = tag;
        initLogger();
    }

    void error(String msg) {
        if (mLogger != null) {
            invokeLog("error", msg);
        }
    }

    void warn(String msg) {
        if (mLogger != null) {
            invokeLog("warn", msg);
        }
    }

    void info(String msg) {
        if (mLogger != null) {
            invokeLog("info", msg);
        }
    }

    void debug(String msg) {
        if (mLogger != null) {
            invokeLog("debug", msg);
        }
    }

    private void initLogger() {
        try {
            Class<?> cls = Class.forName("com.welnovan.sdk.util.Logger");
            Constructor<?> ctor = cls.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
            mLogger = ctor.newInstance(mTag);
        } catch (Exception e) {
            Log.e("SdkLogger", "initLogger.error: " + e.getMessage());
        }
    }

    private void invokeLog(String type, String msg) {
        try {
            // The type string must match a single-String method on the logger, so "error", "warn",
            // "info" and "debug" map to its methods of those names.
            Method method = mLogger.getClass().getDeclaredMethod(type, String.class);
            method.setAccessible(true);
            method.invoke(mLogger, msg);
        } catch (Exception e) {
            Log.e("SdkLogger", "invokeLog.error: " + e.getMessage());
        }
    }
}
