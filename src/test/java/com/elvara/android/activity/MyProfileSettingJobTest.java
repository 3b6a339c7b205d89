package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other version's profile settings (MyProfileSettingActivity) save a field the user edits,
 * here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileSettingJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    /** The nickname the profile stand-in of the HTTP server gives for uid. */
    private static String serverNickName(int uid) {
        try (InputStream in = new URL("http://" + host.im.httpAddress + "/froyo/vfriend?m=getProfile&friendUid=" + uid)
                .openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("nickName");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void editedNameIsSavedHereAndOnTheServer() {
        int me = host.im.addUser("profile@example.com", "secret");
        Global.setCommonUid(me);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = me;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        Profile mine = new Profile("Ann", "", me);
        mine.sex = 2;
        mine.toContentValues(values);
        values.put(Profile.UID, me);
        values.put(ChatFriend.FRIEND_TYPE, ChatFriend.TYPE_MYSELF);
        resolver.insert(Profile.Uri_Profile, values);
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));

        final MyProfileSettingActivity activity = Robolectric.buildActivity(MyProfileSettingActivity.class).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.show_my_name_textview);
        assertEquals("Ann", name.getText().toString());
        assertTrue(AppHost.await(() -> activity.mRemoteService != null, 5000));

        // a name the profile rules refuse (all digits) is not kept
        activity.findViewById(R.id.name_conatiner).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(refused).getView()).setText("12345");
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> false, 300);
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", Profile.getProfileByUid(resolver, me).nickName);

        activity.findViewById(R.id.name_conatiner).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Ann", edit.getText().toString());
        edit.setText("Annie");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.await(() -> "Annie".equals(name.getText().toString()), 2000));
        assertEquals("Annie", Profile.getProfileByUid(resolver, me).nickName);
        assertTrue(AppHost.await(() -> "Annie".equals(serverNickName(me)), 10000));
    }
}
