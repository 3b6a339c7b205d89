package com.elvara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvara.android.Global;
import com.elvara.android.activity.LoginActivity;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.StatManager;
import com.elvara.im.conn.KKConnection;
import com.elvara.stubs.AppHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The server freezing the account (42) logs the user out to the login screen with the days; so do
 * another device logging in with the account (255) and a login refused for a frozen device (118)
 * or account (119).
 */
@RunWith(RobolectricTestRunner.class)
public class FreezeAndMultiLoginTest {

    private static final int DAY = 86400;
    private static AppHost host;
    private int ann;
    private KKConnection otherDevice;
    @SuppressWarnings("unchecked")
    private final ServiceController<TalkService>[] service = new ServiceController[1];
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @After
    public void stopService() {
        if (otherDevice != null) {
            otherDevice.shutdown();
        }
        service[0].destroy();
    }

    private void startService() {
        ann = Device.signIn(host.im, "ann@example.com", "secret");
        Device.network(true);
        Device.start(service, new Intent(RuntimeEnvironment.getApplication(), TalkService.class));
        assertTrue(AppHost.await(() -> host.im.logins(ann) == 1 && Global.isLoggedIn(), 10000));
    }

    /** The app went to the login screen on its own, with the password gone and no notification left. */
    private void assertLoggedOutToLogin() {
        Intent next = host.nextIntent(5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Global.isUserLogout());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void frozenAccountIsLoggedOutToTheLoginScreenWithTheDays() {
        startService();
        NotificationHelper.showMessageNotification(RuntimeEnvironment.getApplication(), notifications, 10999,
                "a message shown before", false, false);
        host.im.freeze(ann, 3 * DAY + 600);
        assertLoggedOutToLogin();
        assertTrue(Global.getAccountFreezingStatus());
        assertEquals(3, Global.getAccountFrozenDays());
    }

    @Test
    public void anotherDeviceLoggingInLogsThisOneOut() {
        startService();
        otherDevice = Device.otherClient(ann, "secret", "{\"regid_crc32\":777}");
        assertLoggedOutToLogin();
        assertTrue(Global.getMultiLogin());
    }

    @Test
    public void loginOfAFrozenDeviceOrAccountIsRefusedWithTheDays() {
        startService();
        Device.network(false);
        assertTrue(AppHost.await(() -> !host.im.isOnline(ann), 5000));
        host.im.freeze(ann, 5 * DAY + 5); // while the phone is offline: no push reaches it
        Device.network(true);
        assertLoggedOutToLogin(); // the login on reconnecting got 119
        assertTrue(Global.getAccountFreezingStatus());
        assertEquals(5, Global.getAccountFrozenDays());
        stopService();
        service[0] = null;

        startService(); // another account on this phone
        host.im.freezeDevice(StatManager.GetDevicesKey(RuntimeEnvironment.getApplication()), 2 * DAY + 5);
        assertLoggedOutToLogin(); // its link closed; the login on reconnecting got 118
        assertTrue(Global.getDevicesFreezingStatus());
        assertEquals(2, Global.getDevicesFrozenDays());
        // the device key stays the same (its Wi-Fi MAC), so the next test logs in on it again
        host.im.freezeDevice(StatManager.GetDevicesKey(RuntimeEnvironment.getApplication()), 0);
    }
}
