package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.Common;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Who viewed me (CheckoutMeQuery2Request, business 8/13): the visitors the server recorded, the
 * latest first, except those who hide from everyone while I am no VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutMeJobTest {

    private AppHost host;

    @Before
    public void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() {
        host.stop();
        Global.setCommonUid(0);
    }

    @Test
    public void listsWhoViewedMeLatestFirst() {
        long now = System.currentTimeMillis() / 1000;
        int carl = visitor("Carl", 1);
        int bea = visitor("Bea", 2);
        int dora = visitor("Dora", 2);
        int me = LoggedIn.start(host, "Ann", 2);
        SquareBusiness.visit(host.im, carl, me, now - 600);
        SquareBusiness.visit(host.im, bea, me, now - 300);
        SquareBusiness.visit(host.im, dora, me, now - 200);
        SquareBusiness.visit(host.im, carl, me, now - 60);
        hidesFromEveryone(dora, "Dora");

        CheckoutMeActivity screen = LoggedIn.open(CheckoutMeActivity.class);
        ListView list = screen.findViewById(R.id.listView_checkoutme);
        assertTrue(AppHost.await(() -> names(list).size() == 2, 10000));
        assertEquals(List.of("Carl", "Bea"), names(list));
    }

    private int visitor(String nick, int sex) {
        int uid = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, uid, nick, sex, 30, "f7" + uid, LoggedIn.LNG + 0.01, LoggedIn.LAT);
        return uid;
    }

    /** The visitor's profile, as the device keeps it, hides from everyone (showflag bit 1). */
    static void hidesFromEveryone(int uid, String nick) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Profile p = new Profile(nick, "", uid);
        p.showflag = 1;
        ContentValues cv = new ContentValues();
        p.toContentValues(cv);
        cv.put(Profile.UID, uid);
        cr.insert(Profile.Uri_Profile, cv);
        assertTrue(Common.isNotNeedShowCheckoutMessage(cr, uid, false));
    }

    static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_userName)).getText().toString());
        }
        return names;
    }
}
