package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elvara.android.activity.Screens.fill;
import static com.elvara.android.activity.Ui.titleButton;
import static com.elvara.android.activity.Ui.toast;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.model.ContactEntry;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.RegisterBusiness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering an account from LauncherActivity to the main tabs on the stand-ins, and the checks
 * the registration steps make on what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    private static AppHost host;
    private Application app;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void device() {
        ImConfig.LOGIN_UID = 0; // as the app starts with no account (earlier tests' logins leave it set)
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void registersFromLauncherToMainTabs() throws Exception {
        host.im.addUser("taken@example.com", "secret1");
        int near = host.im.addUser("bea@example.com", "secret1");
        RegisterBusiness.setProfile(host.im, near, "Bea", 2, 25, 4, host.http.addFile(png(0xFF0000)));
        RegisterBusiness.place(host.im, near, 116.40, 39.90);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.901);
        here.setLongitude(116.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        host.bindTalkService();
        host.launch();
        Activity main = host.next(5000);
        assertEquals(RegisterMainActivity.class, main.getClass());
        // The nearby user, 111 m away, takes the grid's first cell.
        GridView grid = main.findViewById(R.id.register_gridview_base);
        assertTrue(AppHost.await(() -> "111m".equals(
                ((TextView) grid.getChildAt(0).findViewById(R.id.register_textview)).getText().toString()), 10000));

        main.findViewById(R.id.btn_register).performClick();
        Activity email = host.next(5000);
        assertEquals(RegisterEmailActivity.class, email.getClass());
        fill(email, R.id.email, "taken@example.com");
        fill(email, R.id.password, "secret1");
        fill(email, R.id.password_again, "secret1");
        titleButton(email, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> app.getString(R.string.gyxybzc).equals(toast()), 10000));
        fill(email, R.id.email, "ann@example.com");
        titleButton(email, R.id.add_rightView).performClick();

        Activity name = host.next(10000);
        assertEquals(RegisterUsernameActivity.class, name.getClass());
        fill(name, R.id.et_userName, "Ann");
        name.findViewById(R.id.set_female_but).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        titleButton(name, R.id.add_rightView).performClick();

        Activity age = host.next(5000);
        assertEquals(RegisterAgeAndStarActivity.class, age.getClass());
        titleButton(age, R.id.add_rightView).performClick();

        Activity avatar = host.next(5000);
        assertEquals(RegisterAvatarActivity.class, avatar.getClass());
        // the nearby user's distance reads on the grid's dark tiled picture
        TextView distance = avatar.findViewById(R.id.avatar_a0_tv);
        assertEquals("111m", distance.getText().toString());
        BitmapDrawable tiles = (BitmapDrawable) avatar.findViewById(R.id.setting_avatar_around_bk_layout).getBackground();
        assertTrue(Ui.readable(distance, tiles.getBitmap().getPixel(0, 0)));
        avatar.findViewById(R.id.register_choice_picture).performClick();
        Intent pick = host.nextIntent(5000);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "picked.png");
        Files.write(photo.toPath(), png(0x00FF00));
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropping = host.nextIntent(5000);
        Activity crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
        shadowOf(avatar).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(AppHost.await(() -> !Profile.getMyProfile(app.getContentResolver()).avatarFileId.isEmpty()
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        titleButton(avatar, R.id.add_rightView).performClick();

        Activity about = host.next(5000);
        assertEquals(AboutKKTalkDetailActivity.class, about.getClass());
        Gallery pages = about.findViewById(R.id.new_features_gallery);
        assertEquals(View.INVISIBLE, pages.getSelectedView().findViewById(R.id.start_use_kk).getVisibility());
        pages.setSelection(pages.getCount() - 1);
        AppHost.await(() -> false, 100);
        pages.getSelectedView().findViewById(R.id.start_use_kk).performClick();
        assertEquals(MainTabActivity.class.getName(), host.nextIntent(5000).getComponent().getClassName());

        // What the server keeps of the new account, and the registration steps it was told.
        JSONObject kept = new JSONObject(RegisterBusiness.profile(host.im, Global.getCommonUid()));
        assertEquals("ann@example.com", kept.getString("email"));
        assertEquals("Ann", kept.getString("nickName"));
        assertEquals(2, kept.getInt("sex"));
        assertTrue(kept.getInt("constellation") > 0);
        assertEquals(Profile.getMyProfile(app.getContentResolver()).avatarFileId, kept.getString("photoIds"));
        String reports = RegisterBusiness.reports(host.im).toString();
        for (int step : new int[] {10, 15, 32, 33, 34}) {
            assertTrue(reports, reports.contains("\"step\":" + step + ","));
        }
    }

    @Test
    public void registersCheckedPhoneNumber() throws Exception {
        host.bindTalkService();
        Intent checking = new Intent(app, CheckAndRegisterActivity.class)
                .putExtra(ContactEntry.EXTRA_PHONE_NUMBER, "13800138000").putExtra("register_stage", 4);
        Activity check = Robolectric.buildActivity(CheckAndRegisterActivity.class, checking).setup().get();
        View register = check.findViewById(R.id.btn_register_ok);
        assertTrue(AppHost.await(register::isEnabled, 5000)); // the number is checked
        register.performClick();

        assertEquals(CreateUserNameActivity.class.getName(), host.nextIntent(10000).getComponent().getClassName());
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        JSONObject kept = new JSONObject(RegisterBusiness.profile(host.im, Global.getCommonUid()));
        assertEquals("13800138000", kept.getString("phone"));
    }

    @Test
    public void registrationStepsRefuseBadInput() {
        host.bindTalkService();
        Activity email = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        fill(email, R.id.email, "ann@example.com");
        fill(email, R.id.password, "secret1");
        fill(email, R.id.password_again, "secret2");
        assertRefused(email, R.string.cfmmbyz);
        fill(email, R.id.password, "short");
        fill(email, R.id.password_again, "short");
        assertRefused(email, R.string.mmcdbxwldesw);
        fill(email, R.id.password, "secret1");
        fill(email, R.id.password_again, "secret1");
        fill(email, R.id.email, "ann.example.com");
        assertRefused(email, R.string.yxtxcw);

        Global.setCommonUid(10500);
        ContentValues cv = new ContentValues();
        new Profile("", "", 10500).toContentValues(cv);
        cv.put(Profile.UID, 10500);
        app.getContentResolver().insert(Profile.Uri_Profile, cv);
        Activity name = Robolectric.buildActivity(RegisterUsernameActivity.class).setup().get();
        assertRefused(name, R.string.input_no_allow_null);
        fill(name, R.id.et_userName, "Ann");
        assertRefused(name, R.string.no_select_sex_alert);
        name.findViewById(R.id.set_male_but).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but).performClick();
        fill(name, R.id.et_userName, "2024");
        assertRefused(name, R.string.vid_matches_number_error);
        fill(name, R.id.et_userName, "Ann_");
        assertRefused(name, R.string.vid_matches_endLetter_error);

        Activity avatar = Robolectric.buildActivity(RegisterAvatarActivity.class).setup().get();
        assertRefused(avatar, R.string.set_avatar_first);
    }

    @Test
    public void passwordIsKeptAsItIsRegistered() {
        host.bindTalkService();
        Activity email = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        fill(email, R.id.email, "cid@example.com");
        fill(email, R.id.password, "secret1 ");
        fill(email, R.id.password_again, "secret1 ");
        titleButton(email, R.id.add_rightView).performClick();
        assertTrue(AppHost.await(() -> shadowOf(email).peekNextStartedActivity() != null, 10000));
        assertEquals("secret1", Global.getCommonUserPassword());
    }

    /** Clicks the screen's Next (or Done) and checks that it stays, showing the message. */
    private void assertRefused(Activity screen, int message) {
        ShadowToast.reset();
        titleButton(screen, R.id.add_rightView).performClick();
        assertEquals(app.getString(message), toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
