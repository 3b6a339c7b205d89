package com.elvara.android.activity;

import static com.elvara.android.activity.Screens.fill;
import static com.elvara.android.activity.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Recovering a password with GetPasswordActivity (FindPassword) on the stand-ins: from
 * LauncherActivity through the login screen, the timeout when the server does not answer, and the
 * checks on what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordJobTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        ImConfig.LOGIN_UID = 0; // as the app starts with no account (earlier tests' logins leave it set)
        host = AppHost.startStandIns();
        host.bindTalkService();
    }

    @After
    public void stopStandIns() {
        host.stop();
    }

    @Test
    public void recoversPasswordFromLauncherByEmail() {
        host.im.addUser("eve@example.com", "secret1");
        host.launch();
        Activity main = host.next(5000);
        main.findViewById(R.id.btn_login).performClick();
        Activity login = host.next(5000);
        login.findViewById(R.id.forget_pw).performClick();
        ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.define_dialog_listview);
        shadowOf(ways).performItemClick(0);
        Activity recover = host.next(5000);
        assertEquals(GetPasswordActivity.class, recover.getClass());

        fill(recover, R.id.email_for_pw, "nobody@example.com");
        recover.findViewById(R.id.get_pw).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.send_pw_email_error).equals(shownMessage()), 10000));
        fill(recover, R.id.email_for_pw, "eve@example.com");
        recover.findViewById(R.id.get_pw).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.mmyjfsdyx).equals(shownMessage()), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(recover.isFinishing());
    }

    @Test
    public void recoveryTimesOutWhenNoAnswerComes() {
        host.im.addUser("eve@example.com", "secret1");
        Activity recover = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        AppHost.await(() -> false, 500);
        host.im.stop(); // the server is gone: the request gets no answer
        fill(recover, R.id.email_for_pw, "eve@example.com");
        recover.findViewById(R.id.get_pw).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(app.getString(R.string.request_timeout), toast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recoveryRefusesBadInput() {
        Activity byEmail = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        fill(byEmail, R.id.email_for_pw, "eve.example.com");
        assertRefused(byEmail, R.string.wrong_email);
        fill(byEmail, R.id.email_for_pw, "");
        assertRefused(byEmail, R.string.wrong_email);

        Intent phoneWay = new Intent(app, GetPasswordActivity.class).putExtra("findPasswordWay", 1);
        Activity byPhone = Robolectric.buildActivity(GetPasswordActivity.class, phoneWay).setup().get();
        fill(byPhone, R.id.email_for_pw, "1380013800");
        assertRefused(byPhone, R.string.wrong_phone_num);
    }

    private void assertRefused(Activity recover, int message) {
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        recover.findViewById(R.id.get_pw).performClick();
        assertEquals(app.getString(message), toast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** The message of the dialog shown last. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog == null ? null : dialog.findViewById(R.id.alert_content_view);
        return dialog != null && dialog.isShowing() && content != null ? content.getText().toString() : null;
    }
}
