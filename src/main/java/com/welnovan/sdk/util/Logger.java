/*
 * Gives each caller a tag and forwards its level calls to the one shared LogManager.
 */
package com.welnovan.sdk.util;

class Logger {

    private String mTag;
    private LogManager mLogManager;

    /**
     * Private, so it is reached only by reflection, as SdkLogger does.
     */
    private Logger(final String tag) {
        mTag = tag;
        mLogManager = LogManager.getInstance();
    }

    LogManager getLogManager() {
        return mLogManager;
    }

    void error(final String msg) {
        mLogManager.error(mTag, msg);
    }

    void warn(final String msg) {
        mLogManager.warn(mTag, msg);
    }

    void info(final String msg) {
        mLogManager.info(mTag, msg);
    }

    void debug(final String msg) {
        mLogManager.debug(mTag, msg);
    }
}
