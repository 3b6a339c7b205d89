/*
 * Shared constants for the app: folders under the external storage root, log file names and the
 * full paths built from them, time units in milliseconds, mobile operator codes, user platform
 * tags and content types. The path constants are built once, when the class first loads, so they
 * use the external storage directory as it was at that moment.
 */
package com.elvara.common;

import android.os.Environment;

public class CommonConstants {
    //kk-talk根目录
    public static final String APP_ROOT_DIR  = Environment.getExternalStorageDirectory()+"/kk-talk";

    //kk-talk tmp目录
    public static final String APP_TMP_DIR  = Environment.getExternalStorageDirectory()+"/tmp/kk-talk";


    public static final String PATH_SEPARATOR = "/";
    public static final String TAG = "KK_Talk";
    public static final String TAG_NORMAL = "Normal";
    public static final String LOG_LINE_SEPERATOR  = "=============================";
    public static final String LOG_SPECIAL_FILENAME  = "log";
    public static final String SUPPORT_EXCEPTION_FILENAME = "support_exception_log";
    public static final String SUPPORT_DEBUG_FILENAME   = "support_debug_log";
    public static final String SUPPORT_LOGCAT_FILENAME   = "support_logcat";
    public static final String LOG_SPECIAL_DIR = APP_ROOT_DIR + "/log_special";
    /**
     * Each log path is folder, separator and file name; with a storage root of /sdcard this gives
     * /sdcard/kk-talk/log_special/log.
     */
    public static final String LOG_SPECIAL_FILEPATH = LOG_SPECIAL_DIR + PATH_SEPARATOR + LOG_SPECIAL_FILENAME;
    public static final String SUPPORT_EXCEPTION_DIR = APP_ROOT_DIR + "/support_exception";
    public static final String SUPPORT_EXCEPITON_FILEPATH = SUPPORT_EXCEPTION_DIR + PATH_SEPARATOR + SUPPORT_EXCEPTION_FILENAME ;
    public static final String SUPPORT_DEBUG_DIR = APP_ROOT_DIR + "/support_debug";
    public static final String SUPPORT_DEBUG_FILEPATH = SUPPORT_DEBUG_DIR + PATH_SEPARATOR + SUPPORT_DEBUG_FILENAME ;

    // 网络编码
    public static final String DEFAULT_CHARSET = "UTF-8";
    //=================================时间单位定义(毫秒)============================
    public static final long SECOND = 1000;
    /**
     * These products are computed in int and then widened to long; the largest, DAY, is 86,400,000
     * and fits well inside int.
     */
    public static final long MINUTE = 1000 * 60;
    public static final long HOUR = 1000 * 60 * 60;
    public static final long DAY = 1000 * 60 * 60 * 24;

    // PackageName
    public static final String PACKAGE_NAME = "com.elvara.android";
    /**
     * The operator values are declared with wifiOrUnknown first, so it has ordinal 0.
     */
    public enum KK_OPERATOR{
        wifiOrUnknown, cnmobile, unicom, telecom,
    };
    // China
    public static final String NETWORK_CHINA_CODE = "460";
    /**
     * Operator codes are the country code 460 followed by a two-digit network number, so both
     * start with NETWORK_CHINA_CODE.
     */
    public static final String OPERATOR_NO_CHINA_MOBILE = "46000";
    public static final String OPERATOR_NO_CHINA_UNICOM = "46001";
    // 未知首字母
    public static final char FIRST_LETTER_UNKNOWN = '#';
    //==============用户的平台来源定义====================
    public static final String USER_RESOURCE_ANDROID = "a";
    public static final String USER_RESOURCE_WEB = "web";
    public static final String USER_RESOURCE_IPHONE = "i";
    public static final String USER_RESOURCE_ROBOT = "ROB";

    public static final String CONTENT_TPPE_APK ="application/vnd.android.package-archive";
    public static final String CONTENT_TYPE_HTML = "text/html";
}
