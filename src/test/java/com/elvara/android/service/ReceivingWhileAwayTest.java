package com.elvara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.elvara.android.Global;
import com.elvara.android.activity.PairChatActivity;
import com.elvara.android.aidl.IRemoteService;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.storage.DBHelper;
import com.elvara.im.conn.KKConnection;
import com.elvara.im.protocol.req.MessageRequestCommand;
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
 * A message that arrives while no chat with its sender is open is stored, counted unread and
 * raised as a notification whose tap opens that chat; with the chat open, or sent again, it is
 * not raised (or stored) twice.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingWhileAwayTest {

    private static AppHost host;
    private int bob;
    private KKConnection bobsPhone;
    @SuppressWarnings("unchecked")
    private final ServiceController<TalkService>[] service = new ServiceController[1];

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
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
        bobsPhone.shutdown();
        service[0].destroy();
    }

    private void startService() {
        int ann = Device.signIn(host.im, "ann@example.com", "secret");
        bob = host.im.addUser("bob@example.com", "pw");
        Device.network(true);
        Device.start(service, new Intent(RuntimeEnvironment.getApplication(), TalkService.class));
        assertTrue(AppHost.await(() -> host.im.logins(ann) == 1 && Global.isLoggedIn(), 10000));
        bobsPhone = Device.otherClient(bob, "pw", "{}");
    }

    /** The one notification shown, once it tells the text (a message's replaces the last). */
    private Notification notified(String text) {
        assertTrue(AppHost.await(() -> notifications.getActiveNotifications().length == 1
                && text.equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()), 5000));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private ChatFriend bobInChats() {
        return ChatFriend.getChatFriendByUid(resolver, bob);
    }

    @Test
    public void messageIsStoredCountedAndNotifiedAndItsNotificationOpensTheChat() throws Exception {
        startService();
        Device.say(bobsPhone, Global.getCommonUid(), 501, "are you there?");

        Notification shown = notified("are you there?");
        assertEquals(1, DBHelper.getChatMsgList(resolver, String.valueOf(bob)).size());
        assertEquals(1, bobInChats().counter);

        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PairChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob, opened.getIntExtra("uid", 0));
    }

    @Test
    public void openChatOrRepeatedMessageRaisesNothing() throws Exception {
        startService();
        Device.say(bobsPhone, Global.getCommonUid(), 601, "one");
        notified("one");
        notifications.cancelAll();

        Device.say(bobsPhone, Global.getCommonUid(), 601, "one"); // the same message again
        AppHost.await(() -> false, 1500);
        assertEquals(1, DBHelper.getChatMsgList(resolver, String.valueOf(bob)).size());
        assertEquals(0, notifications.getActiveNotifications().length);

        IRemoteService binder = IRemoteService.Stub.asInterface(service[0].get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), TalkService.class)));
        binder.sendMessageToService(130, Global.buildMessageData(1, bob)); // the chat screen opens
        Device.say(bobsPhone, Global.getCommonUid(), 602, "two");
        assertTrue(AppHost.await(() -> DBHelper.getChatMsgList(resolver, String.valueOf(bob)).size() == 2, 5000));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void becomingFriendsKeepsTheLastMessageInTheChats() throws Exception {
        startService();
        Device.say(bobsPhone, Global.getCommonUid(), 701, "see you soon");
        notified("see you soon");

        MessageRequestCommand nowFriends = new MessageRequestCommand(Global.getCommonUid(), false);
        nowFriends.id = "12_702"; // the notice that we are friends now
        nowFriends.msgContent = "friends";
        bobsPhone.sendCommand(nowFriends);
        assertTrue(AppHost.await(() -> DBHelper.getChatMsgList(resolver, String.valueOf(bob)).size() == 2, 5000));
        assertEquals("see you soon", bobInChats().lastMsg);
    }
}
