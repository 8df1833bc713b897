/*
 * Package-private counterpart of the configurator Logger for this package. It reflectively builds
 * the SDK logger class for a tag and forwards error, warn, info and debug to it, doing nothing
 * when construction failed. Unlike that Logger, it has no log-manager access.
 */
package com.welnovan.sdk.cloud;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class SdkLogger {
    private final String mTag;
    private Object mLogger;

    public SdkLogger(String tag) {
        this.mTag = tag;
        initLogger();
    }

    void error(String msg) {
        if (mLogger != null)
            invokeLog("error", msg);
    }

    void warn(String msg) {
        if (mLogger != null)
            invokeLog("warn", msg);
    }

    void info(String msg) {
        if (mLogger != null)
            invokeLog("info", msg);
    }

    void debug(String msg) {
        if (mLogger != null)
            invokeLog("debug", msg);
    }

    private void initLogger() {
        try {
            Class<?> loggerClass = Class.forName("com.welnovan.sdk.util.Logger");
            Constructor constructor = loggerClass.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            mLogger = constructor.newInstance(mTag);
        } catch (Exception e) {
            Log.e("SdkLogger", "initLogger.error: " + e.getMessage());
        }
    }

    /**
     * The level string is used as the method name and is looked up on every call with
     * getDeclaredMethod(level, String.class); failures are logged, not thrown.
     */
    private void invokeLog(String level, String msg) {
        try {
            Method method = mLogger.getClass().getDeclaredMethod(level, String.class);
            method.setAccessible(true);
            method.invoke(mLogger, msg);
        } catch (Exception e) {
            Log.e("SdkLogger", "invokeLog.error: " + e.getMessage());
        }
    }
}
