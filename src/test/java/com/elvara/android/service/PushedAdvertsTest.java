package com.elvara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.AdBarsScreen;
import com.elvara.android.activity.MainTabActivity;
import com.elvara.android.data.AdMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.im.protocol.model.SystemPushReturn;
import com.elvara.stubs.AppHost;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adverts and notices the server pushes (32, business 8) are stored, acknowledged, shown in the
 * screen's bottom, top and pop bars, and their clicks open what they name.
 */
@RunWith(RobolectricTestRunner.class)
public class PushedAdvertsTest {

    private static AppHost host;
    private int ann;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private void logIn() {
        ann = Device.signIn(host.im, "ann@example.com", "secret");
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
    }

    /** An advert (8/10) as the server pushes it: its display fields and the data of its text. */
    private int pushAd(String fields, String txt, int timeout) {
        return host.im.systemPush(ann, 8, 10, 0, "{" + fields + ",\"data\":{\"txt\":\"" + txt + "\"}}", timeout);
    }

    private boolean returned(int msgId, int option) {
        return host.im.pushReturns(msgId).contains(option);
    }

    @Test
    public void barsShowPushedAdvertsAndTheirClicksOpenWhatTheyName() {
        logIn();
        AdBarsScreen screen = Robolectric.buildActivity(AdBarsScreen.class).setup().get();

        int bottom = pushAd("\"type\":\"downbar\",\"btype\":\"gift\",\"awaysecs\":60", "A gift for you", 0);
        View bottomBar = screen.findViewById(R.id.layout_bottom_msg_tip);
        assertTrue(AppHost.await(() -> bottomBar.getVisibility() == View.VISIBLE, 5000));
        assertEquals("A gift for you", ((TextView) bottomBar.findViewById(R.id.textview_bottom_msg_tip)).getText().toString());
        assertEquals(AdMessage.TYPE_DOWN_BAR, AdMessage.getAdMessageByAdMsgId(resolver, bottom).type);
        assertTrue(AppHost.await(() -> returned(bottom, SystemPushReturn.OPT_MSG_RECEIVE)
                && returned(bottom, SystemPushReturn.OPT_MSG_SHOW), 5000));
        bottomBar.performClick();
        assertEquals(MainTabActivity.class.getName(), host.nextIntent(1000).getComponent().getClassName());
        assertEquals(4, MainTabActivity._mCurrentTab); // the gifts are on the profile tab
        assertTrue(AppHost.await(() -> returned(bottom, SystemPushReturn.OPT_MSG_CLICK), 5000));

        int top = pushAd("\"type\":\"upbar\",\"showaction\":\"friends\",\"awaysecs\":60,"
                + "\"weblink\":\"http://127.0.0.1/news\"", "Top news", 0);
        View topBar = screen.findViewById(R.id.layout_tab_top_msg_tip);
        assertTrue(AppHost.await(() -> topBar.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Top news", ((TextView) topBar.findViewById(R.id.textview_tab_top_msg_tip)).getText().toString());
        topBar.performClick();
        Intent web = host.nextIntent(1000);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/news", web.getDataString());
        assertTrue(AppHost.await(() -> returned(top, SystemPushReturn.OPT_MSG_CLICK), 5000));

        host.im.systemPush(ann, 8, 10, 0, "{\"type\":\"popbar\",\"btype\":\"quit\",\"data\":{\"txt\":\"Service notice\","
                + "\"param\":{\"locktime\":0}}}", 0);
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog pop = ShadowDialog.getLatestDialog();
        assertEquals("Service notice", ((TextView) pop.findViewById(R.id.alert_content_view)).getText().toString());
    }

    @Test
    public void noticesAreStoredUnreadRingingAdvertsNotifyAndExpiredPushesAreRefused() {
        logIn();
        int notice = host.im.systemPush(ann, 8, 8, 0, "{\"uid\":10999,\"nick_name\":\"Cleo\",\"push_time\":1}", 0);
        assertTrue(AppHost.await(() -> NotificationMsg.haveCommonNotiMsgId(resolver, notice), 5000));
        assertEquals(1, NotificationMsg.getTypeOfUnreadCount(resolver, NotificationMsg.TYPE_ATTENTION, false));
        assertTrue(AppHost.await(() -> returned(notice, SystemPushReturn.OPT_MSG_RECEIVE), 5000));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        int ringing = pushAd("\"type\":\"downbar\",\"btype\":\"gift\",\"msgring\":1", "Ring ring", 0);
        assertTrue(AppHost.await(() -> notifications.getActiveNotifications().length == 1, 5000));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ring ring", shadowOf(shown).getContentText());
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(null, AdMessage.getAdMessageByAdMsgId(resolver, ringing));

        int expiredNotice = host.im.systemPush(ann, 8, 8, 0, "{\"uid\":10998,\"push_time\":1}", (int) (System.currentTimeMillis() / 1000) - 60);
        int expiredAd = pushAd("\"type\":\"downbar\",\"btype\":\"gift\"", "Too late", (int) (System.currentTimeMillis() / 1000) - 60);
        assertTrue(AppHost.await(() -> returned(expiredNotice, SystemPushReturn.OPT_MSG_TIMEOUT)
                && returned(expiredAd, SystemPushReturn.OPT_MSG_TIMEOUT), 5000));
        assertFalse(NotificationMsg.haveCommonNotiMsgId(resolver, expiredNotice));
        assertEquals(null, AdMessage.getAdMessageByAdMsgId(resolver, expiredAd));
        List<Integer> options = host.im.pushReturns(expiredNotice);
        assertEquals(SystemPushReturn.OPT_MSG_RECEIVE, (int) options.get(0));
    }
}
