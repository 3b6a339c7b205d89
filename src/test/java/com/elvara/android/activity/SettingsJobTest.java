package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Settings, opened from a tab's menu: the notification switches, the visibility bits of showflag
 * (sent with SetProfile), do not disturb and sound, the chat background, and the terms and help
 * pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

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

    private static int serverShowFlag(int uid) throws Exception {
        return new JSONObject(SignedIn.get(http() + "/froyo/vfriend?m=getProfile&friendUid=" + uid)).getInt("show_flag");
    }

    private static boolean hasServerShowFlag(int uid, int flag) {
        try {
            return serverShowFlag(uid) == flag;
        } catch (Exception e) {
            return false;
        }
    }

    private static int showFlag(Activity screen) {
        return Profile.getMyProfile(screen.getContentResolver()).showflag;
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static File picture(Activity screen, String name) throws IOException {
        File file = new File(screen.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Returns the crop screen's answer to the background screen, as Android does. */
    private static void crop(SetGlobalBackgroundActivity background) {
        ShadowActivity.IntentForResult crop = shadowOf(background).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(background).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void switchesVisibilityBackgroundAndPages() throws Exception {
        int uid = SignedIn.start(host, "Ann", 2);
        MyProfileActivity profile = SignedIn.open(MyProfileActivity.class).get();
        shadowOf(profile).clickMenuItem(0); // Settings
        ShadowActivity.IntentForResult opened = shadowOf(profile).getNextStartedActivityForResult();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup();
        SettingsActivity settings = controller.get();

        // the five notification switches
        settings.findViewById(R.id.setting_to_msgWarning_activity).performClick();
        SettingMsgPromptActivity prompt = next(settings, SettingMsgPromptActivity.class);
        boolean[] before = {Global.isStatusRingtoneEnabled(), Global.isStatusVibraEnabled(), Global.isChatRingtoneEnabled(),
                Global.isChatVibraEnabled(), Global.isHideNoticesContentEnabled()};
        for (int row : new int[] {R.id.setting_status_ringtone, R.id.setting_status_vibra, R.id.setting_chat_ringtone,
                R.id.setting_chat_vibra, R.id.setting_hide_notices_content}) {
            prompt.findViewById(row).performClick();
        }
        assertEquals(!before[0], Global.isStatusRingtoneEnabled());
        assertEquals(!before[1], Global.isStatusVibraEnabled());
        assertEquals(!before[2], Global.isChatRingtoneEnabled());
        assertEquals(!before[3], Global.isChatVibraEnabled());
        assertEquals(!before[4], Global.isHideNoticesContentEnabled());
        assertEquals(prompt.getString(before[0] ? R.string.setting_status_ringtone_off : R.string.setting_status_ringtone_on),
                ((TextView) prompt.findViewById(R.id.summary1)).getText().toString());

        // visibility: hidden from everyone, then from friends too; the server gets each
        settings.findViewById(R.id.setting_to_msghide_mode_activity).performClick();
        SettingModeActivity mode = next(settings, SettingModeActivity.class);
        mode.findViewById(R.id.setting_fully_hide_mode_layout).performClick();
        mode.findViewById(R.id.setting_hide_only_fine_friend_layout).performClick();
        assertEquals(3, showFlag(mode));
        assertTrue(AppHost.await(() -> hasServerShowFlag(uid, 3), 5000));

        // do not disturb (bit 4) and sound off, back on the settings screen
        controller.pause().resume();
        settings.findViewById(R.id.setting_prevent_bohter_layout).performClick();
        assertEquals(7, showFlag(settings));
        assertTrue(AppHost.await(() -> hasServerShowFlag(uid, 7), 5000));
        boolean soundOff = KKPreferenceManager.isSoundOff();
        settings.findViewById(R.id.setting_sound_off_layout).performClick();
        assertEquals(!soundOff, KKPreferenceManager.isSoundOff());

        // chat background: a built-in image
        settings.findViewById(R.id.all_wall_paper).performClick();
        SetGlobalBackgroundActivity background = next(settings, SetGlobalBackgroundActivity.class);
        background.findViewById(R.id.KK_recommend_layout).performClick();
        background.findViewById(R.id.recommend_bk_3).performClick();
        background.findViewById(R.id.set_background_ok).performClick();
        assertTrue(background.isFinishing());
        assertEquals("recommend_bk_3", Global.getWallPaperFilePath());
        controller.pause().resume();
        ImageView preview = (ImageView) settings.findViewById(R.id.wall_paper_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(R.drawable.recommend_bk_3, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // an album photo through the crop screen
        settings.findViewById(R.id.all_wall_paper).performClick();
        background = next(settings, SetGlobalBackgroundActivity.class);
        background.findViewById(R.id.set_bk_from_photoalbum).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(background).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(background).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(background, "album.png"))));
        crop(background);
        assertTrue(background.isFinishing());
        File fromAlbum = new File(Global.getWallPaperFilePath());
        assertTrue(fromAlbum.length() > 0);

        // a camera shot through the crop screen; the album file is replaced
        settings.findViewById(R.id.all_wall_paper).performClick();
        background = next(settings, SetGlobalBackgroundActivity.class);
        background.findViewById(R.id.set_bk_by_takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(background).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(picture(background, "shot.png").renameTo(new File(shot.getPath())));
        shadowOf(background).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(background);
        File fromCamera = new File(Global.getWallPaperFilePath());
        assertTrue(fromCamera.length() > 0);
        assertFalse(fromAlbum.exists());
        controller.pause().resume();
        assertNotNull(((ImageView) settings.findViewById(R.id.wall_paper_preview)).getDrawable());

        // the default background
        settings.findViewById(R.id.all_wall_paper).performClick();
        background = next(settings, SetGlobalBackgroundActivity.class);
        background.findViewById(R.id.set_bk_default).performClick();
        assertEquals("", Global.getWallPaperFilePath());
        controller.pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.wall_paper_preview).getVisibility());

        // the terms and help pages of the HTTP stand-in
        settings.findViewById(R.id.user_protocol_layout).performClick();
        WebPageActivity terms = next(settings, WebPageActivity.class);
        String termsUrl = shadowOf((WebView) terms.findViewById(R.id.webapp)).getLastLoadedUrl();
        assertTrue(termsUrl, termsUrl.startsWith(http() + "/apps/kk_agreement.html?"));
        assertTrue(SignedIn.get(termsUrl).contains("User agreement"));
        settings.findViewById(R.id.user_help_explain).performClick();
        WebPageActivity help = next(settings, WebPageActivity.class);
        String helpUrl = shadowOf((WebView) help.findViewById(R.id.webapp)).getLastLoadedUrl();
        assertTrue(helpUrl, helpUrl.startsWith(http() + "/apps/kk_help.html?"));
        assertTrue(SignedIn.get(helpUrl).contains("Help"));
    }

    /**
     * The low byte of showflag holds the switches (1 hidden from everyone, 2 from friends, 4 do
     * not disturb); each switch changes only its own bit and keeps the others, the upper bits too.
     */
    @Test
    public void showFlagSwitchesKeepTheOtherBits() throws Exception {
        int uid = SignedIn.start(host, "Ann", 2);
        ContentValues flags = new ContentValues();
        flags.put("show_flag", 0x10C);
        Profile.updateProfile(host.service.getContentResolver(), flags, uid);
        ActivityController<SettingsActivity> controller = SignedIn.open(SettingsActivity.class);
        SettingsActivity settings = controller.get();
        assertTrue(((CheckBox) settings.findViewById(R.id.prevent_bother_checkbox)).isChecked());

        settings.findViewById(R.id.setting_to_msghide_mode_activity).performClick();
        SettingModeActivity mode = next(settings, SettingModeActivity.class);
        assertFalse(((CheckBox) mode.findViewById(R.id.checkbox1)).isChecked());
        assertFalse(((CheckBox) mode.findViewById(R.id.checkbox2)).isChecked());
        mode.findViewById(R.id.setting_fully_hide_mode_layout).performClick();
        assertEquals(0x10D, showFlag(mode));
        mode.findViewById(R.id.setting_fully_hide_mode_layout).performClick();
        assertEquals(0x10C, showFlag(mode));

        controller.pause().resume();
        settings.findViewById(R.id.setting_prevent_bohter_layout).performClick();
        assertEquals(0x108, showFlag(settings));
        assertTrue(AppHost.await(() -> hasServerShowFlag(uid, 0x108), 5000));
    }
}
