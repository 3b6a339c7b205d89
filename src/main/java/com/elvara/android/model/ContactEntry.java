package com.elvara.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elvara.android.activity.BaseActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person in the user's contact list as the other version's screens see them; read from the
 * main version's chat_friend rows (data.ChatFriend).
 */
public class ContactEntry {

    private static final String TAG = "ContactEntry";

    public static final Uri CONTENT_URI = ChatFriend.URI_CHATFRIEND;

    /** The intent extra that carries a phone number. */
    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    public static final String COLUMN_DISPLAY_NAME = ChatFriend.DISPLAY_NAME;

    /** The user's own nickname. */
    public static final String COLUMN_NAME = Profile.NICK_NAME;

    public static final String COLUMN_CONTACT_ID = ChatFriend.CONTACT_ID;

    /** relationJson: how the user knows the person, and with "value" the common friends' uids,
     * comma separated (the main version's system message keys). */
    public static final String KEY_RELATION_TYPE = ChatFriend.SYSTEM_MSG_TYPE;

    public static final String KEY_COMMON_UIDS = ChatFriend.SYSTEM_MSG_VALUE;

    public static final int RELATION_COMMON_FRIENDS = ChatFriend.SYSTEM_MSG_TYPE_COMMON_FRIEND;

    public int uid;

    public int contactId;

    public String displayName;

    /** {KEY_RELATION_TYPE: RELATION_COMMON_FRIENDS, KEY_COMMON_UIDS: "uid,uid"} when the person
     * has friends in common with the user, {KEY_RELATION_TYPE: 0} otherwise. */
    public String relationJson;

    public ProfileEntity profile;

    /** The row with the given _id, or null. */
    public static ContactEntry load(ContentResolver resolver, int id) {
        Cursor cursor = resolver.query(CONTENT_URI, null, ChatFriend.FRIEND_ID + "=?",
                new String[] { String.valueOf(id) }, null);
        if (cursor == null) {
            return null;
        }
        ContactEntry entry = null;
        if (cursor.moveToFirst()) {
            ChatFriend friend = ChatFriend.parseChatFriend(cursor);
            entry = new ContactEntry();
            entry.uid = friend.uid;
            entry.contactId = friend.contactId;
            entry.displayName = friend.getPossibleName();
            entry.profile = ProfileEntity.from(friend.profile);
            JSONObject relation = new JSONObject();
            try {
                if (!TextUtils.isEmpty(friend.common_friend_uids)) {
                    relation.put(KEY_RELATION_TYPE, RELATION_COMMON_FRIENDS);
                    relation.put(KEY_COMMON_UIDS, friend.common_friend_uids);
                } else {
                    relation.put(KEY_RELATION_TYPE, 0);
                }
            } catch (JSONException e) {
                Log.w(TAG, "relation json error", e);
            }
            entry.relationJson = relation.toString();
        }
        cursor.close();
        return entry;
    }

    /** People the user may know: recommended and schoolmates, most friends in common first
     * (ChatFriend.getMaybeFriend). */
    public static Cursor queryMaybeFriends(ContentResolver resolver) {
        return ChatFriend.getMaybeFriend(resolver);
    }

    // ---- the chat screen, the friend list and the find-friend tabs

    /** The user's own name (the nickname of the profile). */
    public static final String NICKNAME = Profile.NICK_NAME;

    /** The name the user gave the person: the phone contact's name or the remark. */
    public static final String REMARK = ChatFriend.DISPLAY_NAME;

    public static final String COLUMN_CONTACT_NAME = ChatFriend.DISPLAY_NAME;

    /** The first letter of the name, which the list is sorted and indexed by. */
    public static final String SORT_KEY = ChatFriend.FIRST_LETTER;

    public static final String SORT_NAME = ChatFriend.DISPLAY_NAME;

    /** All columns of the row. */
    public static final String[] PROJECTION = null;

    /** The chat_friend row this entry was read from; storage.ChatStorage writes through it. */
    public ChatFriend row;

    public String mobile;

    /** The person's phone number as the list shows it (the mobile). */
    public String phoneNumber;

