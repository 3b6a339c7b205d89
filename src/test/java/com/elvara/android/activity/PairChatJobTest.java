package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.data.Profile;
import com.elvara.android.storage.DBHelper;
import com.elvara.im.ImConfig;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.ChatBusiness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The chat jobs between two users of the IM stand-in: the app's user Ann and her friend Bob, a
 * second client. Ann opens the chat from her friend list as FriendListActivity does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingMediaRecorder.class)
public class PairChatJobTest {

    private static AppHost host;
    private Application app;
    private int me;
    private ChatPeer bob;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
        DeviceMediaStore.install();
        me = host.im.addUser(null, "secret");
        int b = host.im.addUser(null, "secret2");
        ChatBusiness.nick(host.im, me, "Ann");
        ChatBusiness.nick(host.im, b, "Bob");
        ChatBusiness.befriend(host.im, me, b);
        Global.setCommonUid(me);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = me; // as Global.init reads it when the app starts with this account
        Profile p = new Profile("Ann", "", me);
        ContentValues cv = new ContentValues();
        p.toContentValues(cv);
        cv.put(Profile.UID, me);
        app.getContentResolver().insert(Profile.Uri_Profile, cv);
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        // Bob comes with the friend list the service fetches after login.
        assertTrue(AppHost.await(() -> ChatFriend.getChatFriendByUid(app.getContentResolver(), b) != null, 15000));
        bob = new ChatPeer(b, "secret2");
    }

    @After
    public void signOut() {
        bob.close();
    }

    /** The chat with Bob as FriendListActivity opens it. */
    private PairChatActivity openChat() {
        Intent intent = new Intent(app, PairChatActivity.class)
                .putExtra("load_pair_chat_category", "category_from_activity").putExtra("uid", bob.uid);
        PairChatActivity chat = Robolectric.buildActivity(PairChatActivity.class, intent).setup().get();
        return chat;
    }

    private List<ChatMsg> messages() {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        Cursor c = app.getContentResolver().query(DBHelper.mkChatMsgUri(String.valueOf(bob.uid)), null, null, null,
                ChatMsg.TIME + " ASC");
        while (c.moveToNext()) {
            list.add(ChatMsg.parserCursor(c));
        }
        c.close();
        return list;
    }

    /** The list row that shows the message with this code, or null. */
    private static View row(PairChatActivity chat, String code) {
        ListView list = chat.findViewById(R.id.lv_chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (code.equals(row.findViewById(R.id.msg_direction).getTag())) {
                return row;
            }
        }
        return null;
    }

    private static void clickItem(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void textAndFacesBetweenFriends() {
        bob.send(me, "0_4711", "Hello [微笑]");
        assertTrue(AppHost.await(() -> messages().size() == 1, 10000));
        PairChatActivity chat = openChat();

        // Bob's message is stored, shown with its time stamp and its face drawn.
        String bobsCode = messages().get(0).code;
        assertTrue(AppHost.await(() -> row(chat, bobsCode) != null, 5000));
        View bobsRow = row(chat, bobsCode);
        assertEquals(View.VISIBLE, bobsRow.findViewById(R.id.time_container).getVisibility());
        TextView bobsText = bobsRow.findViewById(R.id.msg_content);
        assertEquals("Hello \uFFFC", bobsText.getText().toString());
        assertEquals(1, ((Spanned) bobsText.getText()).getSpans(0, 7, ImageSpan.class).length);

        // Ann types; Bob is told she is composing.
        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        View page = bar.getCurrentView();
        EditText input = page.findViewById(R.id.input);
        input.setText("Hi ");
        input.setSelection(3);
        assertTrue(AppHost.await(() -> "composing".equals(bob.lastChatState()), 5000));

        // A face, an emoji and a text face from the face panel's tabs.
        page.findViewById(R.id.add_face).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.face_host).getVisibility());
        clickItem(chat.findViewById(R.id.face_tab1_grid), 0);
        chat.findViewById(R.id.face_tab2).performClick();
        clickItem(chat.findViewById(R.id.face_tab2_grid), 0);
        chat.findViewById(R.id.face_tab4).performClick();
        clickItem(chat.findViewById(R.id.face_tab4_grid), 0);
        page.findViewById(R.id.send_text).performClick();

        MessageResponseCommand got = bob.nextMessage(10000);
        assertNotNull(got);
        assertEquals("Hi [开心]\ue401^_^ ", got.msgContent);
        String myCode = got.msgType + "_" + got.msgId;
        ChatMsg mine = DBHelper.getChatMsg(app.getContentResolver(), myCode);
        assertEquals(ChatMsg.TYPE_SEND, mine.type);

        // The server's acknowledgement, then Bob's receipt, move the badge on Ann's row.
        assertTrue(AppHost.await(() -> row(chat, myCode) != null && chat.getString(R.string.chat_content_sended_tag)
                .equals(((TextView) row(chat, myCode).findViewById(R.id.chat_send_tag_tx)).getText().toString()), 5000));
        bob.sendReceipt(got);
        assertTrue(AppHost.await(() -> chat.getString(R.string.chat_content_recieved_tag)
                .equals(((TextView) row(chat, myCode).findViewById(R.id.chat_send_tag_tx)).getText().toString()), 5000));

        // Bob types; Ann sees it.
        bob.chatState(me, "composing");
        TextView state = chat.findViewById(R.id.view_tip);
        assertTrue(AppHost.await(() -> chat.getString(R.string.chat_state_typing).equals(state.getText().toString())
                && state.getVisibility() == View.VISIBLE, 5000));
    }

    /** Draws the screen once, as the display does every frame (the input bar's flip runs on it). */
    private static boolean drawn(PairChatActivity chat) {
        View root = chat.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static byte[] download(String fileId) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + host.http.getPort() + "/files/df?fid=" + fileId).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void voiceRecordedSentAndPlayed() throws Exception {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        PairChatActivity chat = openChat();

        // To the voice page, then hold to talk for a second and a half.
        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        bar.getCurrentView().findViewById(R.id.switch_recorder_but).performClick();
        assertTrue(AppHost.await(() -> drawn(chat) && bar.getCurrentView().findViewById(R.id.record_button) != null, 3000));
        View hold = bar.getCurrentView().findViewById(R.id.record_button);
        touch(hold, MotionEvent.ACTION_DOWN);
        assertTrue(AppHost.await(() -> chat.findViewById(R.id.record_view_layout).getVisibility() == View.VISIBLE, 3000));
        AppHost.await(() -> false, 1500);
        touch(hold, MotionEvent.ACTION_UP);

        // Uploaded to the file server, then sent: Bob gets the clip's file and length.
        MessageResponseCommand got = bob.nextMessage(15000);
        assertNotNull(got);
        MediaMessage.MediaObject clip = new MediaMessage(got.msgContent).getFileMediaObject();
        assertEquals(MediaMessage.MediaType.voice, clip.type);
        double seconds = Double.parseDouble(clip.timeLong); // from the recorder's start, after the 300 ms hold
        assertTrue(clip.timeLong, seconds > 1.0 && seconds <= 1.5);
        byte[] recorded = Files.readAllBytes(new File(MediaFileManager.getLocalMediaPathfile(clip.fileId)).toPath());
        assertEquals(clip.size, recorded.length);
        assertTrue(java.util.Arrays.equals(recorded, download(clip.fileId)));

        // Bob's clip arrives, is fetched from the file server and plays through the speaker.
        byte[] amr = ShadowRecordingMediaRecorder.amr(2000);
        String fid = host.http.addFile(amr);
        bob.send(me, "1_5000", MediaMessage.newVoiceMessage(fid, amr.length, "2.0").toJSON().toString());
        String code = "1_5000-" + bob.uid;
        assertTrue(AppHost.await(() -> {
            ChatMsg m = DBHelper.getChatMsg(app.getContentResolver(), code);
            return m != null && m.mediaStatus == ChatMsg.MEDIA_LOADED && row(chat, code) != null;
        }, 10000));
        String path = MediaFileManager.getLocalMediaPathfile(fid);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        TextView length = row(chat, code).findViewById(R.id.msg_content_voice_tag);
        assertEquals("2.0", length.getText().toString());
        length.performClick();
        assertTrue(AppHost.await(() -> playing(players, path) != null, 5000));
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(playing(players, path)).getTheAudioStreamType());

        // Held to the ear (the proximity sensor reads near), it plays again through the earpiece.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] { 0f, 0f, 0f }).build());
        assertTrue(AppHost.await(() -> playing(players, path) != null
                && shadowOf(playing(players, path)).getTheAudioStreamType() == AudioManager.STREAM_VOICE_CALL, 5000));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.play_voice_in_ear_blackiv).getVisibility());
    }

    private static MediaPlayer playing(List<MediaPlayer> players, String path) {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
                    && DataSource.toDataSource(path).equals(shadowOf(p).getDataSource())) {
                return p;
            }
        }
        return null;
    }

    /** A photo as the camera or the gallery holds it: a JPEG of the given size. */
    private static byte[] photo(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    private static BufferedImage image(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Follows the preview the chat opens and presses send there; gives the preview's result to the chat. */
    private static void sendFromPreview(PairChatActivity chat) {
        ShadowActivity.IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ImagePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(205, preview.requestCode);
        ImagePreviewActivity shown = Robolectric.buildActivity(ImagePreviewActivity.class, preview.intent).setup().get();
        assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.preview_image)).getDrawable());
        shown.findViewById(R.id.preview_send).performClick();
        assertTrue(shown.isFinishing());
        shadowOf(chat).receiveResult(preview.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    @Test
    public void pictureFromCameraScaledSentAndShown() throws Exception {
        PairChatActivity chat = openChat();
        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        bar.getCurrentView().findViewById(R.id.add_att).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_take_photo_view).performClick();

        // The camera writes its photo where the chat asked, then the preview, then send.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), photo(1600, 1200));
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        sendFromPreview(chat);

        // Scaled for the screen, uploaded, then sent: Bob gets the picture and its thumbnail.
        MessageResponseCommand got = bob.nextMessage(15000);
        assertNotNull(got);
        MediaMessage.MediaObject picture = new MediaMessage(got.msgContent).getFileMediaObject();
        assertEquals(MediaMessage.MediaType.img, picture.type);
        BufferedImage sent = image(download(picture.fileId));
        assertEquals(400, sent.getWidth()); // 1600 halved until one more halving falls under the 320 px screen
        assertEquals(300, sent.getHeight());
        assertNotNull(image(android.util.Base64.decode(picture.thumb, android.util.Base64.NO_WRAP)));
        String myCode = got.msgType + "_" + got.msgId;
        assertTrue(AppHost.await(() -> row(chat, myCode) != null, 5000));
        assertNotNull(((android.widget.ImageView) row(chat, myCode).findViewById(R.id.msg_content_image)).getDrawable());

        // Bob's picture arrives, is fetched and shown; a tap opens it.
        byte[] his = photo(640, 480);
        String fid = host.http.addFile(his);
        String thumb = android.util.Base64.encodeToString(photo(64, 48), android.util.Base64.NO_WRAP);
        bob.send(me, "1_6000", MediaMessage.newImageMessage(fid, his.length, thumb).toJSON().toString());
        String code = "1_6000-" + bob.uid;
        assertTrue(AppHost.await(() -> {
            ChatMsg m = DBHelper.getChatMsg(app.getContentResolver(), code);
            return m != null && m.mediaStatus == ChatMsg.MEDIA_LOADED && row(chat, code) != null;
        }, 10000));
        android.widget.ImageView shownPicture = row(chat, code).findViewById(R.id.msg_content_image);
        assertNotNull(shownPicture.getDrawable());
        shownPicture.performClick();
        Intent large = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowPhotoInformationActivity.class.getName(), large.getComponent().getClassName());
        assertTrue(java.util.Arrays.equals(his, Files.readAllBytes(new File(large.getStringExtra("imageFilePath")).toPath())));
    }
}
