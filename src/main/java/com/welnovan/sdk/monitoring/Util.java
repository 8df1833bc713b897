package com.welnovan.sdk.monitoring;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Util {

    private Util() {
    }

    /**
     * The day key of the statistics rows, "yyyy-MM-dd". It sorts as text in the order of time, which
     * deleteOlderThan relies on.
     */
    static String toDate(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochMillis));
    }
}
