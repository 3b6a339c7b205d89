package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sending a gift (SendGiftActivity): the gifts of the gift data, the price, the order number
 * (business 10/1) and the payment through the billing stand-in, which leaves it unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobTest {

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
    public void sendsARoseAndTheBillingLeavesItUnpaid() {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f5", LoggedIn.LNG, LoggedIn.LAT);
        LoggedIn.start(host, "Carl", 1, 0, 100);

        SendGiftActivity gifts = LoggedIn.open(toBea(bea));
        GridView grid = gifts.findViewById(R.id.gift_gridview);
        assertEquals(5, grid.getAdapter().getCount());
        TextView price = grid.getAdapter().getView(0, null, grid).findViewById(R.id.k_coin_value);
        assertEquals("10 coins", price.getText().toString());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // a rose, ten coins
        Dialog pay = ShadowDialog.getLatestDialog();
        ListView ways = pay.findViewById(R.id.define_dialog_listview);
        assertEquals(2, ways.getAdapter().getCount()); // coins, or K points
        ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
        assertTrue(AppHost.await(() -> gifts.getString(R.string.blance_not_enough).equals(Ui.toast()), 10000));
        assertEquals(100, Global.getMyKKMoney());
    }

    /** The gift screen for a user, as a profile opens it. */
    static Intent toBea(int bea) {
        Profile p = new Profile("Bea", "", bea);
        ChatFriend friend = new ChatFriend();
        friend.profile = p;
        friend.initByProfile();
        return new Intent(RuntimeEnvironment.getApplication(), SendGiftActivity.class).putExtra("ChatFriend", friend)
                .putExtra("uid", bea);
    }
}
