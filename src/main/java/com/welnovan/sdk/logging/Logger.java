/*
 * Declares a tag-and-message contract with one method for each fixed severity, plus one that takes
 * a java.util.logging Level.
 */
package com.welnovan.sdk.logging;

import java.util.logging.Level;

/**
 * Interface for logging.
 */
@SuppressWarnings("WeakerAccess")
public interface Logger {
    void error(String tag, String msg);
    void warn(String tag, String msg);
    void info(String tag, String msg);
    void debug(String tag, String msg);
    void verbose(String tag, String msg);
    /**
     * The argument order differs from the other methods: the tag comes first, then the level, then
     * the message.
     */
    void log(String tag, Level level, String msg);
}
