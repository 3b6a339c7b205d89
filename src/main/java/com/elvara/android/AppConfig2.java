package com.elvara.android;

import android.content.Context;

import com.elvara.android.utils.Common;

/**
 * The other version's user settings. Values the main version keeps are read from and written to
 * Global and KKPreferenceManager; the few it has no place for (push registration, skin, register
 * monitor, friend asks) are kept in KKPreferenceManager's preference file under their own keys.
 */
public class AppConfig2 extends KKPreferenceManager {

    private static final String KEY_REGISTRATION_ID = "c2dm_registration_id";
    private static final String KEY_SKIN_INDEX = "skin_index";
    private static final String KEY_FRIEND_ASK_COUNT = "friend_ask_count";
    private static final String KEY_REGISTER_TIME = "register_time";
    private static final String KEY_LAST_MONITOR_QUERY_TIME = "last_monitor_query_time";
    private static final String KEY_LAST_MONITOR_MESSAGE = "last_monitor_message";
    private static final String KEY_LOCATION_SYNC_TIME = "location_sync_time";
    private static final String KEY_PROFILE_PROGRESS = "profile_progress";

    /** An editor for the message prompt settings; context is only needed for init. */
    public AppConfig2(Context context) {
        init(context);
    }

    /** Sets up Global (once per process) for callers that run without the application's start. */
    public static void init(Context context) {
        Global.init(context.getApplicationContext());
    }

    public static int getUid() {
        return Global.getCommonUid();
    }

    /** The token the HTTP servers take after login. */
    public static String getToken() {
        return Global.generateAfterLoginToken();
    }

    public static String getWallpaperPath() {
        return Global.getWallPaperFilePath();
    }

    /** Bound to Sina Weibo while the stored Weibo end time has not passed. */
    public static boolean isSinaWeiboBound() {
        return !Common.isBeforeTimeInCurrent(Global.getWeiboEndTime());
    }

    /** The soft keyboard's height, which the face panel takes over. */
    public static void setKeyboardHeight(int height) {
        setDefaultFaceLayoutHeight(height);
    }

    // ---- the chat screen

    private static final String KEY_WALLPAPER_UID = "chat_wallpaper_uid_";
    private static final String KEY_WALLPAPER_ACCOUNT = "chat_wallpaper_account_";

    /** 0 plays voice through the earpiece, 1 through the speaker (KKPreferenceManager listen mode). */
    public static int getAudioMode() {
        return getListenMode();
    }

    public static void setAudioMode(int mode) {
        setListenMode(mode);
    }

    /** The chat input shown first: 0 text, 1 voice (KKPreferenceManager's current chat input mode). */
    public static int getSpinMode() {
        return getCurrentChatInputMode();
    }

    public static void setSpinMode(int mode) {
        setCurrentChatInputMode(mode);
    }

    public static boolean isInputHelpShown() {
        return isInputModePromptShowed();
    }

    public static boolean isInputHelp2Shown() {
        return isInputModePromptShowed2();
    }

    /** The height of the face panel, which the soft keyboard's height sets. */
    public static int getFaceHostHeight() {
        return getDefaultFaceLayoutHeight();
    }

    /** The wallpaper chosen for the chat with uid, "" when none. */
    public static String getWallPaper(int uid) {
        return getString(KEY_WALLPAPER_UID + uid, "");
    }

    public static void setWallPaper(int uid, String path) {
        commitString(KEY_WALLPAPER_UID + uid, path);
    }

    /** The wallpaper chosen for the chat with the account, "" when none. */
    public static String getWallPaperByAccount(String account) {
        return getString(KEY_WALLPAPER_ACCOUNT + account, "");
    }

    /** The wallpaper of all chats (Global's wallpaper file path, or "recommend_bk_N" for a preset). */
    public static String getDefaultWallPaper() {
        return Global.getWallPaperFilePath();
    }

    /** 1 when the user's mailbox is confirmed (Global's e-mail bind status). */
    public static int getEmailCheckStatus() {
        return Global.getMyEmailBindStatus();
    }

    // ---- traffic counting

    public static long getDayFlow(boolean wifi) {
        return Global.getStatTrafficDay(wifi);
    }

    /** Traffic since counting started, which the main version keeps as its total. */
    public static long getMonthFlow(boolean wifi) {
        return Global.getStatTrafficTotal(wifi);
    }

    public static long getCountStartTime() {
        return getStatBeginTime();
    }

    // ---- message prompts

    public static boolean isStatusRingtoneOn() {
        return Global.isStatusRingtoneEnabled();
    }

    public static boolean isStatusVibraOn() {
        return Global.isStatusVibraEnabled();
    }

    public static boolean isChatRingtoneOn() {
        return Global.isChatRingtoneEnabled();
    }

    public static boolean isChatVibraOn() {
        return Global.isChatVibraEnabled();
    }

    public void setStatusRingtoneOn(boolean on) {
        Global.setDStatusRingtone(on);
    }

    public void setStatusVibraOn(boolean on) {
        Global.setDStatusVibra(on);
    }

    public void setChatRingtoneOn(boolean on) {
        Global.setDChatRingtone(on);
    }

    public void setChatVibraOn(boolean on) {
        Global.setDChatVibra(on);
    }

    // ---- values the main version has no place for

    public static String getRegistrationId() {
        return getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(String registrationId) {
        commitString(KEY_REGISTRATION_ID, registrationId);
    }

    /** The chosen skin package number, -1 for the built-in skin. */
    public static int getSkinIndex() {
        return getInt(KEY_SKIN_INDEX, -1);
    }

    public static void setSkinIndex(int skin) {
        commitInt(KEY_SKIN_INDEX, skin);
    }

    /** Friend requests not seen yet. */
    public static int getFriendAskCount() {
        return getInt(KEY_FRIEND_ASK_COUNT, 0);
    }

    public static void setFriendAskCount(int count) {
        commitInt(KEY_FRIEND_ASK_COUNT, count);
    }

    /** When the user last started registering. */
    public static void setRegisterTime(long time) {
        commitLong(KEY_REGISTER_TIME, time);
    }

    /** When the registration monitor was last asked about this phone, 0 if never. */
    public static long getLastMonitorQueryTime() {
        return getLong(KEY_LAST_MONITOR_QUERY_TIME, 0);
    }

    /** What the registration monitor answered last time, "" if nothing. */
    public static String getLastMonitorMessage() {
        return getString(KEY_LAST_MONITOR_MESSAGE, "");
    }

    /** Automatic backup of the user's data (KKPreferenceManager.isAutoBackupData). */
    public static boolean isAutoBackup() {
        return isAutoBackupData();
    }

    /** When the server took location sync with contacts, 0 while it is off. */
    public static long getLocationSyncTime() {
        return getLong(KEY_LOCATION_SYNC_TIME, 0);
    }

    public static void setLocationSyncTime(long time) {
        commitLong(KEY_LOCATION_SYNC_TIME, time);
    }

    /** How complete the user's profile is, in percent, as the settings screen last counted it. */
    public static void setProfileProgress(int percent) {
        commitInt(KEY_PROFILE_PROGRESS, percent);
    }
}
