/*
 * Formats times, either as a relative phrase for a past timestamp or as the current time in one of
 * three fixed patterns. Each call builds a fresh SimpleDateFormat, so no formatter is shared
 * between calls.
 */
package com.welnovan.configurator.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.welnovan.configurator.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    private final static String TIME_SEPARATED = "HH:mm:ss.SSS";
    private final static String DATETIME_SEPARATED = "yyyy-MM-dd HH:mm:ss.SSS";
    private final static String DATETIME_CONDENSED = "yyyyMMddHHmmssSSS";

    private static final long MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public static String getTimeString(Context context, long timeMillis) {
        long now = System.currentTimeMillis();

        // Anything less than a minute old returns the "now" string resource. Future times land
        // here too, because the difference is then negative.
        if ((now - timeMillis) < MINUTE_MILLIS) {
            return context.getString(R.string.time_span_now);
        }

        Locale defaultLocale = Locale.getDefault();

        // The JVM-wide default locale is switched to English only around the DateUtils call, so
        // the span is worded in English, and then restored.
        Locale.setDefault(Locale.ENGLISH);

        // With MINUTE_MILLIS as the resolution, the finest span reported is in minutes, e.g. "5
        // minutes ago".
        String timeString = DateUtils.getRelativeTimeSpanString(timeMillis, now, MINUTE_MILLIS).toString();

        Locale.setDefault(defaultLocale);

        return timeString;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDateTimeCondensed() {
        // Locale.ROOT keeps the 17-digit condensed form independent of the device locale, unlike
        // the two separated formats below.
        DateFormat formatter = new SimpleDateFormat(DATETIME_CONDENSED, Locale.ROOT);
        Date date = new Date();
        return formatter.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDateTimeSeparated() {
        DateFormat formatter = new SimpleDateFormat(DATETIME_SEPARATED, Locale.getDefault());
        Date date = new Date();
        return formatter.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeSeparated() {
        DateFormat formatter = new SimpleDateFormat(TIME_SEPARATED, Locale.getDefault());
        Date date = new Date();
        return formatter.format(date);
    }

}
