/*
 * Static access to two SharedPreferences files, one for custom settings and one for application
 * settings, through a Context kept by init. Every getter and commit looks its file up again from
 * that Context, so init must be called first; before it, mContext is null and any call throws
 * NullPointerException. Each commit method opens an editor, puts one value and writes it with
 * commit, which blocks until the write finishes.
 */
package com.elvara.common.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static final String PREF_FILE = "custom_preferences";
    private static final String APPLICATION_PREF_FILE = "application_preferences";
    // persistent storage to xml
    private static Context mContext;

    /**
     * Stores the given Context in a static field for all later calls; it stays referenced until
     * init is called again.
     */
    public static void init(Context context) {
        mContext = context;
    }

    public static String getAppString(String key, String defValue) {
        // Reading a key that was stored with a different type throws ClassCastException instead of
        // returning the default.
        return mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static boolean getAppBoolean(String key, boolean defValue) {
        return mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static int getAppInt(String key, int defValue) {
        return mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    /**
     * The primitive long from SharedPreferences is boxed, so the returned Long is never null.
     */
    public static Long getAppLong(String key,long defValue) {
        return mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).getLong(key,defValue);
    }

    public static void commitAppBoolean(String key,boolean value) {
        // A new editor per call means each value is written on its own; commit returns whether the
        // write succeeded, but that result is not used here.
        SharedPreferences.Editor editor = mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void commitAppInt(String key,int value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void commitAppLong(String key,long value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void commitAppString(String key,String value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(APPLICATION_PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * These methods mirror the application-file ones above but read and write the custom
     * preference file.
     */
    public static String getString(String key, String defValue) {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static Long getLong(String key,long defValue) {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getLong(key,defValue);
    }

    public static void commitBoolean(String key,boolean value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void commitInt(String key,int value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void commitLong(String key,long value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void commitString(String key,String value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Only the custom file is emptied; the application file and everything stored in it stay
     * untouched.
     */
    public static void clearAllSharedPreferences() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
