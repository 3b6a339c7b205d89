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

    /** The kind of a message, from its code "kind_id" (Global.getMessageKindFromId). */
    public static int typeOf(String code) {
        return Global.getMessageKindFromId(code);
    }

    /** The kind a location message is stored under: the multimedia kind passed in. */
    public static int mapType(int kind) {
        return kind;
    }

    /** The app's own accounts: the friend-request, Weibo and team users (Global.isSystemUser). */
    public static boolean isSystemUid(Integer uid) {
        return Global.isSystemUser(uid);
    }

    /** The users the friend list shows without a signature (Global.isSpecialFriend). */
    public static boolean isSpecialUid(Integer uid) {
        return Global.isSpecialFriend(uid);
    }

    /** A new local file name (Global.generateFileId). */
    public static String newFileName() {
        return Global.generateFileId();
    }

    /** The main version always offers recommended friends and matching with the phone's contacts. */
    public static boolean isRecommendEnabled() {
        return true;
    }
}
