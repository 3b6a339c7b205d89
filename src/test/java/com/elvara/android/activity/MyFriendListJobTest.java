package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The other version's friend list (MyFriendListActivity) lists the user's friends, as the server
 * keeps them, and a friend's card opens the chat with them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFriendListJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static void storeFriend(ContentResolver resolver, int uid, String name) {
        ChatFriend row = new ChatFriend();
        row.uid = uid;
        row.displayName = name;
        row.friendType = ChatFriend.TYPE_FRIEND;
        row.resetContactNameAndFirstLetter();
        row.updateOrAddChatFriend(resolver);
        // the friendship as the user made it earlier; the service sends it to the server at login
        Global.putTodoUploadFriendship(new Relation(uid, name).toJSONString());
    }

    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_userName)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsTheFriendsAndOpensAChat() {
        int me = host.im.addUser("lister@example.com", "secret");
        int ann = host.im.addUser("ann@example.com", "a");
        int bob = host.im.addUser("bob@example.com", "b");
        Global.setCommonUid(me);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = me;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        new Profile("Lister", "", me).toContentValues(values);
        values.put(Profile.UID, me);
        values.put(ChatFriend.FRIEND_TYPE, ChatFriend.TYPE_MYSELF);
        resolver.insert(Profile.Uri_Profile, values);
        storeFriend(resolver, ann, "Ann");
        storeFriend(resolver, bob, "Bob");
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
        assertTrue(AppHost.await(() -> Global.getTodoUploadFriendshipArray().length == 0, 10000));

        final MyFriendListActivity activity = Robolectric.buildActivity(MyFriendListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.find_friend);
        // the service fetches the friends from the server (1286) and the list follows the store
        assertTrue(AppHost.await(() -> activity.mRemoteService != null, 5000));
        AppHost.await(() -> false, 1500);
        assertTrue(AppHost.await(() -> names(list).contains("Ann") && names(list).contains("Bob"), 10000));
        assertFalse(names(list).contains("Lister"));
        assertEquals(View.GONE, activity.findViewById(R.id.recommend_friend2).getVisibility());

        View annRow = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Ann".equals(((TextView) row.findViewById(R.id.tv_userName)).getText().toString())) {
                annRow = row;
            }
        }
        assertNotNull(annRow);
        annRow.performClick();
        assertNotNull(activity.popupWindow);
        View card = activity.popupWindow.getContentView();
        assertEquals("Ann", ((TextView) card.findViewById(R.id.name_or_phoneNumber)).getText().toString());
        card.findViewById(R.id.go_chatting).performClick();

        Intent chat = host.nextIntent(3000);
        assertNotNull(chat);
        assertEquals(NewPairChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getIntExtra("uid", 0));
        NewPairChatActivity opened = Robolectric.buildActivity(NewPairChatActivity.class, chat).setup().get();
        assertEquals("Ann", ((TextView) opened.findViewById(R.id.view_title)).getText().toString());
    }
}
