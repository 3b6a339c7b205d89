package com.elvara.android.activity;

import android.content.ContentValues;

import com.elvara.android.Global;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import org.robolectric.RuntimeEnvironment;

/**
 * Ann, signed in with a complete profile on this device and known to the IM stand-in; from
 * LauncherActivity she reaches the main tabs.
 */
final class Ann {

    private Ann() {
    }

    /** Creates Ann on the stand-in and on the device; returns her uid. */
    static int create(AppHost host) {
        int uid = FriendsBusiness.user(host.im, "Ann", 2, 24, 3);
        Global.setCommonUid(uid);
        Global.setCommonUserPassword("pwAnn");
        ImConfig.LOGIN_UID = uid;
        Global._isNeedStartNewFewtureSplash = false;
        // the login's intro chats (Weibo friends, friend requests) were shown at an earlier login
        Global.setSinaWeiboInstalled(true);
        Global.setFriendRequestInstalled(true);
        int account = FriendsBusiness.account(host.im, uid);
        Profile me = new Profile("Ann", String.valueOf(account), uid);
        me.accountId = account;
        me.sex = 2;
        me.age = 24;
        me.starSign = 3;
        me.avatarFileId = "f1000";
        ContentValues cv = new ContentValues();
        me.toContentValues(cv);
        cv.put(Profile.UID, uid);
        cv.put(ChatFriend.FRIEND_TYPE, ChatFriend.TYPE_MYSELF); // as the app keeps its own user
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profile.Uri_Profile, cv);
        return uid;
    }

    /** Launches the app as the launcher does and brings up the main tabs it routes to. */
    static MainTabActivity mainTabs(AppHost host) {
        Ui.reset();
        host.bindTalkService();
        host.launch();
        return Ui.next(host);
    }
}
