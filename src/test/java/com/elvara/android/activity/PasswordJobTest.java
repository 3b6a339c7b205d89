package com.elvara.android.activity;

import static com.elvara.android.activity.Screens.fill;
import static com.elvara.android.activity.Ui.titleButton;
import static com.elvara.android.activity.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.RegisterBusiness;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing a password (ResetPassWordActivity), with ModefyPassword on the stand-ins, and the
 * checks the password screens make on what is typed (setting one as an upgraded user from the
 * launcher: OldInstallUpgradeJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

    private static AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void loggedOut() {
        ImConfig.LOGIN_UID = 0; // as the app starts with no account (earlier tests' logins leave it set)
    }

    /** A user of this device, logged in with the given password once the service is bound. */
    private int user(String email, String password) {
        int uid = host.im.addUser(email, password);
        RegisterBusiness.setProfile(host.im, uid, "Fay", 2, 30, 9, "f900");
        Global.setCommonUid(uid);
        Global.setCommonUserPassword(password);
        ImConfig.LOGIN_UID = uid; // as Global.init reads it when the app starts with this account
        Profile me = new Profile("Fay", "", uid);
        me.sex = 2;
        me.age = 30;
        me.starSign = 9;
        me.avatarFileId = "f900";
        ContentValues cv = new ContentValues();
        me.toContentValues(cv);
        cv.put(Profile.UID, uid);
        app.getContentResolver().insert(Profile.Uri_Profile, cv);
        return uid;
    }

    @Test
    public void changesPasswordAndRefusesAWrongOldOne() {
        user("gus@example.com", "secret1");
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        Activity change = Robolectric.buildActivity(ResetPassWordActivity.class).setup().get();
        fill(change, R.id.old_passwd, "secret9");
        fill(change, R.id.new_passwd, "secret2");
        fill(change, R.id.comfirm_passwd, "secret2");
        titleButton(change, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.old_passwd_error).equals(toast()), 10000));
        assertFalse(change.isFinishing());
        assertEquals("secret1", Global.getCommonUserPassword());

        fill(change, R.id.old_passwd, "secret1");
        titleButton(change, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.set_pw_success).equals(toast()), 10000));
        assertTrue(change.isFinishing());
        assertEquals("secret2", Global.getCommonUserPassword());
    }

    @Test
    public void passwordScreensRefuseBadInput() {
        host.bindTalkService();
        Activity setPassword = Robolectric.buildActivity(RegisterPasswordForOldUserActivity.class).setup().get();
        fill(setPassword, R.id.password, "newpass1");
        fill(setPassword, R.id.password_again, "newpass2");
        assertRefused(setPassword, R.string.lcsrbxxt);
        fill(setPassword, R.id.password, "short");
        fill(setPassword, R.id.password_again, "short");
        assertRefused(setPassword, R.string.mmcdbxwldesw);

        Activity change = Robolectric.buildActivity(ResetPassWordActivity.class).setup().get();
        assertRefused(change, R.string.please_enter_old_passwd);
        fill(change, R.id.old_passwd, "secret1");
        assertRefused(change, R.string.please_enter_new_passwd);
        fill(change, R.id.new_passwd, "secret2");
        assertRefused(change, R.string.please_enter_comfirm_passwd);
        fill(change, R.id.comfirm_passwd, "secret3");
        assertRefused(change, R.string.comfirm_passwd_diff_from_new_passwd);
        fill(change, R.id.new_passwd, "short");
        fill(change, R.id.comfirm_passwd, "short");
        assertRefused(change, R.string.mmcdbxwldesw);
    }

    private void assertRefused(Activity screen, int message) {
        ShadowToast.reset();
        shadowOf(app).clearNextStartedActivities();
        titleButton(screen, R.id.add_rightView).performClick();
        assertEquals(app.getString(message), toast());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
