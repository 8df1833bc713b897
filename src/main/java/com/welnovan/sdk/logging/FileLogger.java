/*
 * Appends formatted log lines to one file on the device and rotates the file once it reaches a
 * size limit. One instance is shared, created by getInstance with the first path it is given. Each
 * public logging call creates a LogToFileTask. The task runs in the background and calls
 * createFileWriter, which may close the current writer, shift older files up one suffix through
 * renameLogFiles, and open the file again in append mode. The task then writes one timestamped
 * line through the shared mFileWriter and flushes it. Diagnostics about the logger itself go to
 * logcat through logD and logE, and BlkiLog decides whether they are emitted.
 */
package com.welnovan.sdk.logging;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Level;

@SuppressWarnings("WeakerAccess")
class FileLogger implements Logger {

    private static final String TAG = FileLogger.class.getName();
    /**
     * Number of rotated copies kept beside the live file, named with the suffixes .1 to .5; .5 is
     * the oldest.
     */
    private static final int MAX_FILE_COUNT = 5;
    /**
     * Size threshold of 5 * 1024 * 1024 = 5,242,880 bytes; the int product fits without overflow
     * before it is widened to long.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
    @SuppressLint("StaticFieldLeak")
    private static volatile FileLogger instance;
    private final String mFilePath;
    /**
     * Opened lazily by createFileWriter, shared by every task, and set to null by resetFileWriter
     * when the file is rotated.
     */
    private FileWriter mFileWriter;

    /**
     * Constructor
     *
     * @param filePath Path of the on device log file you want to use.
     */
    private FileLogger(String filePath) {
        // Stops a second construction, for example through reflection, once the singleton exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        this.mFilePath = filePath;
        logD("Logs will be written to: " + filePath);
    }

    /**
     * Get the single instance of FileLogger.
     *
     * @param filePath Path of the on device log file you want to use.
     */
    public static FileLogger getInstance(String filePath) {
        // Double-checked locking: only the first call that finds instance null builds it, so
        // filePath matters only on that call and later paths are ignored.
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger(filePath);
                }
            }
        }

        return instance;
    }

    @Override
    public void error(String tag, String msg) {
        log("ERROR", tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        log("WARN", tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        log("INFO", tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        log("DEBUG", tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        log("VERBOSE", tag, msg);
    }

    @Override
    public void log(String tag, Level logLevel, String msg) {
        // Uses the java.util.logging level name, for example "SEVERE" or "FINE", in place of the
        // fixed labels above.
        log(logLevel.getName(), tag, msg);
    }

    private void log(String level, String tag, String msg) {
        // A new task for each message; AsyncTask.execute() runs tasks one after another on its
        // shared serial executor, in the order they were submitted.
        new LogToFileTask(this, tag, msg, level).execute();
    }

    private void resetFileWriter() {
        logD("resetFileWriter");

        if (mFileWriter == null) {
            return;
        }

        try {
            mFileWriter.close();
            // Cleared only after a successful close, so the next createFileWriter call opens a new
            // writer on the fresh file.
            mFileWriter = null;
        } catch (Exception e) {
            logE("resetFileWriter.error: " + e.getMessage());
        }
    }

    private boolean createFileWriter() {
        // A null or empty path makes every write give up quietly and return false to the task.
        if (mFilePath == null || mFilePath.isEmpty()) {
            logE("Invalid Filepath");
            return false;
        }

        try {
            File logFile = new File(mFilePath);

            // File.length() returns 0 for a missing file, so a new file is never rotated; a file
            // of 5,242,880 bytes or more is rotated before the next write.
            if ((logFile.length() >= MAX_FILE_SIZE)) {
                resetFileWriter();

                // Rotation runs before the writer is reopened, so the new writer starts an empty
                // file at mFilePath.
                if (!renameLogFiles()) {
                    return false;
                }
            }

            if (mFileWriter == null) {
                logFile.getParentFile().mkdirs();
                // The true argument opens in append mode, so earlier lines stay when the logger is
                // created again.
                mFileWriter = new FileWriter(mFilePath, true);
            }
        } catch (Exception e) {
            logE("createFileWriter.error: " + e.getMessage());
            return false;
        }

        return mFileWriter != null;
    }

    private boolean renameLogFiles() {
        logD("renameLogFiles");

        try {
            // The oldest copy, path.5, is deleted first so that path.4 can take its name.
            File oldFile = new File(mFilePath + "." + (MAX_FILE_COUNT));

            if (oldFile.exists()) {
                oldFile.delete();
            }

            for (int i = MAX_FILE_COUNT; i > 0; --i) {
                // For i = 5 down to 2 the source is path.(i-1); for i = 1 it is the bare live
                // path. Trace: .4→.5, .3→.4, .2→.3, .1→.2, live→.1.
                String source = mFilePath + (i > 1 ? ("." + (i - 1)) : "");
                String destination = mFilePath + "." + i;
                File fileSource = new File(source);
                File fileDestination = new File(destination);
                // The boolean from renameTo is not checked, so a missing source such as path.3
                // simply leaves a gap.
                fileSource.renameTo(fileDestination);
            }

            return true;
        } catch (Exception e) {
            logE("renameLogFiles.error: " + e.getMessage());
            return false;
        }
    }

    private String formatLogText(String tag, String msg, String level) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe. A
        // line looks like "yyyy-MM-dd HH:mm:ss.SSS LEVEL [tag] msg" followed by the platform line
        // separator.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        return sdf.format(System.currentTimeMillis())
                + " "
                + level
                + " ["
                + tag
                + "] "
                + msg
                + System.lineSeparator();
    }

    private void logD(String msg) {
        // Logcat output for the logger's own debug messages; BlkiLog.isSdkNotLoggable can suppress
        // it.
        if (!BlkiLog.isSdkNotLoggable(BlkiLog.LogLevel.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    private void logE(String msg) {
        if (!BlkiLog.isSdkNotLoggable(BlkiLog.LogLevel.ERROR)) {
            Log.e(TAG, msg);
        }
    }

    private static class LogToFileTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the logger weakly so that a queued task does not keep it reachable.
         */
        private final WeakReference<FileLogger> ref;
        private final String tag, logText, level;

        LogToFileTask(FileLogger loggerInstance, String tag, String logText, String level) {
            ref = new WeakReference<>(loggerInstance);
            this.tag = tag;
            this.logText = logText;
            this.level = level;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FileLogger loggerInstance = ref.get();

            synchronized (this) {
                // Before each write this opens the writer and also rotates the file if it has
                // outgrown the limit; if it fails, the message is dropped.
                if (!loggerInstance.createFileWriter()) {
                    return null;
                }

                try {
                    loggerInstance.mFileWriter.write(loggerInstance.formatLogText(this.tag, this.logText, this.level));
                    // Flushes after every line so each entry reaches the file without waiting for
                    // a close.
                    loggerInstance.mFileWriter.flush();
                } catch (Exception e) {
                    loggerInstance.logE("logToFile.error: " + e.getMessage());
                }

                return null;
            }
        }
    }
}
