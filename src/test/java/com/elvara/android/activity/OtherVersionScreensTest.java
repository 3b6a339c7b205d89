package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.c2dm.C2DMReceiver;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Profile;
import com.elvara.android.model.ContactEntry;
import com.elvara.stubs.AppHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The other version's screens: each opens on its layout and does its first action; the data
 * settings, clearing chats and skins are followed further, on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    private static AppHost host;
    private static int me;
    private static String bobVid;

    /** A screen's first action and what shows it was done; null when it passes. */
    private interface FirstAction {
        String run(Activity screen);
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
        me = host.im.addUser("ann@example.com", "secret");
        host.im.addUser("bob@example.com", "secret");
        bobVid = "20000002"; // the stand-in's second account number, the VID it starts with
        host.http.addSkin(7, "Blue", new byte[] { 'P', 'K', 3, 4 });
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void logIn() {
        Global.setCommonUid(me);
        Global.setCommonUserPassword("secret");
        Profile mine = new Profile("Ann", "20000001", me);
        ContentValues cv = new ContentValues();
        mine.toContentValues(cv);
        cv.put(Profile.UID, me);
        resolver().insert(Profile.Uri_Profile, cv);
        host.bindTalkService();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String starts(Activity screen, int clickId, Class<?> next) {
        screen.findViewById(clickId).performClick();
        Intent started = host.nextIntent(3000);
        return started != null && next.getName().equals(started.getComponent().getClassName()) ? null
                : "started " + started;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenOpensOnItsLayoutAndDoesItsFirstAction() {
        Map<Class<? extends Activity>, Object[]> screens = new LinkedHashMap<>();
        screens.put(SplashActivity.class, new Object[] { new Intent(), R.id.go_link_layout, (FirstAction) s -> {
            s.findViewById(R.id.go_link_layout).performClick();
            Intent view = host.nextIntent(3000);
            return Config.MOBILE_SERVER.equals(view.getDataString()) ? null : "opened " + view;
        } });
        screens.put(SecureRegisterActivity.class, new Object[] { new Intent(), R.id.register_choose,
                (FirstAction) s -> starts(s, R.id.privacy, WebPageActivity.class) });
        screens.put(CheckAndRegisterActivity.class, new Object[] {
                new Intent().putExtra(ContactEntry.EXTRA_PHONE_NUMBER, "8613800000000"), R.id.check_tip,
                (FirstAction) s -> s.getString(R.string.check_mobile_waiting).equals(text(s, R.id.check_tip))
                        && !s.findViewById(R.id.btn_register_ok).isEnabled() ? null : "tip " + text(s, R.id.check_tip) });
        screens.put(CreateUserNameActivity.class, new Object[] { new Intent(), R.id.et_userName, (FirstAction) s -> {
            ((EditText) s.findViewById(R.id.et_userName)).setText("Annie");
            String result = starts(s, R.id.btn_addUserName, SettingAvatarWhenRegisterActivity.class);
            return result != null ? result
                    : "Annie".equals(Profile.getMyProfile(resolver()).nickName) ? null : "name not stored";
        } });
        screens.put(SettingAvatarWhenRegisterActivity.class, new Object[] { new Intent(), R.id.register_avatar_next,
                (FirstAction) s -> {
                    s.findViewById(R.id.register_avatar_skip).performClick();
                    return s.isFinishing() && shadowOf(s).getResultCode() == Activity.RESULT_OK ? null : "not skipped";
                } });
        screens.put(CreateVidActivity.class, new Object[] { new Intent(), R.id.edit_vid, (FirstAction) s -> {
            ((EditText) s.findViewById(R.id.edit_vid)).setText("annie.lee");
            String result = starts(s, R.id.btn_dialog_comfire, MainTabActivity.class);
            return result != null ? result
                    : "annie.lee".equals(Profile.getMyProfile(resolver()).vid) ? null : "VID not stored";
        } });
        screens.put(NewSettingsActivity.class, new Object[] { new Intent(), R.id.setting_to_settingdata,
                (FirstAction) s -> starts(s, R.id.setting_to_settingdata, SettingDataActivity.class) });
        screens.put(AccountManageActivity.class, new Object[] { new Intent(), R.id.sina_weibo_summary,
                (FirstAction) s -> starts(s, R.id.setting_login_sinaweibo, WebPageActivity.class) });
        screens.put(SettingDataActivity.class, new Object[] { new Intent(), R.id.checkbox_location,
                (FirstAction) s -> starts(s, R.id.layout_setting_location_auto_update,
                        SettingLocationAutoUpdateActivity.class) });
        screens.put(HelpInfoActivity.class, new Object[] { new Intent(), R.id.setting_FAQ,
                (FirstAction) s -> starts(s, R.id.setting_FAQ, FAQActivity.class) });
        screens.put(FAQActivity.class, new Object[] { new Intent(), R.id.webView_faq,
                (FirstAction) s -> shadowOf((WebView) s.findViewById(R.id.webView_faq)).getLastLoadedUrl()
                        .startsWith("file:///android_asset/") ? null : "no page" });
        screens.put(MsgPromptActivity.class, new Object[] { new Intent(), R.id.checkbox1, (FirstAction) s -> {
            boolean before = Global.isStatusRingtoneEnabled();
            s.findViewById(R.id.setting_status_ringtone).performClick();
            return ((CheckBox) s.findViewById(R.id.checkbox1)).isChecked() == !before
                    && Global.isStatusRingtoneEnabled() == !before ? null : "not toggled";
        } });
        screens.put(CountFlowActivity.class, new Object[] { new Intent(), R.id.count_flow_data_clear, (FirstAction) s -> {
            s.findViewById(R.id.count_flow_back).performClick();
            return s.isFinishing() ? null : "still open";
        } });
        screens.put(FunctionTestingActivity.class, new Object[] { new Intent(), R.id.send_log,
                (FirstAction) s -> starts(s, R.id.layout_setting_count_flow, SettingCountFlowActivity.class) });
        screens.put(FindFriendActivity.class, new Object[] { new Intent(), R.id.et_findInput, (FirstAction) s -> {
            ((EditText) s.findViewById(R.id.et_findInput)).setText(bobVid);
            s.findViewById(R.id.btn_findFriend).performClick();
            AppHost.await(() -> text(s, R.id.tv_findResult_name).length() > 0, 5000);
            return bobVid.equals(text(s, R.id.tv_findResult_name))
                    && s.getString(R.string.find_OK).equals(text(s, R.id.tv_findResultMsg)) ? null
                    : "found " + text(s, R.id.tv_findResult_name);
        } });
        screens.put(AvatarBrowseActivity.class, new Object[] {
                new Intent().putExtra("fileIds", "f1,f2").putExtra("position", 0), R.id.avatar_browse_gallery,
                (FirstAction) s -> {
                    s.findViewById(R.id.share_image_button).performClick();
                    Intent share = host.nextIntent(3000);
                    return share != null && Intent.ACTION_SEND.equals(share.getAction()) ? null : "shared " + share;
                } });
        screens.put(LoginWeiboActivity.class, new Object[] { new Intent(), 0, (FirstAction) s -> {
            WebView web = (WebView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            return url.contains("127.0.0.1") && url.contains("/froyo/weiboOAuth") ? null : "loaded " + url;
        } });
        screens.put(SettingLocationAutoUpdateActivity.class, new Object[] { new Intent(), R.id.location_update_last,
                (FirstAction) s -> s.getString(R.string.location_update_interval, 2).equals(
                        text(s, R.id.location_update_interval)) ? null : text(s, R.id.location_update_interval) });

        for (Map.Entry<Class<? extends Activity>, Object[]> e : screens.entrySet()) {
            Object[] spec = e.getValue();
            Activity screen = open(e.getKey(), (Intent) spec[0]);
            int layoutId = (Integer) spec[1];
            assertTrue(e.getKey().getSimpleName() + " layout", layoutId == 0 || screen.findViewById(layoutId) != null);
            String failure = ((FirstAction) spec[2]).run(screen);
            assertEquals(e.getKey().getSimpleName(), null, failure);
        }
    }

    @Test
    public void locationSyncIsTurnedOnAtTheServer() {
        SettingDataActivity data = open(SettingDataActivity.class, new Intent());
        CheckBox location = (CheckBox) data.findViewById(R.id.checkbox_location);
        assertFalse(location.isChecked());
        location.performClick();
        assertTrue(AppHost.await(() -> AppConfig2.getLocationSyncTime() > 0, 5000));
        assertEquals(Boolean.TRUE, host.http.locationSync(me));
        assertTrue(location.isChecked());
    }

    @Test
    public void refusedLocationSyncAsksToTryAgain() {
        Global.setCommonUid(99999); // no such user on the server
        SettingDataActivity data = open(SettingDataActivity.class, new Intent());
        data.findViewById(R.id.checkbox_location).performClick();
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(data.getString(R.string.syn_contact_location_exchange_info),
                shadowOf(retry).getMessage().toString());
        assertEquals(0, AppConfig2.getLocationSyncTime());
    }

    @Test
    public void clearingChatsDeletesOnlyTheTickedOnes() {
        int[] uids = { 10701, 10702 };
        for (int uid : uids) {
            ChatFriend chat = new ChatFriend();
            chat.uid = uid;
            chat.displayName = "Friend " + uid;
            chat.firstLetter = "F";
            chat.lastMsg = "hello";
            chat.lastTime = System.currentTimeMillis();
            chat.updateOrAddChatFriend(resolver());
            ChatMsg msg = new ChatMsg();
            msg.friendUid = uid;
            msg.code = "code" + uid;
            msg.content = "hello";
            com.elvara.android.storage.DBHelper.insertChatMsg(resolver(), msg);
        }
        ContactsActivity.selectID.add(10702); // left from before: the data settings start afresh
        SettingDataActivity data = open(SettingDataActivity.class, new Intent());
        data.findViewById(R.id.layout_setting_clearData).performClick();
        Activity clear = host.next(3000);
        assertEquals(ClearDataActivity.class, clear.getClass());
        assertTrue(ContactsActivity.selectID.isEmpty());

        ListView list = (ListView) clear.findViewById(R.id.clear_data_list);
        assertEquals(2, list.getCount());
        int first = "Friend 10701".equals(list.getItemAtPosition(0)) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        clear.findViewById(R.id.clear_data_button).performClick();

        assertTrue(clear.isFinishing());
        assertEquals(0, com.elvara.android.storage.DBHelper.getChatMsgList(resolver(), "10701").size());
        assertEquals(1, com.elvara.android.storage.DBHelper.getChatMsgList(resolver(), "10702").size());
    }

    @Test
    public void skinsComeFromTheServerAndDownloadForInstall() {
        SkinSettingActivity skins = open(SkinSettingActivity.class, new Intent());
        ListView list = (ListView) skins.findViewById(R.id.skin_list_view);
        assertTrue(AppHost.await(() -> list.getAdapter() != null, 5000));
        assertEquals(2, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertTrue(((RadioButton) header.findViewById(R.id.skin_choice_radio)).isChecked());

        View blue = list.getAdapter().getView(1, null, list);
        assertEquals("Blue", ((TextView) blue.findViewById(R.id.skin_name)).getText().toString());
        View download = blue.findViewById(R.id.skin_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertTrue(AppHost.await(() -> skins.getString(R.string.skin_setup).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000));
        assertEquals(4, skins.downloadFile.length());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = host.nextIntent(3000);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void signatureIsSavedFromTheSettings() {
        NewSettingsActivity settings = open(NewSettingsActivity.class, new Intent());
        settings.findViewById(R.id.go_edit_signature).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        text.setText("Out hiking");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Out hiking", Profile.getMyProfile(resolver()).desc);
        assertEquals("Out hiking", ((TextView) settings.findViewById(R.id.tv_signature_in_setting)).getText().toString());
    }

    @Test
    public void pushRegistrationIdIsKept() {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "push-42");
        Robolectric.buildIntentService(C2DMReceiver.class, registration).handleIntent();
        assertTrue(AppHost.await(() -> "push-42".equals(AppConfig2.getRegistrationId()), 3000));
    }
}
