package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.elvara.android.R;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The friends tab: the server's friends in the order the user picks (nearest, last seen, last
 * added), a friend's chat or profile, removing a friend, and a text shared from another app
 * forwarded to a friend's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    /** The device is at 39.90 N, 116.40 E. */
    static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void friendsSortedOpenedRemovedAndShareForwarded() {
        long now = System.currentTimeMillis() / 1000;
        int ann = Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        int cid = FriendsBusiness.user(host.im, "Cid", 1, 27, 8);
        int dee = FriendsBusiness.user(host.im, "Dee", 2, 22, 11);
        // Bob: 5 km away, seen 10 minutes ago, a friend for 3 days; Cid: 1 km, 2 hours, 1 day;
        // Dee: 3 km, 1 day, 12 hours.
        FriendsBusiness.seen(host.im, bob, 39.945, 116.40, now - 600);
        FriendsBusiness.seen(host.im, cid, 39.909, 116.40, now - 7200);
        FriendsBusiness.seen(host.im, dee, 39.927, 116.40, now - 86400);
        FriendsBusiness.friend(host.im, ann, bob, now - 3 * 86400);
        FriendsBusiness.friend(host.im, ann, cid, now - 86400);
        FriendsBusiness.friend(host.im, ann, dee, now - 43200);
        deviceAt(39.90, 116.40);

        MainTabActivity main = Ann.mainTabs(host);
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();
        FriendListActivity friends = (FriendListActivity) group.getCurrentActivity();
        ListView list = (ListView) friends.findViewById(R.id.find_friend);
        assertTrue(AppHost.await(() -> Ui.names(list).contains("Bob"), 15000));
        assertEquals(Arrays.asList("Cid", "Dee", "Bob"), first(list, 3));

        sortBy(group, 1);
        assertEquals(Arrays.asList("Bob", "Cid", "Dee"), first(list, 3));
        sortBy(group, 2);
        assertEquals(Arrays.asList("Dee", "Cid", "Bob"), first(list, 3));
        sortBy(group, 0);
        assertEquals(Arrays.asList("Cid", "Dee", "Bob"), first(list, 3));

        // a tap opens the profile
        Ui.row(list, "Bob").findViewById(R.id.around_top_layout).performClick();
        Intent profile = host.nextIntent(2000);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getIntExtra("uid", 0));

        // the menu of a long press: chat, profile, remove
        Ui.row(list, "Cid").findViewById(R.id.around_top_layout).performLongClick();
        Ui.choose(0);
        Intent chat = host.nextIntent(2000);
        assertEquals(PairChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(cid, chat.getIntExtra("uid", 0));

        Ui.row(list, "Dee").findViewById(R.id.around_top_layout).performLongClick();
        Ui.choose(2);
        Ui.yes();
        assertTrue(AppHost.await(() -> !Ui.names(list).contains("Dee"), 10000));
        assertEquals(Arrays.asList("Cid", "Bob"), first(list, 2));
        assertFalse(FriendsBusiness.isFriend(host.im, ann, dee));

        // a text another app shares goes to the friend picked, in a chat
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at 8");
        FriendListActivity picker = Robolectric.buildActivity(FriendListActivity.class, send).setup().get();
        ListView pickList = (ListView) picker.findViewById(R.id.find_friend);
        Ui.row(pickList, "Bob").findViewById(R.id.around_top_layout).performClick();
        Intent forward = host.nextIntent(2000);
        assertEquals(PairChatActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(bob, forward.getIntExtra("uid", 0));
        assertEquals("See you at 8", forward.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(forward.getBooleanExtra("forward", false));
        assertTrue(picker.isFinishing());
    }

    private static java.util.List<String> first(ListView list, int n) {
        return Ui.names(list).subList(0, n);
    }

    private static void sortBy(FriendActivityGroup group, int item) {
        android.view.ViewGroup left = (android.view.ViewGroup) group.findViewById(R.id.add_leftView);
        left.getChildAt(0).performClick();
        Ui.choose(item);
    }
}
