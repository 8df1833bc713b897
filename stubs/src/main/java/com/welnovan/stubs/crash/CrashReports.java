// Stand-in for the crash-reporting service that sdk.logging.CrashLogger hands its entries to (a
// hosted service that can't be had here; the code names none of its API). It keeps the reports in
// memory, in the order they came, for the life of the process.
package com.welnovan.stubs.crash;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class CrashReports {

    private static final List<String> reports = new ArrayList<>();

    private CrashReports() {
    }

    public static synchronized void record(Level level, String tag, String message) {
        reports.add(level.getName() + " [" + tag + "] " + message);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(reports);
    }
}