    /** The account the person logs in with (ChatFriend.jid). */
    public String account;

    public String nickname;

    /** The user's own name for the person (phone contact name or remark). */
    public String contactName;

    /** The person's nickname, as the find-friend screen found it. */
    public String name;

    public int friendType;

    /** How the person is related to the user (ChatFriend.friendType). */
    public int relation;

    /** The unsent text left in the chat. */
    public String draft;

    /** The summary of the newest message, the list's second line. */
    public String lastMessage;

    public String lastMsgCode;

    public long lastTime;

    /** -1 for a received message, else the send state of the newest message. */
    public int lastSendState;

    /** When the person was last seen online. */
    public long lastSeen;

    public int unreadCount;

    private static ContactEntry of(ChatFriend friend) {
        ContactEntry entry = new ContactEntry();
        entry.row = friend;
        entry.uid = friend.uid;
        entry.contactId = friend.contactId;
        entry.displayName = friend.getPossibleName();
        entry.contactName = friend.displayName;
        entry.profile = ProfileEntity.from(friend.profile);
        entry.mobile = friend.mobile;
        entry.phoneNumber = friend.mobile;
        entry.account = friend.jid;
        entry.nickname = friend.profile != null ? friend.profile.nickName : null;
        entry.friendType = friend.friendType;
        entry.relation = friend.friendType;
        entry.draft = friend.unfinishedMsg;
        entry.lastMessage = friend.lastMsg;
        entry.lastMsgCode = friend.lastMsgCode;
        entry.lastTime = friend.lastTime;
        entry.lastSendState = friend.lastSendStatus;
        entry.lastSeen = friend.lastOnlineTime;
        entry.unreadCount = friend.counter;
        return entry;
    }

    /** The person with this uid, or null when none is stored. */
    public static ContactEntry find(ContentResolver resolver, int uid) {
        ChatFriend friend = ChatFriend.getChatFriendByUid(resolver, uid);
        return friend == null ? null : of(friend);
    }

    public static ContactEntry queryByUid(ContentResolver resolver, int uid) {
        return find(resolver, uid);
    }

    /** The name to show: the user's own name for the person, else the row's (nickname, account). */
    public String getDisplayName() {
        if (row == null) {
            return TextUtils.isEmpty(contactName) ? displayName : contactName;
        }
        row.displayName = contactName;
        return row.getPossibleName();
    }

    /** Takes a new contact name into the row and sorts it under the name's first letter. */
    public void refreshDisplayName() {
        row.contactId = contactId;
        row.displayName = contactName;
        row.resetContactNameAndFirstLetter();
    }

    /** Takes the name, contact and friend type set on this entry into the row. */
    public void refresh() {
        row.contactId = contactId;
        row.friendType = friendType;
        row.displayName = displayName;
        row.resetContactNameAndFirstLetter();
    }

    /** Writes the row, inserting it when it is new. */
    public void save(ContentResolver resolver) {
        row.updateOrAddChatFriend(resolver);
    }

    /** Writes the given columns to the row of uid; returns the rows changed. */
    public static int update(ContentResolver resolver, ContentValues values, int uid) {
        return ChatFriend.updateChatFriend(resolver, values, uid);
    }

    /** Blocks or unblocks the person (ChatFriend.setBlackFriend). */
    public static void setBlocked(ContentResolver resolver, ContactEntry contact, boolean blocked) {
        ChatFriend.setBlackFriend(resolver, contact.uid, null, blocked, false);
    }

    /** Ends the friendship here and on the server (service command 515). */
    public static void deleteFriend(BaseActivity activity, int uid) {
        ChatFriend.deleteFriendShip(activity.getContentResolver(), uid);
        activity.sendMessage2Service(515, 1, uid);
    }

    /** The position of the first friend whose sort key is at or after sortKey, in the list's order. */
    public static int findPosition(ContentResolver resolver, String sortKey) {
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { "count(1)" }, ChatFriend.FRIEND_TYPE
                + " in(?,?) AND " + SORT_KEY + "<?", new String[] { "0", "6", sortKey }, null);
        int position = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0);
            }
            cursor.close();
        }
        return position;
    }
}
