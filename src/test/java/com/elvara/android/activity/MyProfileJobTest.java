package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * My profile (tab 4): editing the fields and the birthday, posting a photo from the album through
 * the crop screen to the HTTP stand-in, and showing the received gifts and the latest updates.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static String http() {
        return "http://" + System.getProperty("elvara.servers").split(",")[1];
    }

    private static void edit(Activity screen, int row, String text) {
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.define_edit_view)).setText(text);
        dialog.findViewById(R.id.alert_comfirm_but).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void editsFieldsPostsPhotoAndShowsGiftsAndUpdates() throws Exception {
        int uid = SignedIn.start(host, "Ann", 2);
        ActivityController<MyProfileActivity> controller = SignedIn.open(MyProfileActivity.class);
        MyProfileActivity screen = controller.get();
        // the server's copy of the profile has come back once the screen is connected
        assertTrue(AppHost.await(() -> Profile.getMyProfile(screen.getContentResolver()).modifyTime > 0, 5000));

        edit(screen, R.id.name_conatiner, "Annie");
        edit(screen, R.id.job_conatiner, "Pilot");
        edit(screen, R.id.go_edit_signature, "Hello there");
        assertEquals("Pilot", text(screen, R.id.show_my_job_textview));
        assertEquals("Hello there", text(screen, R.id.show_avatar_middle_sinature));

        // born on 25 January, 25 years ago (the year wheel starts there)
        screen.findViewById(R.id.age_conatiner).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.date_of_month)).setCurrentItem(0);
        ((WheelView) wheels.findViewById(R.id.date_of_day)).setCurrentItem(24);
        wheels.findViewById(R.id.alert_comfirm_but).performClick();
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.MONTH) == 0 && now.get(Calendar.DAY_OF_MONTH) < 25 ? 24 : 25;
        assertEquals(String.valueOf(age), text(screen, R.id.show_age_textview));
        assertEquals("Aquarius", text(screen, R.id.show_startsign_textview));

        // a gift pushed to me while the screen was away, and three updates posted meanwhile
        Gift.getGiftFromJsonStr("{\"gift_id\":101,\"file_id\":\"g101\"}").updateOrAddReceiveGift(screen.getContentResolver());
        for (String update : new String[] {"one", "two", "three"}) {
            ChatMsg.prepareSendMessage(20, MediaMessage.newTextMessage(update).toJSON().toString(), 1000000003,
                    screen.getContentResolver(), 3);
        }
        MyProfileActivity.isMakeAction = true;
        controller.pause(); // the edits go to the server
        controller.resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gift_container_1).getVisibility());
        assertEquals("1", text(screen, R.id.gift_name1));
        assertEquals(3, ((LinearLayout) screen.findViewById(R.id.user_latest_context)).getChildCount());
        screen.findViewById(R.id.button_see_more_latest).performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdatesGroupActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(uid, more.getIntExtra("userId", 0));

        assertTrue(AppHost.await(() -> serverProfile(uid).optString("job").equals("Pilot"), 5000));
        JSONObject onServer = serverProfile(uid);
        assertEquals("Annie", onServer.getString("nickName"));
        assertEquals("Hello there", onServer.getString("profileDesc"));
        assertEquals(11, onServer.getInt("constellation"));

        // a photo from the album, cropped, goes to my space
        screen.findViewById(R.id.click_add_photo).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.define_dialog_listview);
        shadowOf(choices).populateItems();
        shadowOf(choices).performItemClick(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(screen.getCacheDir(), "album.png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView posted = (ImageView) screen.findViewById(R.id.small_avatar0);
        assertTrue(AppHost.await(() -> posted.getDrawable() != null, 10000));
        String fileId = (String) posted.getTag();
        assertTrue(fileId.length() < 10); // the server's id, not the local one
        assertTrue(SignedIn.get(http() + "/pdf?fid=" + fileId).length() > 0);
        posted.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdatesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertNotNull(detail.getSerializableExtra("imgInfo"));
    }

    @Test
    public void bindsEmailWeiboAndRenren() throws Exception {
        host.im.addUser("bob@example.com", "pw");
        int uid = SignedIn.start(host, "Ann", 2);
        ActivityController<MyProfileActivity> controller = SignedIn.open(MyProfileActivity.class);
        MyProfileActivity screen = controller.get();
        assertTrue(AppHost.await(() -> Profile.getMyProfile(screen.getContentResolver()).modifyTime > 0, 5000));
        assertEquals(screen.getString(R.string.bind_account_not), text(screen, R.id.checking_result));

        // email: a malformed address is refused on the device, one in use is refused by the server
        screen.findViewById(R.id.bind_email_account_layout).performClick();
        ShadowActivity.IntentForResult bindMail = shadowOf(screen).getNextStartedActivityForResult();
        BindMailBoxActivity mail = Robolectric.buildActivity(BindMailBoxActivity.class, bindMail.intent).setup().get();
        ((EditText) mail.findViewById(R.id.input_my_mail_adress)).setText("ann@example");
        mail.findViewById(R.id.btn_bind_mailbox).performClick();
        assertEquals(View.GONE, mail.findViewById(R.id.check_email_progress).getVisibility()); // nothing sent
        assertTrue(mail.findViewById(R.id.btn_bind_mailbox).isEnabled());
        ((EditText) mail.findViewById(R.id.input_my_mail_adress)).setText("bob@example.com");
        mail.findViewById(R.id.btn_bind_mailbox).performClick();
        assertTrue(AppHost.await(() -> mail.findViewById(R.id.email_is_used_info).getVisibility() == View.VISIBLE, 10000));
        ((EditText) mail.findViewById(R.id.input_my_mail_adress)).setText("ann@example.com");
        mail.findViewById(R.id.btn_bind_mailbox).performClick();
        assertTrue(AppHost.await(mail::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(mail).getResultCode());
        assertEquals("ann@example.com", serverProfile(uid).getString("email"));

        // Weibo: the bind page of the HTTP stand-in, then unbinding
        screen.findViewById(R.id.bind_weibo_account_layout).performClick();
        bindThroughPage(screen, http() + "/froyo/weiboOAuth?m=weiboOAuth&uid=" + uid, "showHTML");
        assertEquals(5000000000L + uid, serverProfile(uid).getLong("weibo_uid"));
        assertTrue(AppHost.await(() -> Global.getWeiboEndTime() > System.currentTimeMillis(), 5000));
        controller.pause().resume();
        assertEquals(screen.getString(R.string.bind_account_yet), text(screen, R.id.bind_sina_status));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancle_but).performClick(); // no share
        screen.findViewById(R.id.bind_weibo_account_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(() -> text(screen, R.id.bind_sina_status).equals(screen.getString(R.string.bind_account_not)), 5000));
        assertEquals(0, serverProfile(uid).getLong("weibo_uid"));

        // Renren: the same with its own page and request
        screen.findViewById(R.id.bind_renren_account_layout).performClick();
        bindThroughPage(screen, http() + "/froyo/RenrenOAuth?method=oauth&uid=" + uid, "showHtmlForBindRenren");
        controller.pause().resume();
        assertEquals(screen.getString(R.string.bind_account_yet), text(screen, R.id.bind_renren_status));
        assertEquals(5000000000L + uid, serverProfile(uid).getLong("renren_uid"));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancle_but).performClick(); // no share
        screen.findViewById(R.id.bind_renren_account_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        assertTrue(AppHost.await(() -> text(screen, R.id.bind_renren_status).equals(screen.getString(R.string.bind_account_not)), 5000));
        assertEquals(0, serverProfile(uid).getLong("renren_uid"));
    }

    /**
     * Opens the bind page the profile row started and does what the browser and the user do: the
     * page is loaded from the stand-in, "Allow" is followed, and when the result page has loaded
     * the page script hands it to the app's JavaScript interface.
     */
    private static void bindThroughPage(Activity profile, String url, String callback) throws Exception {
        Intent started = shadowOf(profile).getNextStartedActivity();
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, started).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webapp);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String consent = SignedIn.get(url);
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(consent);
        assertTrue(allow.find());
        String result = SignedIn.get(http() + allow.group(1).replace("&amp;", "&"));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("HTMLOUT." + callback));
        String inner = result.substring(result.indexOf("<html>") + 6, result.lastIndexOf("</html>"));
        Object htmlOut = shadowOf(web).getJavascriptInterface("HTMLOUT");
        htmlOut.getClass().getMethod(callback, String.class).invoke(htmlOut, "<head>" + inner + "</head>");
        assertTrue(page.isFinishing());
    }

    private static JSONObject serverProfile(int uid) {
        try {
            return new JSONObject(SignedIn.get(http() + "/froyo/vfriend?m=getProfile&friendUid=" + uid));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
