package com.elvara.android;

import android.content.Context;

import com.elvara.android.service.TalkService;

/**
 * How the app treats the user and push notices; hands on to Global.
 */
public class FriendPolicy {

    /** True once this device holds an account (Global.isUserRegistered). */
    public static boolean isRegistered() {
        return Global.isUserRegistered();
    }

    /**
     * A push notice says messages are waiting: the talk service is started, which connects and
     * fetches them.
     */
    public static void handlePushMessage(Context context) {
        Global.startTalkService(context, TalkService.START_TYPE_NORMAL);
    }
}
