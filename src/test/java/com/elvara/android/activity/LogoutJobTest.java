package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging out from Settings (opened from the profile tab's menu): the screen that opened Settings
 * ends the session (1191), the password is forgotten and the login screen comes up alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Test
    public void logoutReturnsToLogin() {
        SignedIn.start(host, "Ann", 2);
        String account = Global.getUserAcountID();
        MyProfileActivity profile = SignedIn.open(MyProfileActivity.class).get();
        shadowOf(profile).clickMenuItem(0); // Settings
        ShadowActivity.IntentForResult opened = shadowOf(profile).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();

        settings.findViewById(R.id.exit_app_but).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(profile).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertTrue(profile.isFinishing());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(Global.isUserPasswordNone());
        assertEquals(account, Global.getAppUserAccountId());
        assertTrue(AppHost.await(() -> !Global.isLoggedIn(), 5000));
        // and it stays logged out
        AppHost.await(() -> Global.isLoggedIn(), 3000);
        assertFalse(Global.isLoggedIn());
    }
}
