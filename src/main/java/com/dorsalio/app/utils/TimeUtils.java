/*
 * Estimates server time from two base values and formats second-based timestamps with a
 * caller-given pattern.
 */
package com.dorsalio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.CHINA);

    public TimeUtils() {
    }

    // 本地基准毫秒值
    private static long baseTime = 0;
    // 服务器基准毫秒值
    private static long serverBaseTime = 0;

    /**
     * Adds the local time elapsed since baseTime to serverBaseTime; with both at 0, the result
     * equals System.currentTimeMillis().
     */
    public static long getServerTime() {
        long localDiff = System.currentTimeMillis() - baseTime;
        return serverBaseTime + localDiff;
    }

    public static String formatTime(long timeStamp, String style) {
        SimpleDateFormat format = new SimpleDateFormat(style);
        // Input is in seconds: multiplying by 1000 gives milliseconds for Date, e.g. 5 becomes
        // 5000. The pattern uses the default locale and time zone.
        timeStamp = timeStamp * 1000;
        Date date = new Date(timeStamp);
        return format.format(date);
    }
}
