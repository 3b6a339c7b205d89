package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;

import com.elvara.android.Global;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LauncherActivity sends a new user to registration, a logged-in user to the first missing
 * profile step, and a complete profile to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRoutingTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @After
    public void logout() {
        Global.setCommonUid(0);
    }

    private String routeOf(String nick, int age, String avatar) {
        if (nick != null) {
            Global.setCommonUid(10500);
            Global.setCommonUserPassword("secret");
            Profile me = new Profile(nick, "20000500", 10500);
            me.sex = 1;
            me.age = age;
            me.starSign = age > 0 ? 3 : 0;
            me.avatarFileId = avatar;
            ContentValues cv = new ContentValues();
            me.toContentValues(cv);
            cv.put(Profile.UID, 10500);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Profile.Uri_Profile, cv);
        }
        host.bindTalkService();
        host.launch();
        Intent next = host.nextIntent(5000);
        assertNotNull(next);
        return next.getComponent().getClassName();
    }

    @Test
    public void loggedOutGoesToRegistration() {
        assertEquals(RegisterMainActivity.class.getName(), routeOf(null, 0, null));
    }

    @Test
    public void missingNameGoesToNameStep() {
        assertEquals(RegisterUsernameActivity.class.getName(), routeOf("", 0, ""));
    }

    @Test
    public void missingAgeGoesToAgeStep() {
        assertEquals(RegisterAgeAndStarActivity.class.getName(), routeOf("Ann", 0, ""));
    }

    @Test
    public void missingAvatarGoesToAvatarStep() {
        assertEquals(RegisterAvatarActivity.class.getName(), routeOf("Ann", 24, ""));
    }

    @Test
    public void completeProfileGoesToMainTabs() {
        Global._isNeedStartNewFewtureSplash = false;
        assertEquals(MainTabActivity.class.getName(), routeOf("Ann", 24, "f1000"));
    }
}
