package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.FriendsBusiness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding friends from the friends tab: looking a user up by account id (FindFriend 28, an empty
 * search refused), inviting phone contacts with a mobile number by SMS, and sharing the account
 * id on a linked network (business 8/19).
 */
@RunWith(RobolectricTestRunner.class)
public class FindInviteJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    /** The phone's contacts: the phone rows of ContactsContract.Data. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, display_name TEXT, sort_key TEXT, photo_id INTEGER)");
            return true;
        }

        void add(String name, String number, int type) {
            ContentValues cv = new ContentValues();
            cv.put("raw_contact_id", name.hashCode());
            cv.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            cv.put(Phone.NUMBER, number);
            cv.put(Phone.TYPE, type);
            cv.put(Phone.DISPLAY_NAME, name);
            cv.put("sort_key", name);
            db.insert("data", null, cv);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static View item(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void searchInviteAndShare() {
        int ann = Ann.create(host);
        int bob = FriendsBusiness.user(host.im, "Bob", 1, 30, 5);
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("Eve", "13800000001", Phone.TYPE_MOBILE);
        contacts.add("Fay", "13800000002", Phone.TYPE_MOBILE);
        contacts.add("Gus", "01088880000", Phone.TYPE_HOME);
        contacts.add("Hal", "13800000003", Phone.TYPE_MOBILE);
        ChatFriend hal = new ChatFriend(); // Hal is already a friend, found by his number
        hal.profile = new Profile("Hal", "", 30009);
        hal.initByProfile();
        hal.mobile = "13800000003";
        hal.friendType = ChatFriend.TYPE_FRIEND;

        MainTabActivity main = Ann.mainTabs(host);
        hal.updateOrAddChatFriend(main.getContentResolver());
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        main.getTabWidget().getChildTabViewAt(2).performClick();
        FriendActivityGroup group = (FriendActivityGroup) main.getCurrentActivity();
        group.findViewById(R.id.go_find_friend_but).performClick();
        FindFriendMainActivity find = Ui.next(host);

        // share the account id on Weibo, linked; Renren is not linked yet
        ContentValues weibo = new ContentValues();
        weibo.put(Profile.SF_WEIBO_UID, "5550001");
        find.getContentResolver().update(Profile.Uri_Profile, weibo, Profile.UID + "=" + ann, null);
        Global.setWeiboEndTime(System.currentTimeMillis() + 86400000L);
        item(find, R.id.share_sina_item_layout).performClick();
        Ui.yes();
        assertTrue(AppHost.await(() -> "Shared".equals(Ui.toast()), 10000));
        assertEquals(Arrays.asList(ann + " 2"), FriendsBusiness.shares(host.im));
        item(find, R.id.share_renren_item_layout).performClick();
        assertEquals("Link your Renren account first?", text(Ui.dialog(), R.id.alert_content_view));

        // look Bob up by his account id; an empty search is refused without asking the server
        item(find, R.id.search_friend_item_layout).performClick();
        QueryFriendActivity query = Ui.next(host);
        ((EditText) item(query, R.id.et_findInput)).setText("   ");
        item(query, R.id.btn_findFriend).performClick();
        assertEquals("Please enter something first", Ui.toast());
        assertEquals(View.GONE, item(query, R.id.finded_friend_layout).getVisibility());
        ((EditText) item(query, R.id.et_findInput)).setText("99999999");
        item(query, R.id.btn_findFriend).performClick();
        assertTrue(AppHost.await(() -> "No one was found".equals(text(query, R.id.tv_findResultMsg)), 10000));
        assertTrue(item(query, R.id.tv_findResultMsg).isShown());
        ((EditText) item(query, R.id.et_findInput)).setText(String.valueOf(FriendsBusiness.account(host.im, bob)));
        item(query, R.id.btn_findFriend).performClick();
        assertTrue(AppHost.await(() -> "Bob".equals(text(query, R.id.tv_findResult_name)), 10000));
        assertEquals(String.valueOf(FriendsBusiness.account(host.im, bob)), text(query, R.id.tv_findResult_vid));
        assertTrue(item(query, R.id.tv_findResult_name).isShown() && item(query, R.id.btn_sendAskFriend).isShown());
        item(query, R.id.im_findResult_avatar).performClick(); // the found user opens his profile
        assertEquals(UserProfileActivity.class.getName(), host.nextIntent(2000).getComponent().getClassName());

        // invite contacts with a mobile number that are not friends yet
        Ui.back();
        item(find, R.id.invite_mobile_friend_item_layout).performClick();
        InviteFriendActivity invite = Ui.next(host);
        ListView people = (ListView) item(invite, R.id.lv_recentUser);
        assertEquals(Arrays.asList("Eve", "Fay"), names(people));
        View eve = row(people, "Eve");
        people.performItemClick(eve, people.getPositionForView(eve), 0);
        Ui.settle();
        assertEquals("Invite by SMS (1)", ((Button) item(invite, R.id.invite_button_checkMsg)).getText().toString());
        item(invite, R.id.invite_button_checkMsg).performClick();
        Intent sms = host.nextIntent(2000);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000001;", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("uid=" + ann));
    }

    @Test
    public void inviteListKeepsOutFriendsAndFollowsTheSearch() {
        Ann.create(host);
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("Abe", "138 0000 0005", Phone.TYPE_MOBILE);
        contacts.add("Ada", "138 0000 0001", Phone.TYPE_MOBILE);
        contacts.add("Eva", "138 0000 0002", Phone.TYPE_MOBILE);
        contacts.add("Eve", "138 0000 0003", Phone.TYPE_MOBILE);
        ChatFriend abe = new ChatFriend(); // a friend whose number is stored with spaces
        abe.profile = new Profile("Abe", "", 30009);
        abe.initByProfile();
        abe.mobile = "138 0000 0005";
        abe.friendType = ChatFriend.TYPE_FRIEND;
        MainTabActivity main = Ann.mainTabs(host);
        abe.updateOrAddChatFriend(main.getContentResolver());

        InviteFriendActivity invite = Ui.open(new Intent(main, InviteFriendActivity.class));
        ListView people = (ListView) item(invite, R.id.lv_recentUser);
        assertEquals(Arrays.asList("Ada", "Eva", "Eve"), names(people));
        // with keys, the search row is passed over: the first contact is chosen
        people.requestFocus();
        Ui.settle();
        people.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        people.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Ui.settle();
        assertEquals("Invite by SMS (1)", ((Button) item(invite, R.id.invite_button_checkMsg)).getText().toString());
        // the side bar's E goes to the first E
        assertTrue(AppHost.await(() -> jump(invite, people, "E") == people.getPositionForView(row(people, "Eva")), 5000));

        // a search; its letters lead into the rows it shows
        ((EditText) people.findViewById(R.id.editText_research)).setText("v");
        assertEquals(Arrays.asList("Eva", "Eve"), names(people));
        assertTrue(AppHost.await(() -> jump(invite, people, "E") == people.getPositionForView(row(people, "Eva")), 5000));
        // Android requeries the screen's managed cursors when it comes back: none may be closed
        Ui.open(new Intent(invite, AboutKKTeamActivity.class));
        Ui.back();
        for (Cursor managed : shadowOf(invite).getManagedCursors()) {
            assertFalse(managed.isClosed());
        }
        assertEquals(Arrays.asList("Eva", "Eve"), names(people));
    }

    /** Touches the side bar down its letters until it shows the given one; the list row it selects. */
    private static int jump(Activity screen, ListView list, String letter) {
        View bar = item(screen, R.id.sideBar);
        TextView shown = (TextView) item(screen, R.id.popup_char_text);
        for (int y = 0; y < bar.getHeight(); y += 4) {
            touch(bar, MotionEvent.ACTION_DOWN, 5, y);
            if (letter.equals(shown.getText().toString())) {
                touch(bar, MotionEvent.ACTION_UP, 5, y);
                Ui.settle();
                return list.getSelectedItemPosition();
            }
        }
        throw new AssertionError(letter);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        Ui.settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_userName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_userName);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }
}
