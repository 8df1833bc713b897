/*
 * Created on the first getInstance call, which BlkiLog.DefaultLoggers.crash() makes, and fed
 * messages only once registered through BlkiLog.Init.addLogger. error and warn record at the fixed
 * SEVERE and WARNING levels, while log keeps the level the caller passes.
 */
package com.welnovan.sdk.logging;

import com.welnovan.stubs.crash.CrashReports;

import java.util.logging.Level;

/**
 * Singleton that hands the crash-level entries (WARNING and SEVERE) to the crash-reporting service.
 * info, debug and verbose ignore their messages. Only log() applies a level filter.
 */
class CrashLogger implements Logger {
    /**
     * volatile makes the unlocked null check in getInstance see a fully constructed instance.
     */
    private static volatile CrashLogger instance = null;

    private CrashLogger() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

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
        CrashReports.record(Level.SEVERE, tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        CrashReports.record(Level.WARNING, tag, message);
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
        CrashReports.record(level, tag, message);
    }

    private boolean isNotCrashLevel(Level level) {
        // The threshold is WARNING (900). A SEVERE record (1000) is recorded, while an INFO (800)
        // record or a CONFIG (700) record from the HTTP handler is dropped.
        return (level.intValue() < Level.WARNING.intValue());
    }
}
