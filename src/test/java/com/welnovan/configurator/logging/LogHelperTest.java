package com.welnovan.configurator.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File and crash logging as the app sets it up (LogHelper over BlkiLog's FileLogger). */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    /**
     * BlkiLog's loggers and the FileLogger are one per process, but each Robolectric test starts a
     * new app with its own files dir: a test that reads the log files sets logging up afresh for
     * this app, as the app's start does.
     */
    public static void logToThisAppsFiles(ConfiguratorApp app) throws Exception {
        Field loggers = BlkiLog.class.getDeclaredField("mRegisteredLoggers");
        loggers.setAccessible(true);
        ((List<?>) loggers.get(null)).clear();
        Field instance = Class.forName("com.welnovan.sdk.logging.FileLogger").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        new LogHelper(app, app.getPreferences());
    }

    /** Waits for the FileLogger's background writes until the current log file holds the text. */
    public static String awaitLog(ConfiguratorApp app, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            File[] files = app.getLogHelper().getLogFiles();
            File log = files == null ? null : Arrays.stream(files).filter(f -> f.getName().equals("welnovan.log")).findFirst().orElse(null);
            if (log != null) {
                String content = new String(Files.readAllBytes(log.toPath()));
                if (content.contains(text)) return content;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not logged: " + text);
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFile() throws Exception {
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        logToThisAppsFiles(app);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash of this test");
        });
        crashing.start();
        crashing.join();
        String log = awaitLog(app, "crash of this test");
        assertTrue(log, log.contains(" ERROR [" + LogHelper.class.getName() + "] java.lang.IllegalStateException: crash of this test"));
        assertTrue(log, log.contains("at " + LogHelperTest.class.getName()));
    }

    @Test
    public void aFullLogFileIsRotatedAndTheFeedbackTakesBoth() throws Exception {
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        logToThisAppsFiles(app);
        char[] big = new char[5 * 1024 * 1024];
        Arrays.fill(big, 'x');
        BlkiLog.error(new String(big));
        BlkiLog.error("after rotation");
        String log = awaitLog(app, "after rotation");
        assertFalse(log.contains("xxx"));
        File[] files = app.getLogHelper().getLogFiles();
        String[] names = Arrays.stream(files).map(File::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{"welnovan.log", "welnovan.log.1"}, names);
    }
}
