package com.elvara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvara.android.Global;
import com.elvara.common.CommonPreferences;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * TalkService started with no screen in front connects and logs in, and logs in again after the
 * server drops the link and after the network comes back; while the network is down it waits. The
 * screen going off and on switches its heartbeats between the sleeping and the waking pace.
 */
@RunWith(RobolectricTestRunner.class)
public class StayingConnectedTest {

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
    public void reconnectsAfterDroppedLinkAndWhenNetworkReturns() {
        int uid = Device.signIn(host.im, "ann@example.com", "secret");
        Device.network(true);
        @SuppressWarnings("unchecked")
        ServiceController<TalkService>[] service = new ServiceController[1];
        Device.start(service, new Intent(RuntimeEnvironment.getApplication(), TalkService.class));
        assertTrue(AppHost.await(() -> host.im.logins(uid) == 1 && Global.isLoggedIn(), 10000));

        host.im.drop(uid);
        assertTrue(AppHost.await(() -> host.im.logins(uid) == 2 && Global.isLoggedIn(), 10000));

        Device.network(false);
        assertTrue(AppHost.await(() -> !host.im.isOnline(uid), 5000));
        AppHost.await(() -> false, 3000); // retries come and go with no network
        assertEquals(2, host.im.logins(uid));

        Device.network(true);
        assertTrue(AppHost.await(() -> host.im.logins(uid) == 3 && Global.isLoggedIn(), 10000));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(AppHost.await(CommonPreferences::isSleepMode, 1000)); // heartbeats every 600 s from now on
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(AppHost.await(() -> !CommonPreferences.isSleepMode(), 1000));
    }
}
