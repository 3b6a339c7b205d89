package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The friends tab's "following" and "followers" lists come from the server (1287, 1288), a
 * follower stays anonymous to a user without VIP, and following and unfollowing from a profile
 * go to the server (business type 7).
 */
@RunWith(RobolectricTestRunner.class)
public class FollowersJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static void show(FriendActivityGroup group, int button) {
        ((ViewGroup) group.findViewById(R.id.add_centerView)).findViewById(button).performClick();
        Ui.settle();
    }

    @Test
    public void followingFollowersAndFollowFromProfile() {
        long now = System.currentTimeMillis() / 1000;
        int ann = SignedIn.ann(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        FriendsBusiness.follow(host.im, ann, bob, now - 3600);
        FriendsBusiness.follow(host.im, cid, ann, now - 600);

        MainTabActivity main = SignedIn.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();

        show(group, R.id.attention_friend_but);
        AttentionFriendActivity following = (AttentionFriendActivity) group.getCurrentActivity();
        ListView followed = (ListView) following.findViewById(R.id.listView_attentionFriend);
        assertTrue(AppHost.await(() -> Ui.names(followed).equals(Arrays.asList("Bob")), 15000));

        // a follower's name is for VIPs: others see who it is not, and a tap offers VIP
        show(group, R.id.fans_friend_but);
        AttentionMeActivity followers = (AttentionMeActivity) group.getCurrentActivity();
        ListView fans = (ListView) followers.findViewById(R.id.listView_attentionme);
        assertTrue(AppHost.await(() -> rowWith(fans, R.id.checkoutme_of_sex) != null, 15000));
        View fan = rowWith(fans, R.id.checkoutme_of_sex);
        assertEquals("A boy is interested in you", ((TextView) fan.findViewById(R.id.checkoutme_of_sex)).getText().toString());
        assertEquals(View.GONE, fan.findViewById(R.id.tv_userName).getVisibility());
        fan.findViewById(R.id.around_top_layout).performClick();
        assertEquals("Only VIP members can see who they are.",
                ((TextView) Ui.dialog().findViewById(R.id.alert_content_view)).getText().toString());
        Ui.dialog().dismiss();

        // unfollow and follow again from Bob's profile
        show(group, R.id.attention_friend_but);
        Ui.row(followed, "Bob").findViewById(R.id.around_top_layout).performClick();
        UserProfileActivity profile = Ui.next(host);
        assertEquals(bob, profile.getIntent().getIntExtra("uid", 0));
        assertTrue(AppHost.await(() -> "Bob's profile".equals(title(profile)), 10000));
        profile.findViewById(R.id.button_cancel_attention).performClick();
        assertTrue(AppHost.await(() -> profile.findViewById(R.id.button_add_attention).getVisibility() == View.VISIBLE, 10000));
        assertFalse(FriendsBusiness.follows(host.im, ann, bob));
        profile.findViewById(R.id.button_add_attention).performClick();
        assertTrue(AppHost.await(() -> profile.findViewById(R.id.button_cancel_attention).getVisibility() == View.VISIBLE, 10000));
        assertTrue(FriendsBusiness.follows(host.im, ann, bob));
    }

    private static String title(UserProfileActivity profile) {
        return ((TextView) profile.findViewById(R.id.view_title)).getText().toString();
    }

    private static View rowWith(ListView list, int id) {
        Ui.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
