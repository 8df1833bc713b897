/*
 * Points logging at the app's own files and drives it two ways. An exception escaping a fresh
 * thread must land both in the log file and in the crash reports. An entry larger than the file
 * limit must start a second file, which the log helper then lists beside the first.
 */
package com.welnovan.configurator.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;
import com.welnovan.stubs.crash.CrashReports;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File and crash logging as the app sets it up (LogHelper over BlkiLog's FileLogger). */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFileAndReportedAsACrash() throws Exception {
        TestApp.logToThisAppsFiles();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash of this test");
        });
        // Joining makes sure the thread has died, and its uncaught exception has been handled,
        // before the log is read.
        crashing.start();
        crashing.join();
        String log = TestApp.awaitLog("crash of this test");
        assertTrue(log, log.contains(" ERROR [" + LogHelper.class.getName() + "] java.lang.IllegalStateException: crash of this test"));
        assertTrue(log, log.contains("at " + LogHelperTest.class.getName()));
        assertTrue(CrashReports.all().stream().anyMatch(r -> r.startsWith("SEVERE [" + LogHelper.class.getName() + "] java.lang.IllegalStateException: crash of this test")));
        // With VERBOSE the info entry reaches the logger, so its absence from the crash reports
        // shows that only warn and above are reported, tagged with the calling class.
        BlkiLog.Init.setLogLevel(BlkiLog.LogLevel.VERBOSE);
        BlkiLog.info("below crash level");
        BlkiLog.warn("at crash level");
        List<String> reports = CrashReports.all();
        assertEquals("WARNING [" + LogHelperTest.class.getName() + "] at crash level", reports.get(reports.size() - 1));
        assertFalse(reports.toString(), reports.toString().contains("below crash level"));
    }

    @Test
    public void aFullLogFileIsRotatedAndTheFeedbackTakesBoth() throws Exception {
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        TestApp.logToThisAppsFiles();
        // This is one entry of 5 MiB of 'x', so the entry after it is written once the file has
        // rotated and the current file no longer holds the x's.
        char[] big = new char[5 * 1024 * 1024];
        Arrays.fill(big, 'x');
        BlkiLog.error(new String(big));
        BlkiLog.error("after rotation");
        String log = TestApp.awaitLog("after rotation");
        assertFalse(log.contains("xxx"));
        File[] files = app.getLogHelper().getLogFiles();
        // The names are sorted so that the comparison does not depend on the order in which
        // getLogFiles returns the files.
        String[] names = Arrays.stream(files).map(File::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{"welnovan.log", "welnovan.log.1"}, names);
    }
}
