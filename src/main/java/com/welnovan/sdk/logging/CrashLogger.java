package com.welnovan.sdk.logging;

import java.util.logging.Level;

/**
 * Singleton. The per-level methods ignore their messages. Only log() applies a level filter.
 */
class CrashLogger implements Logger {
    private static volatile CrashLogger instance = null;

    private CrashLogger() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking on the volatile instance field.
     */
    public static Logger getInstance() {
        if (instance == null) {
            synchronized (CrashLogger.class) {
                if (instance == null) {
                    instance = new CrashLogger();
                }
            }
        }
        return instance;
    }

    @Override
    public void error(String tag, String message) {
    }

    @Override
    public void warn(String tag, String message) {
    }

    @Override
    public void info(String tag, String message) {

    }

    @Override
    public void debug(String tag, String message) {

    }

    @Override
    public void verbose(String tag, String message) {

    }

    @Override
    public void log(String tag, Level level, String message) {
        if (isNotCrashLevel(level)) {
            return;
        }

    }

    /**
     * WARNING is 900, so only WARNING and SEVERE count as crash levels. INFO (800) and below
     * return early.
     */
    private boolean isNotCrashLevel(Level level) {
        return (level.intValue() < Level.WARNING.intValue());
    }
}
