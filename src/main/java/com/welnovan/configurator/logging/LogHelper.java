/*
 * Sets up BlkiLog logging when it is constructed. It applies the stored level to both app and SDK
 * logs, chains a default uncaught-exception handler, and adds console, crash and file loggers,
 * with the log file at logs/welnovan.log under external or internal storage. A registered
 * broadcast receiver reacts to ACTION_PREFERENCE_CHANGED for pref_key_loglevel by reading the
 * level again and reapplying it without a restart. getLogFiles returns the log file and its
 * rotated siblings.
 */
package com.welnovan.configurator.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class LogHelper {

    public static final String TAG = "LogHelper";

    private final Context context;
    private final Preferences preferences;


    public LogHelper(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
        // The level is applied before any logger is added, and the receiver is registered last,
        // once all loggers are in place.
        initGeneralThings();
        initUnhandledExceptionsLogging();
        initDebugOrCrashLogger();
        initFileLogger();
        registerReceiver();
    }



    /**
     * Returns the log file and every sibling whose name starts with "welnovan.log". Returns null if
     * the base file is missing or the directory can't be listed.
     */
    public File[] getLogFiles() {
        String logFileName = this.getLogFilename();
        File file = new File(logFileName);
        if (file.exists()) {
            File dir = file.getParentFile();
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // This is a prefix match on the base name, so welnovan.log itself and a
                    // sibling such as welnovan.log.1 both match.
                    return name.startsWith(file.getName());
                }
            };
            return dir == null ? null : dir.listFiles(filter);
        } else {
            return null;
        }
    }














    // ### INITIALIZER ###

    private void initGeneralThings() {
        String logLevel = getStoredLogLevel();
        // LogLevel.from turns the stored string into a level, and that one value sets both the app
        // and the SDK thresholds.
        BlkiLog.Init.setLogLevel(BlkiLog.LogLevel.from(logLevel));
        BlkiLog.Init.setSDKLogLevel(BlkiLog.LogLevel.from(logLevel));
        BlkiLog.Init.addLogger(BlkiLog.DefaultLoggers.console());
        BlkiLog.Init.enableSDKLog();
    }


    private void initDebugOrCrashLogger() {
        BlkiLog.Init.addLogger(BlkiLog.DefaultLoggers.crash());
    }


    private void initUnhandledExceptionsLogging() {
        // The previous handler is captured and called after the stack trace is logged, so whatever
        // handler was installed before still runs. If there was none, logging is the only action.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            BlkiLog.error(Log.getStackTraceString(exception));
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, exception);
            }
        });
    }


    private void initFileLogger() {
        String filename = getLogFilename();
        BlkiLog.Init.addLogger(BlkiLog.DefaultLoggers.file(filename));
    }








    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED");
        context.registerReceiver(preferenceChangeBroadcastReceiver, intentFilter);
    }

    private final BroadcastReceiver preferenceChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three early returns drop other actions, intents without the key extra, and any key
            // other than pref_key_loglevel, so changes to other settings are ignored.
            if (!"com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED".equals(intent.getAction())) return;
            if (!intent.hasExtra("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY")) return;
            if (!"pref_key_loglevel".equals(intent.getStringExtra("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY"))) {
                return;
            }
            LogHelper.this.onLogLevelChanged();
        }
    };

    private void onLogLevelChanged() {
        // The level is read from Preferences rather than from the intent, because the broadcast
        // carries only the key.
        String logLevel = LogHelper.this.getStoredLogLevel();
        updateLogLevel(logLevel);
    }











    // ### HELPER ###

    private String getStoredLogLevel() {
        return preferences.getLogLevel();
    }


    private String getLogFilename() {
        // For example, <external files dir>/logs/welnovan.log, or the same path under internal
        // storage.
        File logFile = new File(getStoragePath(), "logs/welnovan.log");
        Log.d(TAG, String.format(Locale.getDefault(), "getLogFilename: %s, exists=%b", logFile.getPath(), logFile.exists()));
        return logFile.getPath();
    }

    private String getStoragePath() {
        // MEDIA_MOUNTED means external storage is readable and writable. Any other state, such as
        // read-only or removed, falls back to the app's internal files directory.
        if (isExternalStorageWritable()) {
            return context.getExternalFilesDir(null).getPath();
        }
        Log.w(TAG, "External storage not available => use internal storage");
        return context.getFilesDir().getPath();
    }


    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void updateLogLevel(String logLevel) {
        BlkiLog.Init.setLogLevel(BlkiLog.LogLevel.from(logLevel));
        BlkiLog.Init.setSDKLogLevel(BlkiLog.LogLevel.from(logLevel));
        // Applies the same level to app and SDK logs in the same way as initGeneralThings.
        BlkiLog.error("Updated log level to '%s'. (This is logged as error to make sure it is logged in any case)", logLevel);
    }

}
