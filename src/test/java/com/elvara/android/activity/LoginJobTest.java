package com.elvara.android.activity;

import static com.elvara.android.activity.Screens.fill;
import static com.elvara.android.activity.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.RegisterBusiness;

import org.json.JSONObject;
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
 * Logging in with LoginActivity on the stand-ins: from LauncherActivity to the main tabs, to the
 * first profile step still missing, and the checks on what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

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

    @Test
    public void logsInFromLauncherToMainTabs() throws Exception {
        int uid = host.im.addUser("cat@example.com", "secret1");
        RegisterBusiness.setProfile(host.im, uid, "Cat", 2, 30, 7, "f900");
        String account = String.valueOf(new JSONObject(RegisterBusiness.profile(host.im, uid)).getInt("account_id"));
        Global.setAppUserAccountId(account); // a user who logged in here before

        host.bindTalkService();
        host.launch();
        Activity main = host.next(5000);
        assertEquals(RegisterMainActivity.class, main.getClass());
        main.findViewById(R.id.btn_login).performClick();
        Activity login = host.next(5000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(account, ((EditText) login.findViewById(R.id.account)).getText().toString());

        fill(login, R.id.password, "secret2");
        login.findViewById(R.id.login_bt).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.zhhzmmcw).equals(toast()), 10000));
        fill(login, R.id.password, "secret1");
        login.findViewById(R.id.login_bt).performClick();
        assertEquals(MainTabActivity.class.getName(), host.nextIntent(10000).getComponent().getClassName());
        assertEquals(uid, Global.getCommonUid());
        assertTrue(login.isFinishing());
        String reports = RegisterBusiness.reports(host.im).toString();
        assertTrue(reports, reports.contains("\"step\":16,") && reports.contains("\"step\":17,"));
    }

    @Test
    public void loginGoesToTheFirstMissingProfileStep() throws Exception {
        int uid = host.im.addUser("dan@example.com", "secret1");
        RegisterBusiness.setProfile(host.im, uid, "Dan", 1, 28, 3, null);
        host.bindTalkService();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.account, "dan@example.com");
        fill(login, R.id.password, "secret1");
        login.findViewById(R.id.login_bt).performClick();
        assertEquals(RegisterAvatarActivity.class.getName(), host.nextIntent(10000).getComponent().getClassName());
        // The login screen offers the account's number the next time.
        assertEquals(new JSONObject(RegisterBusiness.profile(host.im, uid)).getString("account_id"), Global.getAppUserAccountId());
    }

    @Test
    public void loginRefusesBadInput() {
        host.bindTalkService();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.account, "");
        fill(login, R.id.password, "secret1");
        assertRefused(login, R.string.zhtxbnwk);
        fill(login, R.id.account, "a-name-that-is-longer-than-36-letters");
        assertRefused(login, R.string.zhtxbnwk);
        fill(login, R.id.account, "dan@example.com");
        fill(login, R.id.password, "12345");
        assertRefused(login, R.string.mmtxcw);
    }

    private void assertRefused(Activity login, int message) {
        ShadowToast.reset();
        login.findViewById(R.id.login_bt).performClick();
        assertEquals(app.getString(message), toast());
        assertTrue(login.findViewById(R.id.login_bt).isEnabled());
        AppHost.await(() -> false, 200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
