package com.elvara.android.activity;

import static com.elvara.android.activity.Screens.fill;
import static com.elvara.android.activity.Ui.titleButton;
import static com.elvara.android.activity.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app installed over an older install (database version 22, the account in the preferences
 * file): it upgrades the database, and LauncherActivity leads the upgraded user through
 * RegisterPasswordForOldUserActivity and UpdateVersionDeclareActivity to a password that logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OldInstallUpgradeJobTest.OldInstall.class)
public class OldInstallUpgradeJobTest {

    private static AppHost host;
    private static int uid;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
        uid = host.im.addUser("old@example.com", "given-by-old-version");
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    /** The device as version 22 left it, found by the new version's first start. */
    public static class OldInstall extends KKApplication {
        @Override
        public void onCreate() {
            SQLiteDatabase db = openOrCreateDatabase("kk_talk.db", MODE_PRIVATE, null);
            db.execSQL("""
                    CREATE TABLE chat_friend (_id INTEGER NOT NULL PRIMARY KEY, contact_id INTEGER DEFAULT -1,
                    display_name TEXT DEFAULT "", mobile TEXT, icon INTEGER DEFAULT 0, jid TEXT,
                    last_message TEXT DEFAULT "", last_online_time2 INTEGER DEFAULT 0, last_msg_time2 INTEGER DEFAULT 0,
                    first_letter TEXT DEFAULT "", last_send_status INTEGER DEFAULT -1, last_msg_code TEXT DEFAULT "",
                    unfinished_msg TEXT DEFAULT "", avatar_hash TEXT DEFAULT "", uid INTEGER DEFAULT 0 UNIQUE,
                    vid TEXT DEFAULT "", system_msg TEXT DEFAULT "", friendType INTEGER DEFAULT 0,
                    locationFriendDistance INTEGER DEFAULT 0, commonFriendNum INTEGER DEFAULT 0, lbs_info TEXT DEFAULT "",
                    birth INTEGER DEFAULT 0, nickName TEXT, school TEXT DEFAULT "", gdtYear TEXT DEFAULT "",
                    modiyTime INTEGER DEFAULT 0, sex INTEGER DEFAULT 0, Constellation INTEGER DEFAULT 0,
                    photoids TEXT DEFAULT "", age INTEGER DEFAULT 0, job TEXT DEFAULT "", weibo TEXT DEFAULT "",
                    desc TEXT DEFAULT "", remarkName TEXT DEFAULT "", email TEXT DEFAULT "", email2 TEXT DEFAULT "",
                    counter INTEGER DEFAULT 0)""");
            db.execSQL("""
                    CREATE TABLE chat_msg (_id INTEGER NOT NULL PRIMARY KEY, content TEXT, time2 INTEGER DEFAULT 0,
                    code TEXT, type INTEGER, send_status INTEGER, media_status INTEGER DEFAULT 0,
                    delay_time2 INTEGER DEFAULT 0, chatMag_type INTEGER DEFAULT 0, uid INTEGER DEFAULT 0,
                    get_map_state INTEGER DEFAULT 0)""");
            db.execSQL("""
                    CREATE TABLE profile (_id INTEGER PRIMARY KEY NOT NULL, friendId INTEGER, birth INTEGER DEFAULT 0,
                    nickName TEXT, school TEXT DEFAULT "", gdtYear TEXT DEFAULT "", jid TEXT DEFAULT "",
                    uid INTEGER DEFAULT 0, modiyTime INTEGER DEFAULT 0, vid TEXT DEFAULT "", sex INTEGER DEFAULT 0,
                    Constellation INTEGER DEFAULT 0, photoids TEXT DEFAULT "", age INTEGER DEFAULT 0,
                    job TEXT DEFAULT "", weibo TEXT DEFAULT "", desc TEXT DEFAULT "", UNIQUE (uid))""");
            db.execSQL("INSERT INTO chat_friend (uid, friendType, nickName, sex, age, Constellation, photoids)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { uid, 9, "Old", 1, 30, 5, "f22" });
            db.setVersion(22);
            db.close();
            getSharedPreferences("custom_preferences", MODE_PRIVATE).edit().putInt("USER_UID", uid)
                    .putString("USER_PASSWORD", "given-by-old-version").commit();
            Global.mIsInited.set(false); // a new process, where an earlier test's start has not run Global.init
            super.onCreate();
        }
    }

    @Test
    public void upgradesAndSetsPasswordThatLogsIn() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase("kk_talk.db", 0, null);
        assertEquals(30, db.getVersion()); // upgraded as KKApplication started
        db.close();
        host.bindTalkService();
        host.launch();
        Activity setPassword = host.next(5000);
        assertEquals(RegisterPasswordForOldUserActivity.class, setPassword.getClass());
        Activity declare = host.next(5000);
        assertEquals(UpdateVersionDeclareActivity.class, declare.getClass());
        declare.findViewById(R.id.start_use_but).performClick();
        assertTrue(declare.isFinishing());

        fill(setPassword, R.id.password, "newpass1");
        fill(setPassword, R.id.password_again, "newpass1");
        titleButton(setPassword, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.set_pw_success).equals(toast()), 10000));
        assertEquals(MainTabActivity.class.getName(), host.nextIntent(5000).getComponent().getClassName());
        assertTrue(setPassword.isFinishing());
        assertTrue(KKPreferenceManager.isHadSetPassword());
        assertEquals("newpass1", Global.getCommonUserPassword());
        int logins = host.im.logins(uid);
        host.im.drop(uid); // the app logs in again with what it keeps
        assertTrue(AppHost.await(() -> host.im.logins(uid) == logins + 1 && Global.isLoggedIn(), 10000));
    }
}
