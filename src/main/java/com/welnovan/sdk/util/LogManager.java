/*
 * Sends each message at or below the current level to logcat and, when a file path is set, appends
 * a timestamped line to that file on a background AsyncTask. Background writes and path changes
 * lock the single shared instance. Changing the path closes the open writer, so the next write
 * opens the new file. Once the file reaches 5 MB it is rotated, keeping up to five numbered
 * backups.
 */
package com.welnovan.sdk.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

class LogManager {

    private static final int LOGLEVEL_ERROR = 0;
    private static final int LOGLEVEL_WARN = 1;
    private static final int LOGLEVEL_INFO = 2;
    private static final int LOGLEVEL_DEBUG = 3;

    private static final int MAXFILECOUNT = 5;
    /**
     * Size in bytes (5 × 1024 × 1024). At or above it, the current file is rotated before the next
     * write.
     */
    private static final long MAXFILESIZE = 5242880; //5 meg
    private String mFilePath;
    /**
     * Opened lazily in append mode by createFileWriter and kept open across writes. It is null
     * until then and after resetFileWriter.
     */
    private FileWriter mFileWriter;
    /**
     * A message passes when its level constant is at or below this value. For example, 2 lets
     * error, warn and info through but drops debug.
     */
    private int mLogLevel = LOGLEVEL_ERROR;

    private static LogManager mInstance;
    private LogManager() {
    }

    static LogManager getInstance() {
        if (mInstance == null) {
            mInstance = new LogManager();
        }
        return mInstance;
    }

    public String getFilePath() {
        return mFilePath;
    }
    /**
     * Takes the same lock as background writes, so a close cannot land mid-write. Setting the same
     * path again keeps the open writer.
     */
    public synchronized void setFilePath(String filePath) {
        if (mFilePath != null && !mFilePath.equals(filePath)) {
            resetFileWriter();
        }
        mFilePath = filePath;
    }

    public int getLogLevel() {
        return mLogLevel;
    }
    public void setLogLevel(int level) {
        mLogLevel = level;
        switch (mLogLevel) {
            case LOGLEVEL_ERROR:
            case LOGLEVEL_WARN:
            case LOGLEVEL_INFO:
            case LOGLEVEL_DEBUG:
                break;
            // Any value outside 0–3 falls back to errors only, so setLogLevel(7) leaves 0.
            default:
                mLogLevel = LOGLEVEL_ERROR;
        }
    }

    void error(String tag, String msg) {
        if (mLogLevel >= LOGLEVEL_ERROR) {
            Log.e(tag, msg);
            logToFile(tag, msg, "ERROR");
        }
    }

    void warn(String tag, String msg) {
        if (mLogLevel >= LOGLEVEL_WARN) {
            Log.w(tag, msg);
            logToFile(tag, msg, "WARN");
        }
    }

    void info(String tag, String msg) {
        if (mLogLevel >= LOGLEVEL_INFO) {
            Log.i(tag, msg);
            logToFile(tag, msg, "INFO");
        }
    }

    void debug(String tag, String msg) {
        if (mLogLevel >= LOGLEVEL_DEBUG) {
            Log.d(tag, msg);
            logToFile(tag, msg, "DEBUG");
        }
    }

    private void logToFile(String tag, String msg, String level) {
        // Each message gets its own task, so the calling thread never touches the file.
        new LogToFileTask(this, tag, msg, level).execute();
    }

    private void resetFileWriter() {
        Log.d("LogManager", "resetFileWriter");
        if (mFileWriter != null) {
            try {
                mFileWriter.close();
                mFileWriter = null;
            } catch (Exception e) {
                Log.e("LogManager", "resetFileWriter.error: " + e.getMessage());
            }
        }
    }

    private boolean createFileWriter() {
        boolean created = false;
        try {
            if (mFilePath != null && !mFilePath.isEmpty()) {
                boolean rename = false;
                File file = new File(mFilePath);
                // File.length() returns 0 for a missing file, so a new path never triggers
                // rotation.
                if (file.length() >= MAXFILESIZE) {
                    rename = true;
                    resetFileWriter();
                }
                // If rotation fails, no writer is opened and false is returned, so this message is
                // not written to the file.
                if (!rename || renameLogFiles()) {
                    if (mFileWriter == null) {
                        file.getParentFile().mkdirs();
                        mFileWriter = new FileWriter(mFilePath, true);
                    }
                    created = mFileWriter != null;
                }
            }
        } catch (Exception e) {
            Log.e("LogManager", "createFileWriter.error: " + e.getMessage());
        }
        return created;
    }

    private boolean renameLogFiles() {
        Log.d("LogManager", "renameLogFiles");
        boolean renamed = false;
        try {
            // With a count of 5, path.5 is deleted first. The loop then moves path.4 to path.5,
            // and so on down to path to path.1. The main file is left absent, so the next writer
            // starts it empty.
            File backup = new File(mFilePath + "." + MAXFILECOUNT);
            if (backup.exists()) {
                backup.delete();
            }

            for (int i = MAXFILECOUNT; i > 0; i--) {
                String oldName = mFilePath + (i > 1 ? "." + (i-1) : "");
                String newName = mFilePath + "." + i;

                File oldFile = new File(oldName);
                File newFile = new File(newName);
                oldFile.renameTo(newFile);
            }
            renamed = true;
        } catch (Exception e) {
            Log.e("LogManager", "renameLogFiles.error: " + e.getMessage());
        }
        return renamed;
    }

    private String formatLogText(String tag, String msg, String level) {
        // Called inside the background task, so the timestamp marks when the line is written, not
        // when the log call was made. The output looks like "<date time,millis> WARN [tag] msg"
        // plus a line separator.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault()).format(System.currentTimeMillis()) + " " + level + " [" + tag + "] " + msg + System.lineSeparator();
    }

    /**
     * Holds the manager weakly and carries one message's tag, text and level name to the
     * background thread.
     */
    private static class LogToFileTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<LogManager> ref;
        String tag, logText, level;

        LogToFileTask(LogManager manager, String tag, String logText, String level) {
            this.ref = new WeakReference<>(manager);
            this.tag = tag;
            this.logText = logText;
            this.level = level;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogManager manager = ref.get();
            // Makes opening or rotating the writer and writing the line one step, relative to
            // other tasks and setFilePath.
            synchronized (manager) {
                if (manager.createFileWriter()) {
                    try {
                        manager.mFileWriter.write(manager.formatLogText(tag, logText, level));
                        manager.mFileWriter.flush();
                    } catch (Exception e) {
                        Log.e("LogManager", "logToFile.error: " + e.getMessage());
                    }
                }
                return null;
            }
        }
    }
}
