package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.Profile;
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
        int ann = Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        int dee = FriendsBusiness.user(host.im, "Dee", 2, 22, 11);
        int eve = FriendsBusiness.user(host.im, "Eve", 2, 25, 2);
        // Bob followed an hour ago and seen a minute ago, Dee followed 10 minutes ago and seen a
        // day ago; Eve, who has blacklisted Ann, may not be followed by her
        FriendsBusiness.seen(host.im, bob, 39.90, 116.40, now - 60);
        FriendsBusiness.seen(host.im, dee, 39.90, 116.40, now - 86400);
        FriendsBusiness.follow(host.im, ann, bob, now - 3600);
        FriendsBusiness.follow(host.im, ann, dee, now - 600);
        FriendsBusiness.follow(host.im, cid, ann, now - 600);
        FriendsBusiness.block(host.im, eve, ann);

        MainTabActivity main = Ann.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();

        show(group, R.id.attention_friend_but);
        AttentionFriendActivity following = (AttentionFriendActivity) group.getCurrentActivity();
        ListView followed = (ListView) following.findViewById(R.id.listView_attentionFriend);
        assertTrue(AppHost.await(() -> Ui.names(followed).size() == 2, 15000));
        sortBy(group, 2); // last followed first
        assertEquals(Arrays.asList("Dee", "Bob"), Ui.names(followed));
        sortBy(group, 1); // last seen first
        assertEquals(Arrays.asList("Bob", "Dee"), Ui.names(followed));

        // a follower's name is for VIPs: others see who it is not, and a tap offers VIP
        show(group, R.id.fans_friend_but);
        AttentionMeActivity followers = (AttentionMeActivity) group.getCurrentActivity();
        ListView fans = (ListView) followers.findViewById(R.id.listView_attentionme);
        assertTrue(AppHost.await(() -> rowWith(fans, R.id.checkoutme_of_sex) != null, 15000));
        assertFalse(((ViewGroup) group.findViewById(R.id.add_leftView)).getChildAt(0).isEnabled()); // no sorting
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
        Ui.back();

        // a user who has blacklisted Ann refuses her as a follower
        Profile found = new Profile("Eve", "", eve);
        UserProfileActivity eveProfile = Ui.open(new Intent(main, UserProfileActivity.class)
                .setAction("android.elvara.action.fetchprofile").putExtra("uid", eve).putExtra("profile", found));
        eveProfile.findViewById(R.id.button_add_attention).performClick();
        assertTrue(AppHost.await(() -> "This user does not accept you as a follower".equals(Ui.toast()), 10000));
        assertFalse(FriendsBusiness.follows(host.im, ann, eve));
    }

    private static void sortBy(FriendActivityGroup group, int item) {
        ((ViewGroup) group.findViewById(R.id.add_leftView)).getChildAt(0).performClick();
        Ui.choose(item);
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
