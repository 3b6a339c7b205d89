package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another user's profile: what the server tells of the user (GetInfo by uid), a remark name for a
 * friend (SetRemark 44, a name of digits refused), reporting the user (Report), asking a user
 * found by search to be a friend, and accepting a request (703, 514: SetRelation 10).
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void save(SetRemarkNameActivity remark, String name) {
        ((EditText) remark.findViewById(R.id.remark_name_edit)).setText(name);
        ((ViewGroup) remark.findViewById(R.id.add_rightView)).getChildAt(0).performClick();
        Ui.settle();
    }

    @Test
    public void profileRemarkReportAskAndAccept() {
        long now = System.currentTimeMillis() / 1000;
        int ann = Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        int eve = FriendsBusiness.user(host.im, "Eve", 2, 25, 2);
        FriendsBusiness.friend(host.im, ann, bob, now - 86400);
        ChatFriend asking = new ChatFriend(); // Eve's friend request has come
        asking.profile = new Profile("Eve", "", eve);
        asking.initByProfile();
        asking.friendType = ChatFriend.TYPE_ASK_RECEIVED;
        asking.updateOrAddChatFriend(RuntimeEnvironment.getApplication().getContentResolver());

        MainTabActivity main = Ann.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();
        ListView friends = (ListView) group.getCurrentActivity().findViewById(R.id.find_friend);
        assertTrue(AppHost.await(() -> Ui.names(friends).contains("Bob"), 15000));
        Ui.row(friends, "Bob").findViewById(R.id.around_top_layout).performClick();
        UserProfileActivity profile = Ui.next(host);
        assertTrue(AppHost.await(() -> "Bob's profile".equals(text(profile, R.id.view_title)), 10000));
        assertEquals("30", text(profile, R.id.tv_age));
        assertEquals("Male", text(profile, R.id.tv_sex));
        assertEquals("Leo", text(profile, R.id.constellation));

        // a friend's remark name: only digits is refused, a name goes to the server
        profile.findViewById(R.id.user_name_contianer_layout).performClick();
        SetRemarkNameActivity remark = Ui.next(host);
        assertEquals("Bob", text(remark, R.id.nickname_value));
        save(remark, "12345");
        assertEquals("A name cannot be only digits", Ui.toast());
        save(remark, "Bobby");
        assertTrue(AppHost.await(() -> "Remark saved".equals(Ui.toast()), 10000));
        assertEquals("Bobby", FriendsBusiness.remark(host.im, ann, bob));
        assertTrue(remark.isFinishing());
        // the friend list shows and sorts by the stored display name
        assertEquals("Bobby", ChatFriend.getChatFriendByUid(RuntimeEnvironment.getApplication().getContentResolver(), bob).displayName);
        Ui.back();
        assertEquals("Bobby's profile", text(profile, R.id.view_title));

        // report: the "more" menu of a friend is blacklist, remove, report
        profile.findViewById(R.id.opt_friend_more_top_layout).performClick();
        Ui.pick(2);
        Ui.choose(0);
        String sent = RuntimeEnvironment.getApplication().getString(R.string.inform_alert_info);
        assertTrue(AppHost.await(() -> sent.equals(Ui.toast()), 10000));
        assertEquals(1, FriendsBusiness.reports(host.im).stream().filter(r -> r.contains(RuntimeEnvironment.getApplication().getString(R.string.inform_user_reason_one))).count());
        Ui.back();

        // ask Cid, found by his account id, to be a friend
        group.findViewById(R.id.go_find_friend_but).performClick();
        FindFriendMainActivity find = Ui.next(host);
        find.findViewById(R.id.search_friend_item_layout).performClick();
        QueryFriendActivity query = Ui.next(host);
        ((EditText) query.findViewById(R.id.et_findInput)).setText(String.valueOf(FriendsBusiness.account(host.im, cid)));
        query.findViewById(R.id.btn_findFriend).performClick();
        assertTrue(AppHost.await(() -> "Cid".equals(text(query, R.id.tv_findResult_name)), 10000));
        query.findViewById(R.id.im_findResult_avatar).performClick();
        UserProfileActivity cidProfile = Ui.next(host);
        assertTrue(AppHost.await(() -> "Cid's profile".equals(text(cidProfile, R.id.view_title)), 10000));
        cidProfile.findViewById(R.id.opt_friend_more_top_layout).performClick();
        Ui.pick(0);
        ((EditText) Ui.dialog().findViewById(R.id.define_edit_view)).setText("Hi Cid");
        Ui.yes();
        assertEquals("Friend request sent", Ui.toast());
        assertTrue(cidProfile.isFinishing());
        Ui.back();
        Ui.back();
        Ui.back();

        // accept Eve's request, from her request message
        UserProfileActivity eveProfile = Ui.open(new Intent(main, UserProfileActivity.class)
                .putExtra("uid", eve).putExtra("fromRequestMsg", "view_friendAsk"));
        assertEquals(View.VISIBLE, eveProfile.findViewById(R.id.button_agree).getVisibility());
        eveProfile.findViewById(R.id.button_agree).performClick();
        assertTrue(AppHost.await(() -> FriendsBusiness.isFriend(host.im, ann, eve), 10000));
        assertEquals(View.GONE, eveProfile.findViewById(R.id.button_agree).getVisibility());
        assertEquals(ChatFriend.TYPE_FRIEND, ChatFriend.getChatFriendByUid(eveProfile.getContentResolver(), eve).friendType);
        assertTrue(Global.isLoggedIn());
    }
}
