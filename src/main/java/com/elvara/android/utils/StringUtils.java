package com.elvara.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text and time helpers of the other version.
 */
public class StringUtils {

    /** How far back the check for the registration SMS looks. */
    private static final long CHECK_WINDOW = 10 * 60 * 1000L;

    public static boolean isEmpty(String s) {
        return com.elvara.common.utils.StringUtils.isEmpty(s);
    }

    /**
     * True when time falls on one of the last days calendar days, today counted as the first:
     * both are cut to their day (yyyy-MM-dd) before they are compared.
     */
    public static boolean isWithinDays(int days, long time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        long today = format.parse(format.format(new Date())).getTime();
        long day = format.parse(format.format(new Date(time))).getTime();
        return day > today - days * 24L * 60 * 60 * 1000 && day <= today;
    }

    /** The earliest time a registration SMS sent for the current check can carry. */
    public static long getCheckStartTime() {
        return System.currentTimeMillis() - CHECK_WINDOW;
    }

    /** The current time in milliseconds (SU.getLocalTimeLong). */
    public static long now() {
        return SU.getLocalTimeLong();
    }

    /** How long ago time was, as the chat screen shows it (SU.calcPairChatTime). */
    public static String formatTime(android.content.Context context, long time) {
        return SU.calcPairChatTime(context, time);
    }
}
