/*
 * Writes log messages only to one shared FileLoggerS, never to the console or a custom logger,
 * with a level check before each write. Each level has a fixed number, verbose 2 through error 6,
 * and a message passes when that number is at least CommonConfig.SUPPORT_LOG_LEVEL. The overloads
 * without a tag forward to the tagged ones under the tag "Normal".
 */
package com.elvara.common.log;

import com.elvara.common.CommonConfig;

/**
 * Support log that only writes to file, the level that is output is based on the global
 * constant defined in CommonConfig.
 * 
 */
public class LogS {

    /**
     * One instance serves every caller. It keeps lines in memory and writes them out ten at a
     * time, so a shorter tail waits until flushSupportLog.
     */
    private static FileLoggerS _fileLogger = new FileLoggerS();

    /**
     * Hands over the pending lines whatever their count. FileLoggerS checks storage again and
     * drops them if none is writable.
     */
    public static void flushSupportLog() {
        _fileLogger.flush();
    }

    /*
     * Log for normal use instead of tag specified, use this kind them! Warning: never use these
     * method if you want confine the verbose log type.
     */
    public static void v(final String msg) {
        // The level check is not done here but in the tagged overload this calls.
        v("Normal", msg);
    };

    public static void d(final String msg) {
        d("Normal", msg);
    };

    public static void i(final String msg) {
        i("Normal", msg);
    };

    public static void w(final String msg) {
        w("Normal", msg);
    };

    public static void e(final String msg) {
        e("Normal", msg);
    };

    public static void v(final String msg, final Throwable tr) {
        v("Normal", msg, tr);
    };

    public static void d(final String msg, final Throwable tr) {
        d("Normal", msg, tr);
    };

    public static void i(final String msg, final Throwable tr) {
        i("Normal", msg, tr);
    };

    public static void w(final String msg, final Throwable tr) {
        w("Normal", msg, tr);
    };

    public static void e(final String msg, final Throwable tr) {
        e("Normal", msg, tr);
    };

    /**
     * With SUPPORT_LOG_LEVEL at 4, this check (2 >= 4) fails and nothing is written, while i, w
     * and e (4, 5, 6) pass.
     */
    public static void v(final String tag, final String msg) {
        if (isSupportLogLevelEnabled(2)) {
            _fileLogger.v(tag, msg);
        }

    };

    public static void d(final String tag, final String msg) {
        if (isSupportLogLevelEnabled(3)) {
            _fileLogger.d(tag, msg);
        }
    };

    public static void i(final String tag, final String msg) {
        if (isSupportLogLevelEnabled(4)) {
            _fileLogger.i(tag, msg);
        }
    };

    public static void w(final String tag, final String msg) {
        if (isSupportLogLevelEnabled(5)) {
            _fileLogger.w(tag, msg);
        }
    };

    public static void e(final String tag, final String msg) {
        if (isSupportLogLevelEnabled(6)) {
            _fileLogger.e(tag, msg);
        }
    };

    /**
     * FileLoggerS adds the stack trace of tr as one extra entry after the message lines; a null tr
     * adds nothing.
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        if (isSupportLogLevelEnabled(2)) {
            _fileLogger.v(tag, msg, tr);
        }

    };

    public static void d(final String tag, final String msg, final Throwable tr) {
        if (isSupportLogLevelEnabled(3)) {
            _fileLogger.d(tag, msg, tr);
        }
    };

    public static void i(final String tag, final String msg, final Throwable tr) {
        if (isSupportLogLevelEnabled(4)) {
            _fileLogger.i(tag, msg, tr);
        }
    };

    public static void w(final String tag, final String msg, final Throwable tr) {
        if (isSupportLogLevelEnabled(5)) {
            _fileLogger.w(tag, msg, tr);
        }
    };

    public static void e(final String tag, final String msg, final Throwable tr) {
        if (isSupportLogLevelEnabled(6)) {
            _fileLogger.e(tag, msg, tr);
        }
    };

    /**
     * These four compare against SYSTEM_LOG_LEVEL, while every write in this class is gated by
     * SUPPORT_LOG_LEVEL.
     */
    public static boolean isWarnEnabled() {
        return 5 >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    public static boolean isInfoEnabled() {
        return 4 >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    public static boolean isDebugEnabled() {
        return 3 >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    public static boolean isVerboseEnabled() {
        return 2 >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    public static boolean isSupportLogLevelEnabled(final int level) {
        return level >= CommonConfig.SUPPORT_LOG_LEVEL;
    }

    public static boolean isSystemLogLevelEnabled(final int level) {
        return level >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    /**
     * When SUPPORT_LOG_LEVEL is 99, every level from 2 to 6 is below it, so no method here writes
     * anything.
     */
    public static boolean isSupportLogDisabled() {
        return 99 == CommonConfig.SUPPORT_LOG_LEVEL;
    }
}
