package com.elvara.android.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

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
}
