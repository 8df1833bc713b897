/*
 * Writes each message to the Android system log at the matching priority, with the tag passed
 * through unchanged. The logger is a lazily created singleton, built under a lock on the first
 * getInstance call.
 */
package com.welnovan.sdk.logging;

import android.util.Log;

import java.util.logging.Level;

class ConsoleLogger implements Logger {
    /**
     * volatile ensures that a thread seeing a non-null instance also sees it fully built, which
     * the unlocked first check in getInstance depends on.
     */
    private static volatile ConsoleLogger instance = null;

    private ConsoleLogger() {
        // Rejects a second construction once the singleton exists, for example one made through
        // reflection.
        if(instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new ConsoleLogger();
                }
            }
        }
        return instance;
    }

    @Override public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override public void log(String tag, Level level, String message){
        Log.println(mapLevel(level), tag, message);
    }

    /**
     * Matches the exact intValue of the standard levels. CONFIG joins FINE as DEBUG, and any other
     * value, such as FINER or FINEST, becomes VERBOSE. Example: a CONFIG (700) record from the
     * HTTP handler prints at Log.DEBUG.
     */
    private int mapLevel(Level level) {
        if (level.intValue() == Level.SEVERE.intValue())
            return Log.ERROR;

        if (level.intValue() == Level.WARNING.intValue())
            return Log.WARN;

        if (level.intValue() == Level.INFO.intValue())
            return Log.INFO;

        if (level.intValue() == Level.FINE.intValue()
                || level.intValue() == Level.CONFIG.intValue())
            return Log.DEBUG;

        return Log.VERBOSE;
    }
}
