/*
 * A static logging facade that fans each message out to every registered Logger. Each level method
 * first filters by the global level. It then derives a tag from the caller's class, applies the
 * SDK gate, prefixes the connected id and forwards the message. Init holds the setters for this
 * shared state. enableHttpLog attaches a java.util.logging handler to the HTTP transport's logger,
 * and that handler feeds its records through log().
 */
package com.welnovan.sdk.logging;

import android.util.Log;

import com.welnovan.sdk.cloud.WelnovanCloud;
import com.google.api.client.http.HttpTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A message passes two gates: the global level, and for tags under com.welnovan.sdk also logSDK and
 * the SDK level. Defaults are global ERROR, SDK WARN and SDK logging off, so SDK messages are
 * dropped until enableSDKLog.
 */
public class BlkiLog {
    private static Level mLogLevel = LogLevel.ERROR.get();
    private static Level mSdkLogLevel = LogLevel.WARN.get();
    private static boolean logSDK = false;
    private static boolean mDoExtensiveHttpLogging = false;
    private static String mConnectedWelnovanId;
    private static java.util.logging.Logger mHttpLogger;
    private static Handler mHttpLogHandler;
    /**
     * Loggers receive messages in registration order, and a logger added twice receives each
     * message twice.
     */
    private static final List<Logger> mRegisteredLoggers = new ArrayList<>();

    private BlkiLog() {}

