package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen: a signed-in user reaches its five tabs, the chats tab counts unread chat
 * messages and notices, the profile tab marks a profile that is not complete, pushed adverts show
 * readably in the bottom and top bars, tabs switch, and Back on a tab closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static View badge(TabWidget tabs, int tab) {
        return tabs.getChildTabViewAt(tab).findViewById(R.id.layout_tab_notification);
    }

    private static String badgeText(TabWidget tabs, int tab) {
        return ((TextView) badge(tabs, tab).findViewById(R.id.tv_tab_notification)).getText().toString();
    }

    private static String title(TabWidget tabs, int tab) {
        return ((TextView) tabs.getChildTabViewAt(tab).findViewById(R.id.tv_tabTitle)).getText().toString();
    }

    private static ChatFriend chat(int uid, String name, int unread) {
        ChatFriend bob = new ChatFriend();
        bob.profile = new Profile(name, "", uid);
        bob.initByProfile();
        bob.friendType = ChatFriend.TYPE_FRIEND;
        bob.lastMsg = "hi";
        bob.counter = unread;
        bob.updateOrAddChatFriend(RuntimeEnvironment.getApplication().getContentResolver());
        return bob;
    }

    @Test
    public void tabsBadgesSwitchingAndBack() {
        int ann = Ann.create(host);
        ChatFriend bob = chat(30001, "Bob", 3);
        NotificationMsg gift = new NotificationMsg();
        gift.type = NotificationMsg.TYPE_RECEIVE_GIFT;
        gift.pushTime = System.currentTimeMillis();
        gift.txt = "{}";
        RuntimeEnvironment.getApplication().getContentResolver().insert(NotificationMsg.URI_NOTIFICATION_MSG,
                NotificationMsg.toContentValues(gift));

        MainTabActivity main = Ann.mainTabs(host);
        TabWidget tabs = main.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        assertEquals("Nearby", title(tabs, 0));
        assertEquals("Chats", title(tabs, 1));
        assertEquals("Friends", title(tabs, 2));
        assertEquals("Square", title(tabs, 3));
        assertEquals("Me", title(tabs, 4));
        Ui.settle(); // laid out: each tab takes an equal share of the bar and shows its word
        for (int i = 0; i < 5; i++) {
            assertEquals(tabs.getWidth() / 5f, tabs.getChildTabViewAt(i).getWidth(), 1f);
            assertTrue(tabs.getChildTabViewAt(i).findViewById(R.id.tv_tabTitle).getWidth() > 0);
        }
        assertEquals(AroundFriendActivity.class, main.getCurrentActivity().getClass());

        // 3 unread chat messages and 1 unread notice
        assertEquals(View.VISIBLE, badge(tabs, 1).getVisibility());
        assertEquals("4", badgeText(tabs, 1));
        bob.counter = 120;
        bob.updateOrAddChatFriend(main.getContentResolver());
        main.sendBroadcast(new Intent("com.elvara.action.unreadbleMsg"));
        AppHost.await(() -> "N".equals(badgeText(tabs, 1)), 2000);
        assertEquals("N", badgeText(tabs, 1));

        assertEquals(View.GONE, badge(tabs, 4).getVisibility());
        KKPreferenceManager.setImperfectStatus(true);
        main.sendBroadcast(new Intent("com.elvara.action.infoimperfect"));
        AppHost.await(() -> badge(tabs, 4).getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, badge(tabs, 4).getVisibility());

        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        // a bottom advert pushed while Nearby is in front shows in its bottom bar
        host.im.systemPush(ann, 8, 10, 0, "{\"type\":\"downbar\",\"btype\":\"gift\",\"awaysecs\":60,"
                + "\"data\":{\"txt\":\"A gift for you\"}}", 0);
        View bar = main.getCurrentActivity().findViewById(R.id.layout_bottom_msg_tip);
        assertTrue(AppHost.await(() -> bar.isShown(), 5000));
        assertEquals("A gift for you", ((TextView) bar.findViewById(R.id.textview_bottom_msg_tip)).getText().toString());
        tabs.getChildTabViewAt(1).performClick();
        assertEquals(1, MainTabActivity._mCurrentTab);
        assertEquals(NoticesActivityGroup.class, main.getCurrentActivity().getClass());
        tabs.getChildTabViewAt(2).performClick();
        assertEquals(2, MainTabActivity._mCurrentTab);
        FriendActivityGroup friends = (FriendActivityGroup) main.getCurrentActivity();
        assertEquals(FriendListActivity.class, friends.getCurrentActivity().getClass());
        // a top advert pushed while the friends list is in front shows readably in the list's top bar
        host.im.systemPush(ann, 8, 10, 0, "{\"type\":\"upbar\",\"showaction\":\"friends\",\"awaysecs\":60,"
                + "\"data\":{\"txt\":\"Rose week\"}}", 0);
        Activity list = friends.getCurrentActivity();
        assertTrue(AppHost.await(() -> list.findViewById(R.id.layout_tab_top_msg_tip) != null
                && list.findViewById(R.id.layout_tab_top_msg_tip).isShown(), 5000));
        View top = list.findViewById(R.id.layout_tab_top_msg_tip);
        TextView news = top.findViewById(R.id.textview_tab_top_msg_tip);
        assertEquals("Rose week", news.getText().toString());
        assertTrue(Ui.readable(news, ((ColorDrawable) top.getBackground()).getColor()));
        tabs.getChildTabViewAt(1).performClick();
        NoticesActivityGroup notices = (NoticesActivityGroup) main.getCurrentActivity();

        AppHost.await(() -> false, 100); // a frame lays the tab out, so keys reach its views
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(notices.isFinishing());

        // the tabs gone, the friends tab no longer listens for its counts
        Ui.back();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == FriendActivityGroup.class));
    }
}
