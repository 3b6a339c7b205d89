/*
 * Typed helpers over PreferenceHelper for sleep mode, shortcut state, screen width and per-host
 * server failure counts. Sleep mode is kept in the custom preference file and the rest in the
 * application file, so clearAllSharedPreferences resets only sleep mode. PreferenceHelper.init
 * must have run before any of these calls.
 */
package com.elvara.common;

import com.elvara.common.android.PreferenceHelper;
import com.elvara.common.log.Log;

public class CommonPreferences extends PreferenceHelper {
    private static final String TAG = "CommonPreferences";
    //=================睡眠模式===============
    private static final String IS_SLEEP_MODE = "IS_SLEEP_MODE";

    public static boolean isSleepMode(){
        return getBoolean(IS_SLEEP_MODE, false);
    }

    public static void setSleepMode(boolean isSleepMode){
        commitBoolean(IS_SLEEP_MODE, isSleepMode);
    }

    //=================ShortCutState===============
    private static final String SHORTCUT_STATE = "shortcut_state";
    public static boolean getShortCutState() {
        return getAppBoolean(SHORTCUT_STATE, false);
    }

    public static void setShortCutState(boolean state) {
        commitAppBoolean(SHORTCUT_STATE, state);
    }

    private static final String SCREEN_WIDTH = "SCREEN_WIDTH";

    public static int getScreenWidth() {
        // Returns 480 until a width has been stored.
        return getAppInt(SCREEN_WIDTH, 480);
    }

    public static void setScreenWidth(int screenWidth) {
        commitAppInt(SCREEN_WIDTH, screenWidth);
    }

    //====================Server failed unnormal times===========================
    private static final String SERVER_FAILED_TIMES = "SERVER_FAILED_TIMES";

    /**
     * The key is SERVER_FAILED_TIMES, two underscores and the host, so each host keeps its own
     * count, starting from 0.
     */
    public static int getAppServerFailedTimes(String host){
        return getAppInt(SERVER_FAILED_TIMES + "__" + host, 0);
    }

    public static void clearAppServerFailedTimes(String host){
        commitAppInt(SERVER_FAILED_TIMES + "__" + host, 0);
    }

    public static void increaseAppServerFailedTimes(String host){
        int times = getAppInt(SERVER_FAILED_TIMES + "__" + host, 0);
        // The pre-increment happens inside the log message, so the logged number is the one
        // written: a stored 2 is logged and saved as 3.
        Log.v(TAG, "action:increaseAppServerFailedTimes - host:" + host + ", times:" + (++times));
        commitAppInt(SERVER_FAILED_TIMES + "__" + host, times);
    }
}
