package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.camera.CropImage;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Updates: posting one with text, a face and a photo from the album (MakeActionActivity, a
 * message to the space), a user's updates (UpdatesGroupActivity, business 8/1), and the checks
 * the editors make before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesJobTest {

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
    public void postsAnUpdateWithTextAFaceAndAPhoto() throws Exception {
        int me = LoggedIn.start(host, "Ann", 2);
        MakeActionActivity make = LoggedIn.open(MakeActionActivity.class);
        EditText text = make.findViewById(R.id.desc_et);
        text.setText("Sunny day in the park ");
        text.setSelection(text.length());
        make.findViewById(R.id.show_face).performClick();
        GridView faces = make.findViewById(R.id.face_tab1_grid);
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);

        make.findViewById(R.id.get_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(make).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(make).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        ShadowActivity.IntentForResult crop = shadowOf(make).getNextStartedActivityForResult();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(make).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        View thumbnail = make.findViewById(R.id.small_picture);
        assertTrue(AppHost.await(() -> thumbnail.getVisibility() == View.VISIBLE, 5000));

        Ui.titleButton(make, R.id.add_rightView).performClick();
        assertTrue(make.isFinishing());
        assertTrue(AppHost.await(() -> SquareBusiness.posts(host.im, me).size() == 1, 10000));
        String[] post = SquareBusiness.posts(host.im, me).get(0);
        String face = new EmotionParser(RuntimeEnvironment.getApplication()).getFaceIndex(0);
        assertEquals("21", post[0]);
        assertTrue(post[1], post[1].contains("\"c\":\"Sunny day in the park " + face + "\""));
        assertTrue(post[1], post[1].matches(".*\"id\":\"f\\d+\".*\"m\":\"img\".*")); // the photo's id on the HTTP stand-in

        Intent mine = new Intent(RuntimeEnvironment.getApplication(), UpdatesGroupActivity.class)
                .putExtra("userId", me).putExtra("nikeName", "Ann");
        UpdatesGroupActivity group = LoggedIn.open(mine);
        ListView list = group.findViewById(R.id.lv_updates);
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 2, 10000)); // the update and the footer
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aFaceDeletedBeforeAnotherIsLeftOutOfTheUpdate() {
        int me = LoggedIn.start(host, "Ann", 2);
        MakeActionActivity make = LoggedIn.open(MakeActionActivity.class);
        EditText text = make.findViewById(R.id.desc_et);
        text.setText("Hi ");
        text.setSelection(text.length());
        make.findViewById(R.id.show_face).performClick();
        GridView faces = make.findViewById(R.id.face_tab1_grid);
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        faces.performItemClick(faces.getAdapter().getView(1, null, faces), 1, 1);
        make.findViewById(R.id.show_face).performClick(); // back to the keyboard
        text.getText().delete(3, 4); // backspace over the first face

        Ui.titleButton(make, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> SquareBusiness.posts(host.im, me).size() == 1, 10000));
        String post = SquareBusiness.posts(host.im, me).get(0)[1];
        String second = new EmotionParser(RuntimeEnvironment.getApplication()).getFaceIndex(1);
        assertTrue(post, post.contains("\"c\":\"Hi " + second + "\""));
    }

    @Test
    public void emptyUpdateAndEmptyCommentAreNotSent() {
        int me = LoggedIn.start(host, "Ann", 2);
        MakeActionActivity make = LoggedIn.open(MakeActionActivity.class);
        ((EditText) make.findViewById(R.id.desc_et)).setText("   ");
        Ui.titleButton(make, R.id.add_rightView).performClick();
        assertEquals(make.getString(R.string.no_any_content), Ui.toast());
        assertTrue(!make.isFinishing());

        int msgId = SquareBusiness.post(host.im, me, 20, "[{\"c\":\"Morning\",\"m\":\"txt\"}]");
        com.elvara.android.data.Comment comment = new com.elvara.android.data.Comment();
        comment.level = 1;
        comment.sourceMsgId = msgId;
        comment.sourceUid = me;
        comment.sourceMsgType = 20;
        MakeCommentActivity write = LoggedIn.open(new Intent(RuntimeEnvironment.getApplication(), MakeCommentActivity.class)
                .putExtra("commentData", comment));
        Ui.titleButton(write, R.id.add_rightView).performClick();
        assertEquals(write.getString(R.string.input_no_allow_null), Ui.toast());
        AppHost.await(() -> false, 500);
        assertEquals(List.of(), SquareBusiness.comments(host.im, me, msgId));
        assertTrue(!write.isFinishing());
    }

    /** A photo in the device's album. */
    static File photo() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/park.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3C8CDC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
