package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blacklist: a user blacklisted from the profile (SetBlackList 13) leaves the friend list,
 * BlacklistActivity shows the server's blacklist (1311) and takes a user off it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void blacklistFromProfileAndBack() {
        long now = System.currentTimeMillis() / 1000;
        int ann = Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        FriendsBusiness.friend(host.im, ann, bob, now - 86400);
        FriendsBusiness.friend(host.im, ann, cid, now - 86400);

        MainTabActivity main = Ann.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();
        ListView friends = (ListView) group.getCurrentActivity().findViewById(R.id.find_friend);
        assertTrue(AppHost.await(() -> Ui.names(friends).contains("Bob") && Ui.names(friends).contains("Cid"), 15000));

        Ui.row(friends, "Bob").findViewById(R.id.around_top_layout).performClick();
        UserProfileActivity profile = Ui.next(host);
        assertTrue(AppHost.await(() -> "Bob's profile".equals(((TextView) profile.findViewById(R.id.view_title)).getText().toString()), 10000));
        profile.findViewById(R.id.opt_friend_more_top_layout).performClick();
        Ui.pick(0);
        Ui.yes();
        assertTrue(AppHost.await(() -> "Added to your blacklist".equals(Ui.toast()), 10000));
        assertTrue(FriendsBusiness.blocks(host.im, ann, bob));
        Ui.back();
        assertFalse(Ui.names(friends).contains("Bob"));
        assertTrue(Ui.names(friends).contains("Cid"));

        // the blacklist, as Settings opens it
        BlacklistActivity blacklist = Ui.open(new Intent(main, BlacklistActivity.class));
        ListView blocked = (ListView) blacklist.findViewById(R.id.listView_black_friend);
        assertTrue(AppHost.await(() -> {
            Ui.settle();
            return blocked.getChildCount() > 0 && blocked.getChildAt(blocked.getChildCount() - 1).findViewById(R.id.user_name) != null;
        }, 10000));
        View bobRow = blocked.getChildAt(blocked.getChildCount() - 1);
        assertEquals("Bob", name(blocked, blocked.getChildCount() - 1));
        bobRow.findViewById(R.id.black_list_top_layout).performLongClick();
        Ui.choose(0);
        assertTrue(AppHost.await(() -> blacklist.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000));
        assertFalse(FriendsBusiness.blocks(host.im, ann, bob));
    }
}
