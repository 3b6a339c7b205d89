package com.elvara.common.log;

import com.elvara.common.CommonConfig;

/**
 * Android log System, it it use to control what level log is output that is based on the global
 * constant defined in CommonConfig.
 * 
 */
public class Log {

    /**
     * Null means console output; setLogger is synchronized but reads here are not.
     */
    private static Logger _logger = null;

    /**
     * Static, so one buffer is shared by every caller of this class.
     */
    private static FileLogger _fileLogger = new FileLogger();

    public synchronized static void setLogger(final Logger logger) {
        _logger = logger;
    }

    public static Logger getLogger() {
        return _logger;
    }

    /**
     * Pushes out lines still held below the ten-line batch size, such as before exit.
     */
    public static void flushSupportLog() {
        _fileLogger.flush();
    }

    /*
     * Log for normal use instead of tag specified, use this kind them! Warning: never use these
     * method if you want confine the verbose log type.
     */
    public static void v(final String msg) {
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
     * Levels run 2 verbose, 3 debug, 4 info, 5 warn, 6 error; a message goes out when its level is
     * at or above the configured threshold. The console or custom logger and the file are checked
     * separately, so either, both or neither may receive it.
     */
    public static void v(final String tag, final String msg) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(2)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                // Console line format is "[tag]msg" followed by an extra blank line.
                System.out.println("[" + tag + "]" + msg + "\n");
            }
            // or log to the customer logger.
            else {
                _logger.v(tag, msg);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(2)) {
            _fileLogger.v(tag, msg);
        }

    };

    public static void d(final String tag, final String msg) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(3)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
            }
            // or log to the customer logger.
            else {
                _logger.d(tag, msg);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(3)) {
            _fileLogger.d(tag, msg);
        }
    };

    public static void i(final String tag, final String msg) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(4)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
            }
            // or log to the customer logger.
            else {
                _logger.i(tag, msg);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(4)) {
            _fileLogger.i(tag, msg);
        }
    };

    public static void w(final String tag, final String msg) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(5)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
            }
            // or log to the customer logger.
            else {
                _logger.w(tag, msg);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(5)) {
            _fileLogger.w(tag, msg);
        }
    };

    public static void e(final String tag, final String msg) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(6)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
            }
            // or log to the customer logger.
            else {
                _logger.e(tag, msg);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(6)) {
            _fileLogger.e(tag, msg);
        }
    };

    /**
     * Both the console branch and the file branch accept a null tr.
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(2)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
                // This prints the stack frames of tr to the console when one is given.
                if (tr != null) tr.printStackTrace(System.out);
            }
            // or log to the customer logger.
            else {
                _logger.v(tag, msg, tr);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(2)) {
            _fileLogger.v(tag, msg, tr);
        }

    };

    public static void d(final String tag, final String msg, final Throwable tr) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(3)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
                if (tr != null) tr.printStackTrace(System.out);
            }
            // or log to the customer logger.
            else {
                _logger.d(tag, msg, tr);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(3)) {
            _fileLogger.d(tag, msg, tr);
        }
    };

    public static void i(final String tag, final String msg, final Throwable tr) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(4)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
                if (tr != null) tr.printStackTrace(System.out);
            }
            // or log to the customer logger.
            else {
                _logger.i(tag, msg, tr);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(4)) {
            _fileLogger.i(tag, msg, tr);
        }
    };

    public static void w(final String tag, final String msg, final Throwable tr) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(5)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
                if (tr != null) tr.printStackTrace(System.out);
            }
            // or log to the customer logger.
            else {
                _logger.w(tag, msg, tr);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(5)) {
            _fileLogger.w(tag, msg, tr);
        }
    };

    public static void e(final String tag, final String msg, final Throwable tr) {
        // if system log is enabled, then write the system log
        if (isSystemLogLevelEnabled(6)) {
            // if logger is null which means default log to console out, then log to system out
            if (_logger == null) {
                System.out.println("[" + tag + "]" + msg + "\n");
                if (tr != null) tr.printStackTrace(System.out);
            }
            // or log to the customer logger.
            else {
                _logger.e(tag, msg, tr);
            }
        }

        // if support log is enabled, then write them to file.
        if (isSupportLogLevelEnabled(6)) {
            _fileLogger.e(tag, msg, tr);
        }
    };

    /**
     * These checks read only the system threshold, never the file threshold; with threshold 4,
     * isInfoEnabled is true and isDebugEnabled false.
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

    /**
     * Threshold applies to file output: with 3, debug through error are written and verbose is
     * not.
     */
    public static boolean isSupportLogLevelEnabled(final int level) {
        return level >= CommonConfig.SUPPORT_LOG_LEVEL;
    }

    public static boolean isSystemLogLevelEnabled(final int level) {
        return level >= CommonConfig.SYSTEM_LOG_LEVEL;
    }

    public static boolean isSupportLogDisabled() {
        // 99 is the value treated as fully off; any threshold above 6 already blocks every level
        // the shown calls pass.
        return 99 == CommonConfig.SUPPORT_LOG_LEVEL;
    }
}
