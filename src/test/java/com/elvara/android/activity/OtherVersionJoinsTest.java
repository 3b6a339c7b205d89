package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the main version reaches the other version's screens: Find friends opens the people the
 * user may know, and the action map's profile entry names a declared screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionJoinsTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Test
    public void findFriendsOpensPeopleYouMayKnow() {
        Global.setCommonUid(host.im.addUser("ann@example.com", "secret"));
        Global.setCommonUserPassword("secret");
        ContentValues bob = new ContentValues();
        bob.put(ChatFriend.UID, 10900);
        bob.put(ChatFriend.DISPLAY_NAME, "Bob");
        bob.put(ChatFriend.FRIEND_TYPE, ChatFriend.TYPE_RECOMMEND);
        bob.put(ChatFriend.COMMON_FRIEND_NUM, 3);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChatFriend.URI_CHATFRIEND, bob);
        host.bindTalkService();

        Activity findFriends = Robolectric.buildActivity(FindFriendMainActivity.class).setup().get();
        findFriends.findViewById(R.id.maybe_friend_item_layout).performClick();
        Activity maybe = host.next(3000);
        assertEquals(MaybeFriendActivity.class, maybe.getClass());

        ListView list = (ListView) maybe.findViewById(R.id.lv_maybefriend);
        int first = list.getHeaderViewsCount();
        assertEquals(first + 1, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.tv_userName);
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void profileActionNamesADeclaredScreen() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                BaseActivity.actionMap.get(BaseActivity.ActionName.PROFILE_ACTION));
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
    }
}