    public static void error(String message) {
        if(isNotLoggable(LogLevel.ERROR)) return;

        String tag = getTag();
        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(LogLevel.ERROR))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.error(tag, prepareMsg(message));
        }
    }

    /**
     * Checking the level before String.format skips formatting for dropped messages. The SDK gate
     * is applied afterwards by error(String).
     */
    public static void error(String message, Object... args) {
        if(isNotLoggable(LogLevel.ERROR)) return;
        error(String.format(message, args));
    }

    public static void error(Throwable throwable) {
        if(isNotLoggable(LogLevel.ERROR)) return;
        error(Log.getStackTraceString(throwable));
    }

    /**
     * The stack trace is appended after a space, so one entry carries both the message and the
     * trace.
     */
    public static void error(String message, Throwable throwable) {
        if(isNotLoggable(LogLevel.ERROR)) return;
        error(message + " " + Log.getStackTraceString(throwable));
    }

    public static void warn(String message) {
        if(isNotLoggable(LogLevel.WARN)) return;

        String tag = getTag();
        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(LogLevel.WARN))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.warn(tag, prepareMsg(message));
        }
    }

    public static void warn(String message, Object... args) {
        if(isNotLoggable(LogLevel.WARN)) return;
        warn(String.format(message, args));
    }

    public static void info(String message) {
        if(isNotLoggable(LogLevel.INFO)) return;

        String tag = getTag();
        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(LogLevel.INFO))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.info(tag, prepareMsg(message));
        }
    }

    public static void info(String message, Object... args) {
        if(isNotLoggable(LogLevel.INFO)) return;
        info(String.format(message, args));
    }

    public static void debug(String message) {
        if(isNotLoggable(LogLevel.DEBUG)) return;

        String tag = getTag();
        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(LogLevel.DEBUG))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.debug(tag, prepareMsg(message));
        }
    }

    public static void debug(String message, Object... args) {
        if(isNotLoggable(LogLevel.DEBUG)) return;
        debug(String.format(message, args));
    }

    public static void verbose(String message) {
        if(isNotLoggable(LogLevel.VERBOSE)) return;

        String tag = getTag();
        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(LogLevel.VERBOSE))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.verbose(tag, prepareMsg(message));
        }
    }

    public static void verbose(String message, Object... args) {
        if(isNotLoggable(LogLevel.VERBOSE)) return;
        verbose(String.format(message, args));
    }

    /**
     * Takes the tag and a raw java.util.logging level from the caller instead of using getTag.
     * This is how HTTP records carry levels such as CONFIG that no LogLevel names.
     */
    private static void log(String tag, Level level, String message) {
        if(isNotLoggable(level)) return;

        if(isSDK(tag) && (!logSDK || isSdkNotLoggable(level))) return;

        for(Logger logger : mRegisteredLoggers) {
            logger.log(tag, level, prepareMsg(message));
        }
    }

    // first class on the call stack outside the logging package, without inner class suffix
    private static String getTag() {
        // Element 0 is getTag itself and the next elements are BlkiLog frames, so the scan moves
        // past them to the caller of the logging method.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        String historyCall = "Unknown";

        for(int i=0; i<=stackTrace.length; i++) {
            historyCall = stackTrace[i].getClassName();

            if(!historyCall.contains("com.welnovan.sdk.logging.")) {
                break;
            }
        }

        // Example: a caller class com.welnovan.sdk.internal.Async$1 becomes the tag
        // com.welnovan.sdk.internal.Async, which isSDK then counts as SDK code.
        return historyCall.split("\\$")[0];
    }

    /**
     * The HTTP records are tagged with WelnovanCloud's name, which starts with this prefix. They
     * therefore also need logSDK and the SDK level.
     */
    private static boolean isSDK(String tag) {
        return tag.startsWith("com.welnovan.sdk.");
    }

    private static boolean isNotLoggable(LogLevel level) {
        return isNotLoggable(level.get());
    }

    /**
     * Compares java.util.logging integer values: SEVERE 1000, WARNING 900, INFO 800, CONFIG 700,
     * FINE 500 and FINER 400. Example: with the global level at WARN (900), a debug message (FINE,
     * 500) is dropped and an error (1000) passes.
     */
    private static boolean isNotLoggable(Level level) {
        return level.intValue() < mLogLevel.intValue()
                || mLogLevel.intValue() == Level.OFF.intValue();
    }

    static boolean isSdkNotLoggable(LogLevel level) {
        return isSdkNotLoggable(level.get());
    }

    /**
     * Applies the same threshold test against the SDK level. With the default WARN, SDK info,
     * debug and verbose messages are dropped even after enableSDKLog.
     */
    static boolean isSdkNotLoggable(Level level) {
        return level.intValue() < mSdkLogLevel.intValue()
                || mSdkLogLevel.intValue() == Level.OFF.intValue();
    }

    /**
     * Example: with the id set to abc, the message x becomes [abc] x. Setting the id to null
     * removes the prefix.
     */
    private static String prepareMsg(String message) {
        if(mConnectedWelnovanId == null) return message;
        return "[" + mConnectedWelnovanId + "] " + message;
    }

    private static Handler getNewLogHandler() {
        return new Handler() {
            // Records are forwarded as they arrive, so flush and close have nothing to do.
            public void flush() {}
            public void close() throws SecurityException {}

            @Override
            public void publish(final LogRecord record) {
                // Extensive mode forwards every record. Otherwise only messages containing REQUEST
                // or RESPONSE pass, and only their second line, or the whole message if it has one line.
                if(mDoExtensiveHttpLogging) {
                    log(WelnovanCloud.class.getName(), record.getLevel(), record.getMessage());
                    return;
                }
                
                if(record.getMessage().contains("REQUEST")
                        || record.getMessage().contains("RESPONSE")) {
                    String[] lines = record.getMessage().split("\n");
                    // The record keeps its own level, so it must still pass the global and SDK
                    // level checks in log().
                    log(WelnovanCloud.class.getName(), record.getLevel(),
                            lines.length > 1 ? lines[1] : record.getMessage());
                }
            }
        };
    }

    private static void initHttpHandler() {
        // The handler is attached to the logger named after HttpTransport's class, so records the
        // HTTP library logs under that name reach it.
        mHttpLogger = java.util.logging.Logger.getLogger(HttpTransport.class.getName());
        mHttpLogHandler = getNewLogHandler();

        // CONFIG lets records at 700 and above reach the handler. In log() these still need the
        // global level at DEBUG (500) or VERBOSE (400), because the ERROR, WARN and INFO
        // thresholds (1000, 900, 800) all lie above 700.
        mHttpLogger.setLevel(Level.CONFIG);
        mHttpLogHandler.setLevel(Level.ALL);
        mHttpLogger.addHandler(mHttpLogHandler);
    }

    /**
     * Factories for the built-in loggers. A returned logger receives messages only after it is
     * registered with Init.addLogger.
     */
    public static class DefaultLoggers {
        public static Logger console() {
            return ConsoleLogger.getInstance();
        }

        public static Logger file(String folderPath) {
            return FileLogger.getInstance(folderPath);
        }

        public static Logger crash() {
            return CrashLogger.getInstance();
        }
    }

    /**
     * Setters for the static state that every logging call reads; each change applies from the
     * next message on.
     */
    public static class Init {
        public static void setLogLevel(LogLevel logLevel) {
            mLogLevel = logLevel.get();
        }

        public static void setSDKLogLevel(LogLevel logLevel) {
            mSdkLogLevel = logLevel.get();
        }

        public static void enableSDKLog() {
            logSDK = true;
        }

        public static void disableSDKLog() {
            logSDK = false;
        }

        /**
         * Calling this again while HTTP logging is enabled does nothing, so only one handler is
         * attached.
         */
        public static void enableHttpLog() {
            if(mHttpLogger != null) return;
            initHttpHandler();
        }

        public static void disableHttpLog() {
            if(mHttpLogger == null) return;
            // Clearing mHttpLogger lets a later enableHttpLog attach a fresh handler.
            mHttpLogger.removeHandler(mHttpLogHandler);
            mHttpLogger = null;
        }

        public static void toggleExtensiveHttpLog(boolean enable) {
            // The handler reads this on each published record, so the change applies to later
            // records without re-enabling HTTP logging.
            mDoExtensiveHttpLogging = enable;
        }

        public static void addLogger(Logger logger) {
            mRegisteredLoggers.add(logger);
        }

        public static void setWelnovanId(String bid) {
            mConnectedWelnovanId = bid;
        }
    }

    public enum LogLevel {
        ERROR(Level.SEVERE),
        WARN(Level.WARNING),
        INFO(Level.INFO),
        DEBUG(Level.FINE),
        VERBOSE(Level.FINER);

        private final Level level;

        LogLevel(Level level) {
            this.level = level;
        }

        /**
         * Private, but BlkiLog can still call it, because nested members share access within the
         * top-level class.
         */
        private Level get() {
            return level;
        }

        /**
         * Matching ignores case, any unknown name maps to ERROR, and a null argument throws
         * NullPointerException from toLowerCase.
         */
        public static LogLevel from(String level) {
            switch (level.toLowerCase()) {
                case "warn": return WARN;
                case "info": return INFO;
                case "debug": return DEBUG;
                case "verbose": return VERBOSE;

                case "error":
                default: return ERROR;
            }
        }
    }
}
