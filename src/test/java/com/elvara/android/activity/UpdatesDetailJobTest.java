package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * An update and its comments (UpdatesDetailActivity): the photo downloaded, a like (8/20), a
 * comment written in MakeCommentActivity (8/22) and listed (8/23) with its menu, and deleting a
 * comment and an update (8/3).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesDetailJobTest {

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
    public void likesAndCommentsOnAPhotoAndDeletesTheComment() throws Exception {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f0", LoggedIn.LNG, LoggedIn.LAT);
        String photo = host.http.addFile(png());
        int msgId = SquareBusiness.post(host.im, bea, 21, "[{\"c\":{\"id\":\"" + photo + "\",\"size\":100},\"m\":\"img\"}]");
        LoggedIn.start(host, "Ann", 2);

        ActivityController<UpdatesDetailActivity> controller = openFromTheUsersUpdates(bea, "Bea");
        UpdatesDetailActivity detail = controller.get();
        UpdatesDetailActivity.CommentAdapter comments = comments(detail);
        // the photo, downloaded in the background for the page, shows without a waiting progress
        File big = new File(UserPhotoManager.getSpaceBigPhotoPathfile(photo));
        assertTrue(AppHost.await(() -> big.length() > 0, 10000));
        View head = comments.getView(0, null, null);
        assertEquals(View.GONE, head.findViewById(R.id.updates_img_progress).getVisibility());
        assertTrue(((ImageView) head.findViewById(R.id.updates_content_img)).getDrawable() != null);

        detail.findViewById(R.id.give_praise_container).performClick();
        assertTrue(AppHost.await(() -> detail.findViewById(R.id.already_praised_container).getVisibility() == View.VISIBLE, 10000));
        assertEquals(Set.of(Global.getCommonUid()), SquareBusiness.praises(host.im, bea, msgId));

        detail.findViewById(R.id.comment_dynamic_container).performClick();
        ShadowActivity.IntentForResult commenting = shadowOf(detail).getNextStartedActivityForResult();
        controller.pause().stop();
        MakeCommentActivity write = LoggedIn.open(commenting.intent);
        ((EditText) write.findViewById(R.id.desc_et)).setText("Lovely light");
        Ui.titleButton(write, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(write::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        shadowOf(detail).receiveResult(commenting.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertTrue(AppHost.await(() -> comments.getCount() == 2, 10000));
        assertEquals(List.of(String.valueOf(Global.getCommonUid()), "Lovely light"), List.of(
                SquareBusiness.comments(host.im, bea, msgId).get(0)));

        // the comment's menu opens on a tap; I may delete my own comment
        View row = comments.getView(1, null, null);
        assertEquals("Lovely light", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        row.findViewById(R.id.tv_content).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.opt_comment_item_layout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_comment_tx).getVisibility());
        row.findViewById(R.id.delete_comment_tx).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(() -> comments.getCount() == 1, 10000));
        assertTrue(SquareBusiness.comments(host.im, bea, msgId).isEmpty());

        // my avatar in a comment leads to my own profile tab
        row.findViewById(R.id.iv_avatar).performClick();
        assertEquals(MainTabActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, MainTabActivity._mCurrentTab);
    }

    @Test
    public void deletesMyUpdate() {
        int me = LoggedIn.start(host, "Ann", 2);
        SquareBusiness.post(host.im, me, 20, "[{\"c\":\"Morning all\",\"m\":\"txt\"}]");
        UpdatesDetailActivity detail = openFromTheUsersUpdates(me, "Ann").get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete_dynamic_container).getVisibility());
        detail.findViewById(R.id.delete_dynamic_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(detail::isFinishing, 10000));
        assertTrue(SquareBusiness.posts(host.im, me).isEmpty());
    }

    /** A user's updates, and the first one opened as a tap on its row does. */
    private static ActivityController<UpdatesDetailActivity> openFromTheUsersUpdates(int uid, String nick) {
        UpdatesGroupActivity group = LoggedIn.open(new Intent(RuntimeEnvironment.getApplication(), UpdatesGroupActivity.class)
                .putExtra("userId", uid).putExtra("nikeName", nick));
        ListView list = group.findViewById(R.id.lv_updates);
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 2, 10000)); // the update and the footer
        list.getAdapter().getView(0, null, list).findViewById(R.id.latest_layout_item).performClick();
        Intent open = shadowOf(group).getNextStartedActivity();
        ActivityController<UpdatesDetailActivity> detail = Robolectric.buildActivity(UpdatesDetailActivity.class, open).setup();
        assertTrue(AppHost.await(() -> ((ViewPager) detail.get().findViewById(R.id.updates_container)).getChildCount() > 0, 5000));
        return detail;
    }

    private static UpdatesDetailActivity.CommentAdapter comments(UpdatesDetailActivity detail) {
        ListView page = (ListView) ((ViewPager) detail.findViewById(R.id.updates_container)).getChildAt(0);
        return (UpdatesDetailActivity.CommentAdapter) ((HeaderViewListAdapter) page.getAdapter()).getWrappedAdapter();
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFDC8C3C);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
