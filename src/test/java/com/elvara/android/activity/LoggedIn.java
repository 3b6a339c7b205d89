package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.elvara.android.Global;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start the square jobs' tests share: a device in Beijing with its card in, an account on the
 * IM stand-in with a complete profile on the device, and the app started from LauncherActivity to
 * the main tabs and logged in.
 */
final class LoggedIn {

    static final double LNG = 116.40, LAT = 39.90;

    private LoggedIn() {
    }

    static int start(AppHost host, String nick, int sex) {
        return start(host, nick, sex, 0, 0);
    }

    /** With a balance on the server: K points (score) and K coins, which the app reads at login. */
    static int start(AppHost host, String nick, int sex, int score, int kMoney) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        int uid = host.im.addUser(null, "secret");
        SquareBusiness.balance(host.im, uid, score, kMoney);
        Global.setCommonUid(uid);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = uid; // as Global.init reads it when the app starts with this account
        Global._isNeedStartNewFewtureSplash = false;
        Profile me = new Profile(nick, "", uid);
        me.sex = sex;
        me.age = 24;
        me.starSign = 3;
        me.avatarFileId = "f1";
        ContentValues cv = new ContentValues();
        me.toContentValues(cv);
        cv.put(Profile.UID, uid);
        cv.put(ChatFriend.FRIEND_TYPE, ChatFriend.TYPE_MYSELF); // as UserDelegate.generateMyselfChatFriend keeps me
        app.getContentResolver().insert(Profile.Uri_Profile, cv);
        host.bindTalkService();
        host.launch();
        Intent next = host.nextIntent(5000);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHost.await(() -> Global.isLoggedIn() && Global.getMyKKMoney() == kMoney && Global.getMyKKKd() == score, 10000));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the main tabs, left to their own tests
        }
        return uid;
    }

    /** Starts a screen with the intent the app uses for it (a tab's content intent names only the class). */
    static <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }


}
