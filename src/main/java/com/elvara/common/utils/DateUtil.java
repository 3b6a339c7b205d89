/*
 * Date helpers that format the current day or time with SimpleDateFormat, parse the filename
 * timestamp back, and compare dates or compute ages with Calendar, all in the default locale and
 * time zone. Each method builds its own formatter or Calendar, so calls share no mutable state
 * except the public filename pattern. Both the filename formatter and the parser read that
 * pattern.
 */
package com.elvara.common.utils;

import com.elvara.common.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Both getTodayDateTimeForFilename and parseDateInFilename read this pattern, so reassigning
     * it changes them together. Its resolution is one minute, so seconds are lost.
     */
    public static String PATTERN_DATETIME_FILENAME = "yyyyMMdd_HHmm";

    /**
     * Return true if two timestamps are in the same day.
     * @param first
     * @param second
     * @return
     */
    public static boolean isSameDay(long first, long second) {
        // Compares calendar year and day-of-year in the default time zone, not a 24-hour span.
        // 23:59 and 00:01 the next morning are different days, while 00:01 and 23:59 on the same
        // date match.
        Calendar castTime = Calendar.getInstance();
        Calendar nowTime = Calendar.getInstance();
        
        nowTime.setTimeInMillis(first);
        castTime.setTimeInMillis(second);

        if (nowTime.get(Calendar.YEAR) == castTime.get(Calendar.YEAR) &&
                nowTime.get(Calendar.DAY_OF_YEAR) == castTime.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }
    
	public static String getToday() {
		// A new formatter is built on each call because a shared SimpleDateFormat cannot be used
		// by several threads at once.
		SimpleDateFormat format = new SimpleDateFormat();
		String pattern = "yyyy-MM-dd";
		format.applyPattern(pattern);
        Date date = new Date();
		return format.format(date);
	}

	public static String getYestoday() {
		SimpleDateFormat format = new SimpleDateFormat();
		String pattern = "yyyy-MM-dd";
		format.applyPattern(pattern);
		// yestoday
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over the year, so on the first day of a year this yields the last day
		// of the previous year.
		c.add(Calendar.DAY_OF_YEAR, -1);
        Date date = new Date(c.getTimeInMillis());
		return format.format(date);
	}

	/**
	 * Get current datetime
	 */
    public static String getTodayDateTime() {
        SimpleDateFormat format = new SimpleDateFormat();
        String pattern = "yyyy-MM-dd HH:mm:ss";
        format.applyPattern(pattern);
        Date date = new Date();
        return format.format(date);
    }
    
    public static String getTodayDateTimeForFilename() {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(PATTERN_DATETIME_FILENAME);
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Parses text written by getTodayDateTimeForFilename. When the text does not match the
     * pattern, the error is logged and null is returned, so callers must check for null.
     */
    public static Date parseDateInFilename(String dateInFilename) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(PATTERN_DATETIME_FILENAME);
        Date date = null;
        try {
            date = format.parse(dateInFilename);
        } catch (ParseException e) {
            date = null;
            Log.e("DateUtil", "parse filename datetime error - " + dateInFilename, e);
        }
        return date;
    }

    /**
     * Is the date n days ago ?
     * @param old
     * @param days
     * @return if n days ago, return true, else return false
     */
    public static boolean isDaysAgo(Date old, int days) {
        if (old == null) {
            return false;
        } else {
            Calendar now = Calendar.getInstance();
            Calendar oldtime = Calendar.getInstance();
            oldtime.setTimeInMillis(old.getTime());
            // Shifts now back by days and returns true only when that moment is strictly after
            // old. With days = 7, a date 8 days back gives true and one 6 days back gives false;
            // with days = 0, any past instant gives true.
            now.add(Calendar.DAY_OF_YEAR, -days);
            
            return now.after(oldtime);
        }
    }


    /**
     * Ages below 1, including birth dates in the future, are raised to 1. One year is taken off
     * while today's month and day are still before the birthday's.
     */
    public static int getAge(long birth) {
        int age = 0;
        Calendar now = Calendar.getInstance();
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(birth);

        if (birthday.after(now)) {
            // year in future
            age = 1;
        } else {
            // today: 2014-11-18, dob: 1990-11-18, 24
            // today: 2014-11-18, dob: 1990-11-19, 23
            age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            // For example, a birth in the previous calendar year, in a later month than today,
            // gives 1 − 1 = 0, which this check raises to 1.
            if (age < 1) {
                age = 1;
            }
        }
        return age;
    }
}
