package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bulk greeting: who and how many on the wheels with the cost worked out from the level and
 * the count, the people it would reach (business 10/6), the greeting, and paying for it through
 * the billing stand-in, which leaves it unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkGreetingJobTest {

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
    public void greetsWomenNearbyAndTheBillingLeavesItUnpaid() {
        int[] women = new int[3];
        for (int i = 0; i < 3; i++) {
            women[i] = host.im.addUser(null, "pw");
            SquareBusiness.person(host.im, women[i], "W" + i, 2, 25, "f60" + i, LoggedIn.LNG + 0.001 * (3 - i), LoggedIn.LAT);
        }
        int man = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, man, "M", 1, 25, "f610", LoggedIn.LNG, LoggedIn.LAT);
        LoggedIn.start(host, "Carl", 1, 1000, 0);

        BulkWinkActivity2 choose = LoggedIn.open(BulkWinkActivity2.class);
        // a man greets women, of three stars or more (5 points each), ten of them
        assertTrue(AppHost.await(() -> cost(choose).contains("Greet 10 Women of 3 stars or more, for 50 K points"), 5000));
        Ui.titleButton(choose, R.id.add_rightView).performClick();
        PreViewUserAvatarActivity preview = LoggedIn.open(shadowOf(choose).getNextStartedActivity());

        // the people it reaches, nearest first, once the server named them
        ListView photos = preview.findViewById(R.id.all_photo_gridview);
        assertTrue(AppHost.await(() -> ((HeaderViewListAdapter) photos.getAdapter()).getWrappedAdapter().getCount() == 1, 10000));
        Ui.titleButton(preview, R.id.add_rightView).performClick();
        ShadowActivity.IntentForResult next = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(women[2] + "," + women[1] + "," + women[0], next.intent.getStringExtra("SEND_UIDS"));
        assertEquals(50, next.intent.getIntExtra("NEEDEDMONEY", 0));

        MakeSendGroupRegardsActivity write = LoggedIn.open(next.intent);
        ((EditText) write.findViewById(R.id.desc_et)).setText("Coffee at Sanlitun tonight?");
        Ui.titleButton(write, R.id.add_rightView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(() -> write.getString(R.string.blance_not_enough).equals(Ui.toast()), 10000));
        assertFalse(write.isFinishing());
        assertEquals(1000, Global.getMyKKKd());
    }

    @Test
    public void costFollowsTheLevelAndTheCount() {
        LoggedIn.start(host, "Ann", 2);
        BulkWinkActivity2 choose = LoggedIn.open(BulkWinkActivity2.class);
        // a woman greets men, of two stars or more (2 points each), ten of them
        assertTrue(AppHost.await(() -> cost(choose).contains("Greet 10 Men of 2 stars or more, for 20 K points"), 5000));

        ((WheelView) choose.findViewById(R.id.send_sex_wheel)).setCurrentItem(2); // anyone: the level keeps its price
        assertTrue(AppHost.await(() -> cost(choose).contains("Greet 10 people, for 20 K points"), 5000));

        drag((WheelView) choose.findViewById(R.id.send_num_wheel), 3); // scrolled up to 100
        assertTrue(AppHost.await(() -> cost(choose).contains("Greet 100 people, for 200 K points"), 5000));
    }

    /** Drags the wheel up by so many items, as a finger does, and lets it go. */
    private static void drag(WheelView wheel, int items) {
        View item = LayoutInflater.from(wheel.getContext()).inflate(R.layout.wheel_text_item_layout, null);
        ((TextView) item.findViewById(R.id.wheel_text)).setText("10");
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        item.measure(unspecified, unspecified);
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, y - 100, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y - 100 - items * item.getMeasuredHeight(), 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y - 100 - items * item.getMeasuredHeight(), 0));
    }

    private static String cost(BulkWinkActivity2 screen) {
        return ((TextView) screen.findViewById(R.id.consume)).getText().toString().replace('\u3000', ' ').replaceAll(" +", " ");
    }
}
