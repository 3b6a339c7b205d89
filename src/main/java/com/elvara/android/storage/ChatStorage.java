package com.elvara.android.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.model.ContactEntry;

/**
 * The chat screen's storage: the messages and contacts in ChatProvider's chat_msg and
 * chat_friend tables; each call hands on to DBHelper.
 */
public class ChatStorage {

    /** The messages of the chat with uid. */
    public static Uri getChatUri(String uid) {
        return DBHelper.mkChatMsgUri(uid);
    }

    /** The message with the code, or null. */
    public static ChatMessage2 findMessage(ContentResolver resolver, String code) {
        return ChatMessage2.of(DBHelper.getChatMsg(resolver, code));
    }

    public static void updateMessage(ContentResolver resolver, ChatMessage2 message) {
        DBHelper.updateChatMsg(resolver, message.toRow());
    }

    /** Sets the media state of the message with the code (ChatMsg.mediaStatus). */
    public static void setMessageState(ContentResolver resolver, String code, int state) {
        DBHelper.updateMediaStatus(resolver, code, state);
    }

    /** Gives the message the current time, so it becomes the newest of its chat. */
    public static void moveToTop(ContentResolver resolver, String uid, String code) {
        ContentValues values = new ContentValues();
        values.put(ChatMsg.TIME, System.currentTimeMillis());
        resolver.update(DBHelper.mkChatMsgUri(uid, code), values, null, null);
    }

    /** Deletes every message of the chat with uid. */
    public static void deleteChat(ContentResolver resolver, String uid) {
        DBHelper.deleteChatMsg(resolver, uid);
    }

    /** Writes the contact's newest message, its time and send state, and the unread count. */
    public static void updateLastMessage(ContentResolver resolver, ContactEntry contact) {
        ChatFriend row = contact.row;
        row.lastMsg = contact.lastMessage;
        row.lastTime = contact.lastTime;
        row.counter = contact.unreadCount;
        row.lastMsgCode = contact.lastMsgCode;
        row.lastSendStatus = contact.lastSendState;
        DBHelper.updateChatFriendWithLastMsg(resolver, row);
    }

    /** Writes when the contact was last seen online and when the chat last changed. */
    public static void updateContactTime(ContentResolver resolver, ContactEntry contact) {
        ChatFriend row = contact.row;
        row.lastOnlineTime = contact.lastSeen;
        row.lastTime = contact.lastTime;
        ContentValues values = ChatFriend.toContentValuesWithLastOnline(row);
        values.put(ChatFriend.LAST_TIME, row.lastTime);
        resolver.update(ChatFriend.URI_CHATFRIEND, values, ChatFriend.FRIEND_ID + "=?",
                new String[] { String.valueOf(row.id) });
    }

    public static void saveDraft(ContentResolver resolver, ContactEntry contact) {
        contact.row.unfinishedMsg = contact.draft;
        DBHelper.updateChatFriendWithUnfinishMsg(resolver, contact.row);
    }

    /** Writes the phone contact linked to the contact and its name. */
    public static void updateContact(ContentResolver resolver, ContactEntry contact) {
        contact.row.contactId = contact.contactId;
        contact.row.displayName = contact.contactName;
        DBHelper.updateChatFriendWithContact(resolver, contact.row);
    }

    public static void resetUnread(ContentResolver resolver, ContactEntry contact) {
        contact.row.counter = contact.unreadCount;
        DBHelper.updateChatFriendWithCounter(resolver, contact.row);
    }
}
