package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chats tab: recent chats newest first with active VIPs ahead, a chat opened, a home-screen
 * shortcut that opens it again through ChatListActivity, a chat deleted; the system notices by
 * kind and the notices of one kind; and the updates waiting to be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentChatsJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static void chat(ContentResolver cr, int uid, String name, String last, long time, int unread, boolean vip) {
        ChatFriend friend = new ChatFriend();
        friend.profile = new Profile(name, "", uid);
        if (vip) {
            friend.profile.vip = 1;
            friend.profile.vipEnd = System.currentTimeMillis() + 86400000L;
        }
        friend.initByProfile();
        friend.friendType = ChatFriend.TYPE_FRIEND;
        friend.lastMsg = last;
        friend.lastTime = time;
        friend.counter = unread;
        friend.updateOrAddChatFriend(cr);
    }

    private static List<String> chats(ListView list) {
        Ui.settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.friend_name)).getText().toString());
        }
        return names;
    }

    private static View chatRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.friend_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void chatsNoticesShortcutAndUnsentUpdates() throws Exception {
        long now = System.currentTimeMillis();
        Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        chat(cr, bob, "Bob", "See you", now - 60000, 2, false);
        chat(cr, cid, "Cid", "Hello", now - 3600000, 0, true);
        chat(cr, 30007, "Dee", "", now, 0, false);
        NotificationMsg gift = new NotificationMsg();
        gift.type = NotificationMsg.TYPE_RECEIVE_GIFT;
        gift.fromUid = bob;
        gift.pushTime = now - 1000;
        gift.txt = new JSONObject().put(Gift.UID, bob).put(Gift.NICK_NAME, "Bob").put(Gift.GIFT_NAME_ZH, "Rose").toString();
        cr.insert(NotificationMsg.URI_NOTIFICATION_MSG, NotificationMsg.toContentValues(gift));

        MainTabActivity main = Ann.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(1).performClick();
        NoticesActivityGroup notices = (NoticesActivityGroup) main.getCurrentActivity();
        ListView list = (ListView) notices.findViewById(R.id.chats_msg);
        assertEquals(Arrays.asList("Cid", "Bob"), chats(list));
        assertEquals("2", text(chatRow(list, "Bob"), R.id.msg_counter));
        assertEquals("See you", text(chatRow(list, "Bob"), R.id.chat_last_msg));

        View bobRow = chatRow(list, "Bob");
        list.performItemClick(bobRow, list.getPositionForView(bobRow), 0);
        Intent chat = host.nextIntent(2000);
        assertEquals(PairChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getIntExtra("uid", 0));

        // a shortcut to Bob's chat on the home screen
        list.getOnItemLongClickListener().onItemLongClick(list, bobRow, list.getPositionForView(bobRow), 0);
        Ui.choose(1);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChatListActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(bob, shortcut.getIntExtra("uid", 0));

        // delete Cid's chat
        View cidRow = chatRow(list, "Cid");
        list.getOnItemLongClickListener().onItemLongClick(list, cidRow, list.getPositionForView(cidRow), 0);
        Ui.choose(0);
        Ui.yes();
        assertEquals(Arrays.asList("Bob"), chats(list));

        // the notices, by kind; a kind's notices; all read
        ((ViewGroup) notices.findViewById(R.id.add_centerView)).findViewById(R.id.notification_indicator).performClick();
        ListView kinds = (ListView) notices.findViewById(R.id.system_notification_list);
        Ui.settle();
        View giftKind = kinds.getChildAt(0);
        assertEquals("Gifts received", text(giftKind, R.id.notification_type));
        assertEquals("Sent you a gift: Rose", text(giftKind, R.id.notification_desc));
        assertEquals("1", text(giftKind, R.id.unread_noti_num_txt));
        giftKind.findViewById(R.id.notification_item_layout).performClick();
        NotificationTypeMsgActivity gifts = Ui.next(host);
        assertEquals("Gifts received", text(gifts, R.id.view_title));
        ListView giftList = (ListView) gifts.findViewById(R.id.type_notification_list);
        Ui.settle();
        assertEquals("Bob", text(giftList.getChildAt(0), R.id.tv_userName));
        assertEquals("Sent you a gift: Rose", text(giftList.getChildAt(0), R.id.tv_user_alert_info));
        ((ViewGroup) gifts.findViewById(R.id.add_rightView)).getChildAt(0).performClick();
        Ui.yes();
        assertEquals(0, NotificationMsg.getTypeOfUnreadCount(cr, NotificationMsg.TYPE_RECEIVE_GIFT, false));
        Ui.back();
        Ui.settle();
        assertEquals(View.GONE, kinds.getChildAt(0).findViewById(R.id.unread_noti_num_container).getVisibility());

        // the shortcut opens Bob's chat; one of a contact gone from the phone does not
        ChatListActivity fromShortcut = Ui.open(shortcut);
        Intent shortcutChat = host.nextIntent(2000);
        assertEquals(PairChatActivity.class.getName(), shortcutChat.getComponent().getClassName());
        assertEquals(bob, shortcutChat.getIntExtra("uid", 0));
        assertEquals("category_from_shortcut", shortcutChat.getStringExtra("load_pair_chat_category"));
        assertTrue(fromShortcut.isFinishing());
        ChatListActivity gone = Ui.open(new Intent(shortcut).putExtra("uid", 39999));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contact_friend_data_not_exist), Ui.toast());
        assertTrue(gone.isFinishing());

        // an update waiting to be sent, and deleted
        ChatMsg.prepareSendMessage(ChatMsg.KIND_MEDIA_TEXT, MediaMessage.newTextMessage("Lunch at the lake").toJSON().toString(),
                1000000003, cr, 3);
        MessageQueueActivity queue = Ui.open(new Intent(main, MessageQueueActivity.class));
        ListView waiting = (ListView) queue.findViewById(R.id.lv_message_queue);
        Ui.settle();
        assertEquals("Lunch at the lake", text(waiting.getChildAt(0), R.id.tv_content));
        waiting.getChildAt(0).findViewById(R.id.ib_del).performClick();
        Ui.yes();
        assertEquals(View.VISIBLE, queue.findViewById(R.id.empty).getVisibility());
    }
}
