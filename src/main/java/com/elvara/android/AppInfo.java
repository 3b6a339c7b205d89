package com.elvara.android;

import android.content.Context;

/**
 * What the app tells about itself in reports; the values are the main version's.
 */
public class AppInfo {

    public static String getVersion() {
        return Config.VERSION;
    }

    /** The device and app description put into feedback and log mails. */
    public static String buildReport(Context context) {
        return Global.getCurrentEnviroment(context);
    }
}
