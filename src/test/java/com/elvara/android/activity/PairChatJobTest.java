package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.common.location.GeoPoint;
import com.elvara.im.ImConfig;
import com.elvara.im.protocol.req.MessageRequestCommand;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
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
        host.http.addFacePack(3, 10, photo(48, 48), facePack(3, 2));
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
        DeviceMediaStore.install();
        me = host.im.addUser(null, "secret");
        int b = host.im.addUser(null, "secret2");
        ChatBusiness.nick(host.im, me, "Ann");
        ChatBusiness.nick(host.im, b, "Bob");
        ChatBusiness.befriend(host.im, me, b);
        ChatBusiness.kMoney(host.im, me, 20);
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
        return messagesWith(bob.uid);
    }

    private List<ChatMsg> messagesWith(int uid) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        Cursor c = app.getContentResolver().query(DBHelper.mkChatMsgUri(String.valueOf(uid)), null, null, null,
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

    @Test
    public void textTypedBeforeAFaceMovesItsPlace() {
        PairChatActivity chat = openChat();
        View page = ((FlipPageWidget) chat.findViewById(R.id.kk_gallery)).getCurrentView();
        EditText input = page.findViewById(R.id.input);
        // A face and an emoji; Ann then types in front of them and deletes the face again.
        page.findViewById(R.id.add_face).performClick();
        clickItem(chat.findViewById(R.id.face_tab1_grid), 0);
        chat.findViewById(R.id.face_tab2).performClick();
        clickItem(chat.findViewById(R.id.face_tab2_grid), 0);
        input.getText().insert(0, "Hi");
        input.getText().delete(2, 3);
        page.findViewById(R.id.send_text).performClick();

        MessageResponseCommand got = bob.nextMessage(10000);
        assertNotNull(got);
        assertEquals("Hi\ue401", got.msgContent);
    }

    @Test
    public void aRowThatHidATopTextShowsTheMessageItIsReusedFor() {
        bob.send(me, "12_4712", "Our theme: summer");
        bob.send(me, "0_4713", "Hello");
        assertTrue(AppHost.await(() -> messages().size() == 2, 10000));
        PairChatActivity chat = openChat();
        String themeCode = messages().get(0).code, textCode = messages().get(1).code;
        assertTrue(AppHost.await(() -> row(chat, themeCode) != null && row(chat, textCode) != null, 5000));
        View hidden = row(chat, themeCode);
        assertEquals(0, hidden.getLayoutParams().height);
        // scrolled out of sight, the top text's row is recycled for Bob's text
        ListView list = chat.findViewById(R.id.lv_chat);
        View reused = list.getAdapter().getView(list.getPositionForView(row(chat, textCode)), hidden, list);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, reused.getLayoutParams().height);
    }

    /** Draws the screen once, as the display does every frame (the input bar's flip runs on it). */
    private static boolean drawn(PairChatActivity chat) {
        View root = chat.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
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
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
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
        assertTrue(clip.timeLong, Double.parseDouble(clip.timeLong) > 1.0); // only clips over a second are sent
        byte[] recorded = Files.readAllBytes(new File(MediaFileManager.getLocalMediaPathfile(clip.fileId)).toPath());
        assertEquals(clip.size, recorded.length);
        assertTrue(Arrays.equals(recorded, download(clip.fileId)));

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
        assertNotNull(((ImageView) shown.findViewById(R.id.preview_image)).getDrawable());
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
        assertNotNull(image(Base64.decode(picture.thumb, Base64.NO_WRAP)));
        String myCode = got.msgType + "_" + got.msgId;
        assertTrue(AppHost.await(() -> row(chat, myCode) != null, 5000));
        assertNotNull(((ImageView) row(chat, myCode).findViewById(R.id.msg_content_image)).getDrawable());

        // Bob's picture arrives, is fetched and shown; a tap opens it.
        byte[] his = photo(640, 480);
        String fid = host.http.addFile(his);
        String thumb = Base64.encodeToString(photo(64, 48), Base64.NO_WRAP);
        bob.send(me, "1_6000", MediaMessage.newImageMessage(fid, his.length, thumb).toJSON().toString());
        String code = "1_6000-" + bob.uid;
        assertTrue(AppHost.await(() -> {
            ChatMsg m = DBHelper.getChatMsg(app.getContentResolver(), code);
            return m != null && m.mediaStatus == ChatMsg.MEDIA_LOADED && row(chat, code) != null;
        }, 10000));
        ImageView shownPicture = row(chat, code).findViewById(R.id.msg_content_image);
        assertNotNull(shownPicture.getDrawable());
        shownPicture.performClick();
        Intent large = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowPhotoInformationActivity.class.getName(), large.getComponent().getClassName());
        assertTrue(Arrays.equals(his, Files.readAllBytes(new File(large.getStringExtra("imageFilePath")).toPath())));
    }

    @Test
    public void locationFromTheDeviceSentWithItsMapAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PairChatActivity chat = openChat();
        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        bar.getCurrentView().findViewById(R.id.add_att).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_position_view).performClick();

        // Located, the map fetched, then sent: Bob gets the place and its map as a picture.
        MessageResponseCommand got = bob.nextMessage(15000);
        assertNotNull(got);
        MediaMessage.MediaObject place = new MediaMessage(got.msgContent).items.get(0);
        assertEquals(MediaMessage.MediaType.loc, place.type);
        GeoPoint point = LocationHelper.transferString2GeoPoint(place.geo);
        assertEquals(39.9, point.getLatitudeE6() / 1e6, 1e-4);
        assertEquals(116.4, point.getLongitudeE6() / 1e6, 1e-4);
        BufferedImage map = image(Base64.decode(place.thumb, Base64.NO_WRAP));
        assertEquals(192, map.getWidth());
        assertEquals(96, map.getHeight());

        // Ann's row shows the map; a tap opens the place in a map application.
        String myCode = got.msgType + "_" + got.msgId;
        assertTrue(AppHost.await(() -> row(chat, myCode) != null && ((ImageView) row(chat, myCode)
                .findViewById(R.id.iv_mapImage)).getDrawable() != null, 5000));
        row(chat, myCode).findViewById(R.id.iv_mapImage).performClick();
        Intent map2 = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map2.getAction());
        assertTrue(map2.getData().toString(), map2.getData().toString().startsWith("geo:39.9"));
    }

    /** An animated face: a small GIF. */
    private static byte[] gif(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    /** A face pack as the server offers it: a zip of &lt;id&gt;/&lt;id&gt;_NN.gif. */
    private static byte[] facePack(int id, int faces) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 1; i <= faces; i++) {
                zip.putNextEntry(new ZipEntry(id + "/" + id + "_0" + i + ".gif"));
                zip.write(gif(0x101010 * i));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void clickMenuItem(int position) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.define_dialog_listview);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void animatedFacePackDownloadedBuyingUnpaidBuiltInFaceSent() throws Exception {
        PairChatActivity chat = openChat();
        // The face packs on offer came with the login (45): the built-in one, then the server's.
        assertTrue(AppHost.await(() -> phiz(3) != null, 10000));
        assertEquals(DynamicPhiz.PHIZ_STATUS_NOT_DOWNLOAD, phiz(3).getStatus());

        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        bar.getCurrentView().findViewById(R.id.add_face).performClick();
        chat.findViewById(R.id.face_tab3).performClick();
        GridView packs = chat.findViewById(R.id.face_tab3_grid);
        int third = position(packs, 3);
        clickItem(packs, third);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();

        // Downloaded from the HTTP stand-in and unpacked: the pack is ready.
        assertTrue(AppHost.await(() -> phiz(3).getStatus() == DynamicPhiz.PHIZ_STATUS_DOWNLOADED, 15000));
        assertTrue(new File(app.getFilesDir(), "dynamic_phiz/3/3_02.gif").length() > 0);
        Intent detail = new Intent(app, DynamicPhizDetailActivity.class).putExtra("phizPName", "3")
                .putExtra("phizType", DynamicPhiz.PHIZ_TYPE_DOWNLOAD).putExtra("uid", bob.uid);
        GridView listed = Robolectric.buildActivity(DynamicPhizDetailActivity.class, detail).setup().get()
                .findViewById(R.id.dynamic_phiz_gridview);
        assertEquals(2, listed.getAdapter().getCount()); // the pack's own screen lists its faces too

        // Its faces cost 10 K coins: Ann pays with hers, the billing stand-in answers unpaid.
        clickItem(packs, third);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dynamic_phiz_container).getVisibility());
        GridView faces = chat.findViewById(R.id.dynamic_phiz_gridview);
        assertEquals(2, faces.getAdapter().getCount());
        clickItem(faces, 0);
        clickMenuItem(1); // pay with K coins
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // no answer in time
        AppHost.await(() -> false, 500);
        assertEquals(chat.getString(R.string.request_timeout), Ui.toast());
        assertTrue(!phiz(3).isBuy());

        // The built-in pack is free: its face goes to Bob.
        chat.findViewById(R.id.dp_back_but).performClick();
        clickItem(packs, position(packs, 1));
        clickItem(chat.findViewById(R.id.dynamic_phiz_gridview), 0);
        MessageResponseCommand got = bob.nextMessage(10000);
        assertNotNull(got);
        assertEquals(ChatMsg.KIND_DYNAMIC_PHIZ, got.msgType);
        assertEquals("[1_01]", got.msgContent);
    }


    private DynamicPhiz phiz(int pack) {
        for (DynamicPhiz p : DynamicPhiz.getPhizList(app.getContentResolver())) {
            if (p.getPhizPName() == pack) {
                return p;
            }
        }
        return null;
    }

    private static int position(GridView packs, int pack) {
        for (int i = 0; i < packs.getAdapter().getCount(); i++) {
            if (((DynamicPhiz) packs.getAdapter().getItem(i)).getPhizPName() == pack) {
                return i;
            }
        }
        throw new AssertionError("no face pack " + pack);
    }

    @Test
    public void messageMenu() throws Exception {
        // A voice clip whose upload failed earlier waits with the resend badge; Bob said hello.
        String clipId = Global.generateFileId();
        byte[] amr = ShadowRecordingMediaRecorder.amr(1200);
        Files.write(new File(MediaFileManager.getLocalMediaPathfile(clipId)).toPath(), amr);
        String failed = ChatMsg.prepareSendMessage(ChatMsg.KIND_MULTIMEDIA,
                MediaMessage.newVoiceMessage(clipId, amr.length, "1.2").toJSON().toString(), bob.uid,
                app.getContentResolver(), 0).id;
        DBHelper.updateMediaStatus(app.getContentResolver(), failed, ChatMsg.MEDIA_UNLOAD);
        bob.send(me, "0_4712", "hello");
        String hello = "0_4712-" + bob.uid;
        assertTrue(AppHost.await(() -> DBHelper.getChatMsg(app.getContentResolver(), hello) != null, 10000));
        PairChatActivity chat = openChat();

        // Resend: the badge offers it, the clip is uploaded and reaches Bob.
        assertTrue(AppHost.await(() -> row(chat, failed) != null, 5000));
        row(chat, failed).findViewById(R.id.chat_send_tag_tx).performClick();
        clickMenuItem(1); // resend
        MessageResponseCommand got = bob.nextMessage(15000);
        assertNotNull(got);
        MediaMessage.MediaObject clip = new MediaMessage(got.msgContent).getFileMediaObject();
        assertTrue(Arrays.equals(amr, download(clip.fileId)));

        // Forward Bob's text to a friend, then delete it.
        assertTrue(AppHost.await(() -> row(chat, hello) != null, 5000));
        row(chat, hello).findViewById(R.id.msg_content).performLongClick();
        clickMenuItem(2); // delete, copy, forward to a friend, share
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(FriendListActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, forward.getAction());
        assertEquals("hello", forward.getStringExtra(Intent.EXTRA_TEXT));
        row(chat, hello).findViewById(R.id.msg_content).performLongClick();
        clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertEquals(null, DBHelper.getChatMsg(app.getContentResolver(), hello));

        // Blacklist Bob from the chat's action bar.
        chat.findViewById(R.id.chat_set_black_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(() -> chat.findViewById(R.id.chat_un_black_layout).getVisibility() == View.VISIBLE, 5000));
        assertTrue(ChatBusiness.blacklisted(host.im, me, bob.uid));
        assertEquals(ChatFriend.SETBLACKSTATUS, ChatFriend.getChatFriendByUid(app.getContentResolver(), bob.uid).isBlack);

        // Report him, with the first reason.
        chat.findViewById(R.id.chat_inform_layout).performClick();
        clickMenuItem(0);
        assertTrue(AppHost.await(() -> chat.getString(R.string.inform_alert_info).equals(Ui.toast()), 5000));
        String report = ChatBusiness.reports(host.im).get(ChatBusiness.reports(host.im).size() - 1);
        assertTrue(report, report.startsWith(me + " 2 ") && report.contains(String.valueOf(bob.uid))
                && report.contains(chat.getString(R.string.inform_user_reason_one)));

        // A home-screen shortcut for Bob.
        shadowOf(chat).clickMenuItem(5);
        Intent shortcut = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())
                    && "Bob".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
                shortcut = i;
            }
        }
        assertNotNull(shortcut);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChatListActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(bob.uid, target.getIntExtra("uid", 0));
    }

    @Test
    public void galleryPictureSharedToWeibo() throws Exception {
        // The microblog friend greets every new install; its chat takes pictures from the gallery.
        int weibo = 1000000002;
        assertTrue(AppHost.await(() -> ChatFriend.getChatFriendByUid(app.getContentResolver(), weibo) != null, 10000));
        File picture = new File(app.getExternalFilesDir(null), "beach.jpg");
        Files.write(picture.toPath(), photo(1280, 960));
        Uri inGallery = DeviceMediaStore.addPicture(picture);
        Intent intent = new Intent(app, PairChatActivity.class)
                .putExtra("load_pair_chat_category", "category_from_activity").putExtra("uid", weibo);
        PairChatActivity chat = Robolectric.buildActivity(PairChatActivity.class, intent).setup().get();
        FlipPageWidget bar = chat.findViewById(R.id.kk_gallery);
        bar.getCurrentView().findViewById(R.id.add_face).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(inGallery));
        sendFromPreview(chat);

        // Scaled in the background, then the share screen: the picture and a text of at most 140.
        assertTrue(AppHost.await(() -> shadowOf(chat).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult share = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        ShareActivity sharing = Robolectric.buildActivity(ShareActivity.class, share.intent).setup().get();
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.ivImage).getVisibility());
        ((EditText) sharing.findViewById(R.id.etEdit)).setText("At the beach");
        assertEquals("128", ((TextView) sharing.findViewById(R.id.tv_text_limit)).getText().toString());
        sharing.findViewById(R.id.btnSend).performClick();
        shadowOf(chat).receiveResult(share.intent, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());

        // Uploaded and shared: the stand-in acknowledges it, the row says sent.
        assertTrue(AppHost.await(() -> sharedPicture(weibo) != null && sharedPicture(weibo).sendStatus == ChatMsg.SEND_STATUS_SENT, 15000));
        ChatMsg shared = sharedPicture(weibo);
        MediaMessage content = new MediaMessage(shared.content);
        assertEquals("At the beach", content.items.get(1).fullText);
        BufferedImage uploaded = image(download(content.getFileMediaObject().fileId));
        assertEquals(320, uploaded.getWidth()); // 1280 sampled by 4 for the 320 px screen
    }

    private ChatMsg sharedPicture(int weibo) {
        for (ChatMsg m : messagesWith(weibo)) {
            if (Global.getMessageKindFromId(m.code) == ChatMsg.KIND_MEDIA_IMG_WEIBO) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void textToOfflineFriendResentAfter404() {
        PairChatActivity chat = openChat();
        bob.close();
        assertTrue(AppHost.await(() -> !ChatBusiness.online(host.im, bob.uid), 5000));
        // A text whose sequence fits the 16-bit iq of the 404 answer, sent as the send button does.
        ChatMsg.saveChatMsgBeforeSend(ChatMsg.KIND_TEXT, "0_500", "are you there", bob.uid, app.getContentResolver(), 0, 0);
        MessageRequestCommand text = new MessageRequestCommand(bob.uid, false);
        text.id = "0_500";
        text.msgContent = "are you there";
        chat.sendMessage2Service(150, 3, text);
        AppHost.await(() -> false, 1000); // refused with 404 meanwhile, and sent again

        bob = new ChatPeer(bob.uid, "secret2");
        MessageResponseCommand got = bob.nextMessage(10000);
        assertNotNull(got);
        assertEquals("are you there", got.msgContent);
        assertEquals(500, got.msgId);
    }
}
