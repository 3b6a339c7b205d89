package com.elvara.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ChatProvider serves the URIs that data/* and DBHelper build.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ChatFriend friend(int uid) {
        ChatFriend friend = new ChatFriend();
        friend.uid = uid;
        friend.jid = uid + "@elvara";
        return friend;
    }

    @Test
    public void insertedFriendIsFoundByItsPath() {
        String id = DBHelper.insertChatFriend(resolver, friend(10701));
        assertEquals(10701, DBHelper.getChatFriend(resolver, id).uid);
        assertEquals(10701, DBHelper.getFriendInfoByJid(resolver, "10701@elvara").uid);
    }

    @Test
    public void unsentMessagesJoinTheirFriend() {
        DBHelper.insertChatFriend(resolver, friend(10702));
        DBHelper.insertChatFriend(resolver, friend(10703));
        ChatMsg.prepareSendMessage(ChatMsg.KIND_TEXT, "hello", 10702, resolver, 1);
        ChatMsg.prepareSendMessage(ChatMsg.KIND_TEXT, "again", 10702, resolver, 1);

        ArrayList<ChatMsg> unsent = DBHelper.getUnSentMessageList(resolver, 10702);
        assertEquals(2, unsent.size());
        assertEquals("10702@elvara", unsent.get(0).friendJid);
        assertEquals("hello", unsent.get(0).content);
        assertTrue(DBHelper.hasUnsentFriendMessage(resolver, 10702));
        assertFalse(DBHelper.hasUnsentFriendMessage(resolver, 10703));
    }
}
