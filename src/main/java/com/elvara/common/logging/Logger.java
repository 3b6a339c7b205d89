package com.elvara.common.logging;

import com.elvara.common.log.Log;

/**
 * The other version's logger: each call hands on to com.elvara.common.log.Log.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    /** The other version's plain log line, at verbose level. */
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static boolean isDebugEnabled() {
        return Log.isDebugEnabled();
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** True when the support log files are not written (Log.isSupportLogDisabled). */
    public static boolean isFileLogDisabled() {
        return Log.isSupportLogDisabled();
    }
}
