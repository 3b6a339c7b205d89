package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.Global;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.UpdateInfo;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Nearby people (tab 0) from the LBS search on the stand-in: nearest first, 20 a page, the sex and
 * last-seen filters; a pass-through place picked on the wheels moves the search and the nearby
 * updates there.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobTest {

    private AppHost host;

    @Before
    public void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() {
        host.stop();
        PassThroughInfo.setPassThroughing(false);
        PassThroughInfo.setmCurrentPassInfo(null);
        Global.setCommonUid(0);
    }

    @Test
    public void findsPeopleNearbyPagedAndFiltered() {
        // 22 people east of here, every second one a woman; a woman nearer still, last seen two hours ago
        for (int i = 0; i < 22; i++) {
            int uid = host.im.addUser(null, "pw");
            SquareBusiness.person(host.im, uid, "P" + i, i % 2 == 0 ? 1 : 2, 20 + i, "f90" + i,
                    LoggedIn.LNG + 0.001 * (i + 1), LoggedIn.LAT);
        }
        int old = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, old, "Old", 2, 30, "f800", LoggedIn.LNG + 0.0005, LoggedIn.LAT);
        SquareBusiness.seen(host.im, old, System.currentTimeMillis() / 1000 - 7200);
        LoggedIn.start(host, "Ann", 2);

        AroundFriendActivity screen = LoggedIn.open(AroundFriendActivity.class);
        ListView list = screen.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> names(list).size() == 20, 10000));
        assertEquals("Old", names(list).get(0));
        assertEquals("P0", names(list).get(1));
        View footer = screen.findViewById(R.id.btn_footMsg);
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.performClick();
        assertTrue(AppHost.await(() -> names(list).size() == 23, 10000));
        assertEquals("P21", names(list).get(22));

        Ui.titleButton(screen, R.id.add_rightView).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioGroup) filter.findViewById(R.id.sex_filter_group)).check(R.id.look_female_user_radio);
        ((RadioGroup) filter.findViewById(R.id.appear_time_group)).check(R.id.look_hour_user_radio);
        filter.findViewById(R.id.comfirm_filter_but).performClick();
        assertTrue(AppHost.await(() -> names(list).size() == 11, 10000));
        assertEquals("P1", names(list).get(0));
        assertEquals(View.GONE, ((View) footer.getParent()).getVisibility());
    }

    @Test
    public void passThroughSearchesAroundThePlace() {
        int gina = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, gina, "Gina", 2, 26, "f700", 113.331, 23.137); // Tianhe, Guangzhou
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f701", LoggedIn.LNG + 0.0001, LoggedIn.LAT);
        LoggedIn.start(host, "Ann", 2);

        PassThroughActivity pass = LoggedIn.open(PassThroughActivity.class);
        pass.findViewById(R.id.btn_passthrough).performClick(); // the wheels start on the third city
        Intent tabs = shadowOf(pass).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(0, MainTabActivity._mCurrentTab);

        AroundFriendActivity screen = LoggedIn.open(AroundFriendActivity.class);
        ListView list = screen.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> !names(list).isEmpty() && names(list).get(0).equals("Gina"), 10000));
        assertEquals("Near Guangzhou", ((TextView) screen.findViewById(R.id.view_title)).getText().toString());
        assertEquals("Tianhe City", ((TextView) screen.findViewById(R.id.city_details_dist)).getText().toString());

        Ui.titleButton(screen, R.id.add_leftView).performClick(); // back home
        assertTrue(AppHost.await(() -> !names(list).isEmpty() && names(list).get(0).equals("Bea"), 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.city_details_dist).getVisibility());
    }

    @Test
    public void nearbyUpdatesFollowThePassThroughPlace() {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f701", LoggedIn.LNG + 0.002, LoggedIn.LAT);
        SquareBusiness.post(host.im, bea, 20, "[{\"c\":\"Coffee in Sanlitun?\",\"m\":\"txt\"}]");
        int gina = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, gina, "Gina", 2, 26, "f700", 113.331, 23.137);
        SquareBusiness.post(host.im, gina, 20, "[{\"c\":\"Hot in Tianhe\",\"m\":\"txt\"}]");
        LoggedIn.start(host, "Ann", 2);
        AroundFriendActivity tab = LoggedIn.open(AroundFriendActivity.class); // the first tab finds where I am
        ListView people = tab.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> names(people).contains("Bea"), 10000));

        AroundLatentDynamicActivity screen = LoggedIn.open(AroundLatentDynamicActivity.class);
        ListView list = screen.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> posters(list).equals(List.of("Bea")), 10000));

        screen.findViewById(R.id.add_centerView).performClick(); // the city and place wheels
        assertEquals(View.VISIBLE, screen.findViewById(R.id.city_container).getVisibility());
        screen.findViewById(R.id.go_through).performClick();
        assertTrue(AppHost.await(() -> posters(list).equals(List.of("Gina")), 10000));
        assertEquals("Updates near Guangzhou", ((TextView) screen.findViewById(R.id.view_title)).getText().toString());
        assertTrue(PassThroughInfo.isPassThroughing());
    }

    @Test
    public void aPlaceWithoutUpdatesShowsNoneOfTheFormerOnes() {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f701", LoggedIn.LNG + 0.002, LoggedIn.LAT);
        SquareBusiness.post(host.im, bea, 20, "[{\"c\":\"Coffee in Sanlitun?\",\"m\":\"txt\"}]");
        LoggedIn.start(host, "Ann", 2);
        AroundFriendActivity tab = LoggedIn.open(AroundFriendActivity.class); // the first tab finds where I am
        ListView people = tab.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> names(people).contains("Bea"), 10000));

        AroundLatentDynamicActivity screen = LoggedIn.open(AroundLatentDynamicActivity.class);
        ListView list = screen.findViewById(R.id.listView_aroundFriend);
        assertTrue(AppHost.await(() -> posters(list).equals(List.of("Bea")), 10000));

        screen.findViewById(R.id.add_centerView).performClick();
        screen.findViewById(R.id.go_through).performClick(); // nobody posted near that place
        assertTrue(AppHost.await(() -> posters(list).isEmpty(), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_empty).getVisibility());
    }

    private static List<String> posters(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((UpdateInfo) adapter.getItem(i)).nickName);
        }
        return names;
    }

    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ChatFriend) adapter.getItem(i)).getPossibleName());
        }
        return names;
    }
}
