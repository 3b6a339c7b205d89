/*
 * Models one row of the chat_friend table, reached through URI_CHATFRIEND on the app's content
 * provider, together with the Profile columns stored in the same row, and gathers the static
 * queries and updates that manage friend state. Rows come in through parseChatFriend,
 * parseChatFriend2 or parserJsonObject and go back out as full or partial ContentValues, most
 * often through updateOrAddChatFriend, which updates by _id when id is positive and inserts
 * otherwise. Most static helpers select rows by uid and change friendType, attention, concerned or
 * is_black. The friend-request flows (dealFriendAsk, dealAgreeAsk, sendAskMsgToFriend,
 * inviteAndAddFriend) write the row first and only then post numbered messages to a Handler,
 * TalkService or BaseActivity. Every query cursor opened here is closed here, except those from
 * getRecentChatCursor and getMaybeFriend, which the caller must close.
 */
package com.elvara.android.data;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.BaseActivity;
import com.elvara.android.service.TalkService;
import com.elvara.android.storage.ChatProvider;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.MessageRequestCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatFriend数据结构对用的数据类
 */
public class ChatFriend implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Log tag for every message this class writes.
     */
    public static final String TAG = "ChatFriend";

    /**
     * Content URI behind every query, insert, update and delete in this class; it is the
     * chatFriend path under ChatProvider.CONTENT_URI.
     */
    public static final Uri URI_CHATFRIEND = Uri.withAppendedPath(ChatProvider.CONTENT_URI, "chatFriend");

    public static final String TABLE_NAME = "chat_friend";

    /**
     * Empty display name; resetContactNameAndFirstLetter puts it in place of null so string
     * comparisons on displayName can run.
     */
    public static final String NO_NAME = "";
    
	/**
	 * The first_letter marker strings below are made only of Z and A, so under plain character
	 * comparison they sort after any single uppercase letter, in this order: ZZA, ZZZZA, ZZZZZA,
	 * ZZZZZZ, ZZZZZZZ.
	 */
	public static final String FIRST_LETTER_SPECIAL_FRIEND = "ZZZZA";

    /**
     * Set by resetContactNameAndFirstLetter when the display name is empty or equals the mobile
     * number.
     */
    public static final String FIRST_LETTER_NO_NAME = "ZZZZZA";

    public static final String FIRST_LETTER_NOT_CONTACT = "ZZZZZZ";
    
    /**
     * Rows whose first_letter equals this value are left out of the recent-chat queries, the
     * recent-chat count and the unread sum.
     */
    public static final String FIRST_LETTER_BLACK_LIST = "ZZZZZZZ";

    public static final String FIRST_UNKNOWN = "ZZA";

    /**
     * Default for contactId; isRealContact is false for it because it is not above zero.
     */
    public static final int ID_IS_NOT_CONTACT = -1;

    /**
     * Exclusive upper bound in isRealContact; the two special ids below lie above it, so neither
     * counts as a real contact.
     */
    public static final int ID_IS_REAL_CONTACT_MAX = 999990;
    
    public static final int ID_SPECIAL_FRIEND = 999999;
    
    public static final int ID_ONLY_VID_FRIEND = 999998;  //只有vid的联系人

    /**
     * Values of the friendType field and column; the queries below select on them, for example
     * getMaybeFriendCount counts TYPE_ASK_RECEIVED and TYPE_RECOMMEND.
     */
    public static final int TYPE_FRIEND = 0;
    
    public static final int TYPE_LOCATION_FRIEND = 1;

    public static final int TYPE_ASK_RECEIVED = 2;
    
    public static final int TYPE_RECOMMEND = 3;
    
    public static final int TYPE_IGNORE = 4;

    public static final int TYPE_ASK_SENT = 5;  //你发出了加朋友的请求时
    
    public static final int TYPE_BLACK_FRIEND = 6;
    
    public static final int TYPE_COMMON_SCHOOL_FRIEND = 7;
    
    public static final int TYPE_FIND_FRIEND = 8; //发现朋友

    public static final int TYPE_MYSELF = 9; //myself

    /**
     * Group codes returned by getFriendListOfType; FRIENDS_OF_MULTI marks a friend who is also
     * followed or concerned.
     */
    public static final int FRIENDS_OF_FRIEND = 1;

    public static final int FRIENDS_OF_ATTENTION = 2;

    public static final int FRIENDS_OF_CONCERNED = 3;

    public static final int FRIENDS_OF_MULTI = 4;
    
    /**
     * Type codes for the system message content; the field system_msg itself is filled from a
     * friendship type name in dealFriendAsk.
     */
    public static int SYSTEM_MSG_TYPE_COMMON_FRIEND = 1;  //共同朋友
    
    public static int SYSTEM_MSG_TYPE_COMMON_SCHOOL = 2;  //同校
    
    /**
     * Values of the attention column; ATTENTION_STATUS selects followed rows in the follow
     * queries.
     */
    public static int UNATTENTION_STATUS = 0;
    
    public static int ATTENTION_STATUS = 1;
    
    /**
     * Values of the concerned column, checked by getConcernedFriendList, getConcernedUids and
     * deleteLocationChatFriend.
     */
    public static int UNCONCERNED_STATUS = 0;
    
    public static int CONCERNED_STATUS = 1;
    
    /**
     * Values of the is_black column; the blacklist queries compare the column with the literal 1.
     */
    public static int UNBLACKSTATUS = 0;                        //表示非黑名单用户
    
    public static int SETBLACKSTATUS = 1;                       //表示黑名单用户
    
    public static final int BLANK_NO = 0;
    public static final int BLANK_YES = 1;

    /**
     * Column names of the chat_friend table; the ContentValues builders, parsers and selections in
     * this class all refer to them.
     */
    public static String FRIEND_ID = "_id";

    public static String LAST_MESSAGE = "last_message";

    public static String LAST_TIME_old = "last_msg_time";

    public static String LAST_TIME = "last_msg_time2";

    public static String MOBILE = "mobile";

    public static String COUNTER = "counter";

    public static String CONTACT_ID = "contact_id";

    public static String DISPLAY_NAME = "display_name";

    public static String ICON = "icon";

    public static String JID = "jid";

    public static String LAST_ONLINE_TIME_old = "last_online_time";

    public static String LAST_ONLINE_TIME = "last_online_time2";

    public static String FIRST_LETTER = "first_letter";

    public static String LAST_SEND_STATUS = "last_send_status";

    public static String LAST_MSG_CODE = "last_msg_code";

    public static String UNFINISHED_MSG = "unfinished_msg";

    public static String AVATAR_HASH = "avatar_hash";
    
    public static String SYSTEM_MSG = "system_msg";
    
    /**
     * Keys inside the server's system message JSON, as opposed to the table column SYSTEM_MSG
     * above.
     */
    public static String SYSTEM_MSG_SERVER = "systemMsg";   //system msg's json key
    
    public static String SYSTEM_MSG_TYPE = "type";          //system msg type key
    
    public static String SYSTEM_MSG_VALUE = "value";        //system msg value key

    public static String COMMON_FRIEND_NUM = "commonFriendNum"; //key
    
    public static String COMMON_FRIEND_UIDS = "commonFriendUids"; //json key
    
    public static String LOCATION_FRIEND_DISTANCE  = "locationFriendDistance"; //位置好友距离位置
    
    public static String LBS_INFO = "lbs_info";

    public static String ATTENTION = "attention";
    
    public static String ATTENTION_TIME = "attention_time";
    
    public static String CONCERNED = "concerned";
    
    public static String CONCERNED_TIME = "concerned_time";
    
    public static String LOCATION_TIME = "location_time";
    
    public static String FRIEND_TIME = "friend_time";
    
    public static String IS_BLACK = "is_black";

    /**
     * Column and JSON key holding one of the TYPE_ values.
     */
    public static final String FRIEND_TYPE = "friendType"; //表示好友类型

    public static final String VID = "vid";
    
    public static final String UID = "uid";

    /**
     * Row id from the _id column; updateOrAddChatFriend treats any value up to 0 as "not yet
     * stored" and inserts.
     */
    public int id;

    public long lastTime;

    public String lastMsg;

    public String mobile;

    public int counter;

    /**
     * Starts at ID_IS_NOT_CONTACT so a new object is not a real contact until a contact id is set.
     */
    public int contactId = ID_IS_NOT_CONTACT;

    public String displayName;

    public int icon;

    public String jid;

    public long lastOnlineTime;

    public String firstLetter;

    /**
     * Starts at -1, the same value saveLastMsg writes when the last message has no send status to
     * show.
     */
    public int lastSendStatus = -1;

    public String lastMsgCode;

    public String unfinishedMsg;

    public String avatarHash;

    /**
     * Profile columns read from the same row; may be null, and toContentValues() writes its
     * columns only when it is set.
     */
    public Profile profile;
    
    public String vid;

    public int attention;
    
    public long attentionTime;
    
    public long concernedTime;
    
    public long locationTime;
    
    public long friendTime;
    
    /**
     * Holds UNBLACKSTATUS (0) or SETBLACKSTATUS (1).
     */
    public int isBlack; //是否是黑名单 0 :普通用户 1: 列入黑名单
    
    public int concerned;
    
    public int uid;
    
    /**
     * One of the TYPE_ constants; TYPE_FRIEND is 0, so a new object starts as a friend until the
     * flows below set another type.
     */
    public int friendType;
    
    public String system_msg;
    
    public String lbs_info;
    
    public int common_friend_num;
    
    public int location_friend_distance;
    
    public String common_friend_uids;
    
    public static final String FETCH_LBS_DISTANCE = "fetch_lbs_distance";

    /**
     * Picks the first non-empty name in this order: profile remark name, displayName, profile nick
     * name, then the profile account id as text if positive, else the shared unknown label; e.g.
     * empty remark, null displayName and nick name "Ann" give "Ann".
     */
    public String getPossibleName() {
        String result;
        if ((null != profile) && !TextUtils.isEmpty(profile.remarkName)) {
            result = profile.remarkName;
        } else if (!TextUtils.isEmpty(displayName)) {
            result = displayName;
        } else if ((null != profile) && !TextUtils.isEmpty(profile.nickName)) {
            result = profile.nickName;
        } else if ((null != profile) && (profile.accountId > 0)) {
            result = String.valueOf(profile.accountId);
        } else {
            result = Global.mDisplayUnknown;
        }
        return result;
    }

    /**
     * True only for 1 through 999989; e.g. contactId 999998 (ID_ONLY_VID_FRIEND) and -1 both give
     * false.
     */
    public boolean isRealContact() {
        return (contactId > 0) && (contactId < ID_IS_REAL_CONTACT_MAX);
    }

    /**
     * Debug text with identity and relation fields; it leaves out message and time fields.
     */
    @Override
    public String toString() {
        return "contactId:" + contactId + ", jid:" + jid + ",id:" + id + ", mobile:" + mobile + ", displayName:"
                + displayName + ", vid:" + vid + ", uid:" + uid + ", firstLetter:" + firstLetter + ", friend type:"
                + friendType + ",attention:" + attention + ",concerned:" + concerned + ",distance:" + location_friend_distance;
    }

    /**
     * Serialises the stored fields under their column names; parserJsonObject reads them back. It
     * writes no _id and no attention, concern, location or friend times, so those come back as 0
     * after a round trip. A JSONException is only logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJsonObject() {
        JSONObject values = new JSONObject();
        try {
        	values.put(LAST_MESSAGE, lastMsg);
            values.put(LAST_TIME, lastTime);
            values.put(MOBILE, mobile);
            values.put(COUNTER, counter);
            values.put(CONTACT_ID, contactId);
            values.put(DISPLAY_NAME, displayName);
            values.put(ICON, icon);
            values.put(JID, jid);
            values.put(LAST_ONLINE_TIME, lastOnlineTime);
            values.put(FIRST_LETTER, firstLetter);
            values.put(LAST_SEND_STATUS, lastSendStatus);
            values.put(LAST_MSG_CODE, lastMsgCode);
            values.put(UNFINISHED_MSG, unfinishedMsg);
            values.put(AVATAR_HASH, avatarHash);
            values.put(UID, uid);
            values.put(VID, vid);
            values.put(SYSTEM_MSG, system_msg);
            values.put(ATTENTION, attention);
            values.put(IS_BLACK, isBlack);
            values.put(FRIEND_TYPE, friendType);
            values.put(LBS_INFO, lbs_info);
            values.put(COMMON_FRIEND_NUM, common_friend_num);
            values.put(COMMON_FRIEND_UIDS, common_friend_uids);
            values.put(LOCATION_FRIEND_DISTANCE, location_friend_distance);
        } catch (JSONException e) {
            Log.e(TAG, "toJsonObject error", e);
        }
        return values;
    }

    /**
     * Writes only the mobile column, to every row with this object's uid.
     */
    public void updateMobile(ContentResolver cr) {
        ContentValues cValues = new ContentValues();
        cValues.put(MOBILE, mobile);
        cr.update(URI_CHATFRIEND, cValues, UID + "=" + uid, null);
    }

    /**
     * Writes friendType and stamps friend_time with the current time, matching rows by uid.
     */
    public void updateFriendType(ContentResolver cr) {
        ContentValues cValues = new ContentValues();
        cValues.put(FRIEND_TYPE, friendType);
        cValues.put(FRIEND_TIME, System.currentTimeMillis());
        cr.update(URI_CHATFRIEND, cValues, UID + "=" + uid, null);
    }
    
	/**
	 * Returns values holding only the friend type; the caller applies them.
	 */
	public static ContentValues toUpdateFriendTypeValue(ContentResolver cr, int uid, int friendType) {
		ContentValues cValues = new ContentValues();
		cValues.put(FRIEND_TYPE, friendType);
		return cValues;
    }    

    /**
     * Builds a ChatFriend from JSON such as toJsonObject produces. optInt and optLong give 0 and
     * optString gives an empty string when a key is missing, so a missing field never leaves null
     * here.
     */
    public static ChatFriend parserJsonObject(JSONObject jsonObject) {
        ChatFriend chatFriend = new ChatFriend();

        chatFriend.lastMsg = jsonObject.optString(LAST_MESSAGE);
        chatFriend.lastTime = jsonObject.optLong(LAST_TIME);
        chatFriend.id = jsonObject.optInt(FRIEND_ID);
        chatFriend.mobile = jsonObject.optString(MOBILE);
        chatFriend.counter = jsonObject.optInt(COUNTER);
        // A missing contact id becomes 0 rather than ID_IS_NOT_CONTACT; both make isRealContact
        // false.
        chatFriend.contactId = jsonObject.optInt(CONTACT_ID);
        chatFriend.displayName = jsonObject.optString(DISPLAY_NAME);
        chatFriend.icon = jsonObject.optInt(ICON);
        chatFriend.jid = jsonObject.optString(JID);
        chatFriend.lastOnlineTime = jsonObject.optLong(LAST_ONLINE_TIME);
        chatFriend.firstLetter = jsonObject.optString(FIRST_LETTER);
        chatFriend.lastSendStatus = jsonObject.optInt(LAST_SEND_STATUS);
        chatFriend.lastMsgCode = jsonObject.optString(LAST_MSG_CODE);
        chatFriend.unfinishedMsg = jsonObject.optString(UNFINISHED_MSG);
        chatFriend.attention = jsonObject.optInt(ATTENTION);
        chatFriend.avatarHash = jsonObject.optString(AVATAR_HASH);
        chatFriend.vid = jsonObject.optString(VID);
        chatFriend.uid = jsonObject.optInt(UID);
        chatFriend.friendType = jsonObject.optInt(FRIEND_TYPE);
        chatFriend.system_msg = jsonObject.optString(SYSTEM_MSG);
        chatFriend.lbs_info = jsonObject.optString(LBS_INFO);
        chatFriend.common_friend_num = jsonObject.optInt(COMMON_FRIEND_NUM);
        chatFriend.common_friend_uids = jsonObject.optString(COMMON_FRIEND_UIDS);
        chatFriend.location_friend_distance = jsonObject.optInt(LOCATION_FRIEND_DISTANCE);
        chatFriend.isBlack = jsonObject.optInt(IS_BLACK);
        
        return chatFriend;
    }

    /**
     * Same contact only when contact id, mobile and display name all match; mobile and displayName
     * of this object must be non-null.
     */
    public boolean isTheContact(ChatFriend contact) {
        return ((contactId == contact.contactId) && mobile.equals(contact.mobile))
                && displayName.equals(contact.displayName);
    }

    /**
     * Normalises a null name to NO_NAME, then chooses the sort key: a blank name, or a name that
     * is only the mobile number, gets the no-name marker so such rows sort after named ones.
     */
    public void resetContactNameAndFirstLetter() {

        if (null == displayName) {
            displayName = NO_NAME;
        }

        // Example: displayName "13800000000" and mobile "13800000000" give FIRST_LETTER_NO_NAME
        // instead of a digit key.
        if (NO_NAME.equals(displayName) || displayName.equals(mobile)) {
            firstLetter = FIRST_LETTER_NO_NAME;
        } else {
            firstLetter = SU.getDisplayNameFirstLetter(displayName);
        }
    }

    /**
     * Full row values for a given object, or null with an error log when it is null. Unlike
     * toContentValues(), it leaves out attention_time, concerned, concerned_time, location_time,
     * friend_time and all Profile columns.
     */
    public static ContentValues toContentValues(ChatFriend chatFriend) {

        ContentValues values;

        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(LAST_MESSAGE, chatFriend.lastMsg);
            values.put(LAST_TIME, chatFriend.lastTime);
            values.put(MOBILE, chatFriend.mobile);
            values.put(COUNTER, chatFriend.counter);
            values.put(CONTACT_ID, chatFriend.contactId);
            values.put(DISPLAY_NAME, chatFriend.displayName);
            values.put(ICON, chatFriend.icon);
            values.put(JID, chatFriend.jid);
            values.put(LAST_ONLINE_TIME, chatFriend.lastOnlineTime);
            values.put(FIRST_LETTER, chatFriend.firstLetter);
            values.put(LAST_SEND_STATUS, chatFriend.lastSendStatus);
            values.put(LAST_MSG_CODE, chatFriend.lastMsgCode);
            values.put(UNFINISHED_MSG, chatFriend.unfinishedMsg);
            values.put(AVATAR_HASH, chatFriend.avatarHash);
            values.put(ATTENTION, chatFriend.attention);
            values.put(UID, chatFriend.uid);
            values.put(VID, chatFriend.vid);
            values.put(SYSTEM_MSG, chatFriend.system_msg);
            values.put(FRIEND_TYPE, chatFriend.friendType);
            values.put(LBS_INFO, chatFriend.lbs_info);
            values.put(COMMON_FRIEND_NUM, chatFriend.common_friend_num);
            values.put(COMMON_FRIEND_UIDS, chatFriend.common_friend_uids);
            values.put(LOCATION_FRIEND_DISTANCE, chatFriend.location_friend_distance);
            values.put(IS_BLACK, chatFriend.isBlack);
        }

        return values;
    }

    /**
     * Full row values including every timestamp and the concerned flag; updateOrAddChatFriend
     * writes with this, so every column listed here is overwritten on each save.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(LAST_MESSAGE, lastMsg);
        values.put(LAST_TIME, lastTime);
        values.put(MOBILE, mobile);
        values.put(COUNTER, counter);
        values.put(CONTACT_ID, contactId);
        values.put(DISPLAY_NAME, displayName);
        values.put(ICON, icon);
        values.put(JID, jid);
        values.put(LAST_ONLINE_TIME, lastOnlineTime);
        values.put(FIRST_LETTER, firstLetter);
        values.put(LAST_SEND_STATUS, lastSendStatus);
        values.put(LAST_MSG_CODE, lastMsgCode);
        values.put(UNFINISHED_MSG, unfinishedMsg);
        values.put(AVATAR_HASH, avatarHash);
        values.put(UID, uid);
        values.put(VID, vid);
        values.put(ATTENTION, attention);
        values.put(ATTENTION_TIME, attentionTime);
        values.put(CONCERNED, concerned);
        values.put(CONCERNED_TIME, concernedTime);
        values.put(LOCATION_TIME, locationTime);
        values.put(FRIEND_TIME, friendTime);
        values.put(SYSTEM_MSG, system_msg);
        values.put(FRIEND_TYPE, friendType);
        values.put(LBS_INFO, lbs_info);
        values.put(COMMON_FRIEND_NUM, common_friend_num);
        values.put(COMMON_FRIEND_UIDS, common_friend_uids);
        values.put(LOCATION_FRIEND_DISTANCE, location_friend_distance);
        values.put(IS_BLACK, isBlack);
        
        // Profile adds its own columns to the same ContentValues, so one insert or update covers
        // both parts of the row.
        if (profile != null) {
            profile.toContentValues(values);
        }
        return values;
    }

    /**
     * Partial values for contact-derived columns only, so an update with them leaves message and
     * relation columns alone; null input gives null.
     */
    public static ContentValues toContentValuesWithContact(ChatFriend chatFriend) {

        ContentValues values;

        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(MOBILE, chatFriend.mobile);
            values.put(CONTACT_ID, chatFriend.contactId);
            values.put(DISPLAY_NAME, chatFriend.displayName);
            values.put(ICON, chatFriend.icon);
            values.put(FIRST_LETTER, chatFriend.firstLetter);
            values.put(AVATAR_HASH, chatFriend.avatarHash);
        }

        return values;
    }
    
    /**
     * Partial values for the conversation summary: last text, time, unread counter, send status
     * and message code.
     */
    public static ContentValues toContentValuesWithLastMsg(ChatFriend chatFriend) {
        
        ContentValues values;
        
        if ((null == chatFriend)) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(LAST_MESSAGE, chatFriend.lastMsg);
            values.put(LAST_TIME, chatFriend.lastTime);
            values.put(COUNTER, chatFriend.counter);
            values.put(LAST_SEND_STATUS, chatFriend.lastSendStatus);
            values.put(LAST_MSG_CODE, chatFriend.lastMsgCode);
        }
        
        return values;
    }
    
    /**
     * Partial values with only the last online time; null input gives null.
     */
    public static ContentValues toContentValuesWithLastOnline(ChatFriend chatFriend) {
        
        ContentValues values;
        
        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(LAST_ONLINE_TIME, chatFriend.lastOnlineTime);
        }
        
        return values;
    }
    
    /**
     * Partial values with only the unread counter taken from the object.
     */
    public static ContentValues toContentValuesWithCounter(ChatFriend chatFriend) {
        
        ContentValues values;
        
        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(COUNTER, chatFriend.counter);
        }
        
        return values;
    }
    
    /**
     * Values that reset the unread counter to 0; needs no object.
     */
    public static ContentValues clearContentValuesWithCounter() {
        
        ContentValues values;
        
        values = new ContentValues();
        values.put(COUNTER, 0);
        
        return values;
    }
    
    /**
     * Partial values for the identity columns (uid, vid, jid) plus the display name and first
     * letter.
     */
    public static ContentValues toContentValuesWithUid(ChatFriend chatFriend) {
        
        ContentValues values;
        
        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(UID, chatFriend.uid);
            values.put(VID, chatFriend.vid);
            values.put(JID, chatFriend.jid);
            values.put(DISPLAY_NAME, chatFriend.displayName);
            values.put(FIRST_LETTER, chatFriend.firstLetter);
        }
        
        return values;
    }
    
    /**
     * Partial values holding only the unfinished message; null input gives null.
     */
    public static ContentValues toContentValuesWithUnfinishMsg(ChatFriend chatFriend) {

        ContentValues values;

        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(UNFINISHED_MSG, chatFriend.unfinishedMsg);
        }

        return values;
    }

    /**
     * Partial values holding only the avatar hash; null input gives null.
     */
    public static ContentValues toContentValuesWithAvatarHash(ChatFriend chatFriend) {

        ContentValues values;

        if (null == chatFriend) {
            Log.e(TAG, "Invalid param. ChatFriend: " + chatFriend);
            values = null;
        } else {
            values = new ContentValues();
            values.put(AVATAR_HASH, chatFriend.avatarHash);
        }

        return values;
    }

    /**
     * Reads the row the cursor is currently on; the caller moves the cursor, and the query must
     * use a null projection so every column read here exists. The cursor is not closed here.
     */
    public static ChatFriend parseChatFriend(Cursor cursor) {

        ChatFriend chatFriend = new ChatFriend();

        chatFriend.lastMsg = cursor.getString(cursor.getColumnIndex(LAST_MESSAGE));
        chatFriend.lastTime = cursor.getLong(cursor.getColumnIndex(LAST_TIME));
        chatFriend.id = cursor.getInt(cursor.getColumnIndex(FRIEND_ID));
        chatFriend.mobile = cursor.getString(cursor.getColumnIndex(MOBILE));
        chatFriend.counter = cursor.getInt(cursor.getColumnIndex(COUNTER));
        chatFriend.contactId = cursor.getInt(cursor.getColumnIndex(CONTACT_ID));
        chatFriend.displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
        chatFriend.icon = cursor.getInt(cursor.getColumnIndex(ICON));
        chatFriend.jid = cursor.getString(cursor.getColumnIndex(JID));
        chatFriend.lastOnlineTime = cursor.getLong(cursor.getColumnIndex(LAST_ONLINE_TIME));
        chatFriend.firstLetter = cursor.getString(cursor.getColumnIndex(FIRST_LETTER));
        chatFriend.lastSendStatus = cursor.getInt(cursor.getColumnIndex(LAST_SEND_STATUS));
        chatFriend.lastMsgCode = cursor.getString(cursor.getColumnIndex(LAST_MSG_CODE));
        chatFriend.unfinishedMsg = cursor.getString(cursor.getColumnIndex(UNFINISHED_MSG));
        chatFriend.avatarHash = cursor.getString(cursor.getColumnIndex(AVATAR_HASH));
        // vid, uid and friendType go through DataUtils helpers instead of getColumnIndex directly.
        chatFriend.vid = DataUtils.getCursorString(cursor, VID);
        chatFriend.attention = cursor.getInt(cursor.getColumnIndex(ATTENTION));
        chatFriend.attentionTime = cursor.getLong(cursor.getColumnIndex(ATTENTION_TIME));
        chatFriend.concerned = cursor.getInt(cursor.getColumnIndex(CONCERNED));
        chatFriend.concernedTime = cursor.getLong(cursor.getColumnIndex(CONCERNED_TIME));
        chatFriend.friendTime = cursor.getLong(cursor.getColumnIndex(FRIEND_TIME));
        chatFriend.locationTime = cursor.getLong(cursor.getColumnIndex(LOCATION_TIME));
        chatFriend.uid = DataUtils.getCursorInt(cursor, UID);
        chatFriend.friendType = DataUtils.getCursorInt(cursor, FRIEND_TYPE);
        chatFriend.system_msg = cursor.getString(cursor.getColumnIndex(SYSTEM_MSG));
        chatFriend.lbs_info = cursor.getString(cursor.getColumnIndex(LBS_INFO));
        chatFriend.common_friend_num = cursor.getInt(cursor.getColumnIndex(COMMON_FRIEND_NUM));
        chatFriend.common_friend_uids = cursor.getString(cursor.getColumnIndex(COMMON_FRIEND_UIDS));
        chatFriend.location_friend_distance = cursor.getInt(cursor.getColumnIndex(LOCATION_FRIEND_DISTANCE));
        // The Profile part is parsed from the same cursor row.
        chatFriend.profile = Profile.parseProfile(cursor);
        chatFriend.isBlack = cursor.getInt(cursor.getColumnIndex(IS_BLACK));
        return chatFriend;
        
    }

    /**
     * Walks the whole cursor, then closes it; a null cursor gives an empty list. With filterHide
     * set, rows whose profile hides everything, and friend rows whose profile hides friends, are
     * skipped.
     */
    public static ArrayList<ChatFriend> parseChatFriendList(Cursor cursor, boolean filterHide) {

        ArrayList<ChatFriend> chatFriendList = new ArrayList<ChatFriend>();

        if (null != cursor) {
            while (cursor.moveToNext()) {
                ChatFriend chatFriend = parseChatFriend(cursor);
                // Both checks need a profile; a row without one is always kept.
                if (filterHide && ((chatFriend.profile != null && chatFriend.profile.isHideAll())
                             || (chatFriend.profile != null && chatFriend.friendType == ChatFriend.TYPE_FRIEND && chatFriend.profile.isHideFriend()))){
                    continue;
                }
                chatFriendList.add(chatFriend);
            }
            // Closing here means callers must not reuse the cursor.
            cursor.close();
        }

        return chatFriendList;
    }
    
    /**
     * Rows with a non-empty lbs_info, nearest first by stored distance, with hidden profiles
     * filtered out.
     */
    public static ArrayList<ChatFriend> getAroundFriendList(ContentResolver cr) {
        Uri uri = URI_CHATFRIEND;
        // length() of NULL is NULL in SQLite, so rows with a null lbs_info are excluded as well as
        // empty ones.
        Cursor cursor = cr.query(uri, null, "length(" + LBS_INFO + ") > 0", null, LOCATION_FRIEND_DISTANCE);
        return parseChatFriendList(cursor,true);
    }
    
    /**
     * Concerned rows ordered by the caller's column and direction, joined as sortType followed by
     * sort, e.g. "friend_time DESC".
     */
    public static ArrayList<ChatFriend> getConcernedFriendList(ContentResolver cr, String sortType, String sort) {
        Uri uri = URI_CHATFRIEND;
        Cursor cursor = cr.query(uri, null, CONCERNED + "=?", new String[]{ String.valueOf(CONCERNED_STATUS)}, sortType + " " + sort);
        return parseChatFriendList(cursor,false);
    }
    
    /**
     * Friend rows that have at least one of display name, mobile or vid and are not blacklisted,
     * ordered by contact id ascending and then by the caller's order.
     */
    public static ArrayList<ChatFriend> getNormalFriendList(ContentResolver cr, String sortType, String sort) {
        Uri uri = URI_CHATFRIEND;
        // length(...)>0 skips both NULL and empty strings; vid is written with its table prefix.
        String where = FRIEND_TYPE + " in(?,?) and (length(" + ChatFriend.DISPLAY_NAME + ")>0 or length(" + ChatFriend.MOBILE + ")>0 or length(chat_friend.vid)>0) and " + ChatFriend.IS_BLACK + "= 0";
        Cursor cursor = cr.query(uri, null, where, new String[]{ChatFriend.TYPE_FRIEND + ""}, ChatFriend.CONTACT_ID + " ASC, " + sortType + " " + sort);
        return parseChatFriendList(cursor,false);
    }
    
    /**
     * Followed rows with the caller's order and no hidden-profile filter.
     */
    public static ArrayList<ChatFriend> getAttentionFriendList(ContentResolver cr, String sortType, String sort) {
        Uri uri = URI_CHATFRIEND;
        String where = ATTENTION + " = " + ATTENTION_STATUS;
        Cursor cursor = cr.query(uri, null, where, null, sortType + " " + sort);
        return parseChatFriendList(cursor,false);
    }
    
    /**
     * Blacklisted rows in _id order.
     */
    public static ArrayList<ChatFriend> getBlackFriendList(ContentResolver cr) {
        Uri uri = URI_CHATFRIEND;
        String where = IS_BLACK + " = " + 1;

        Cursor cursor = cr.query(uri, null, where, null, FRIEND_ID + " ASC");
        return parseChatFriendList(cursor,false);
    }    

    /**
     * Returns an open MergeCursor the caller must close; closing it closes both underlying
     * cursors.
     */
    public static Cursor getRecentChatCursor(ContentResolver cr) {
        // vip users whose vip has not expired come first, the others follow
        Uri uri = URI_CHATFRIEND;
        Cursor[] recentChatCursors = new Cursor[2];
        // Both passes skip blacklist-marked rows and rows with an empty last message, and each is
        // sorted newest first, so the merged order is newest first within each group.
        String selection = FIRST_LETTER + "!=? and " + LAST_MESSAGE + " != ''" + " and vip > 0 and vip_end > " + Common.getCurrentAvailableTime();
        recentChatCursors[0] = cr.query(uri, null, selection,
            new String[] { FIRST_LETTER_BLACK_LIST }, LAST_TIME + " DESC ");
        
        // A NULL vip counts as non-vip here.
        selection = FIRST_LETTER + "!=? and " + LAST_MESSAGE + " != ''" + " and (vip = 0 or vip_end < " + Common.getCurrentAvailableTime() + " or vip IS NULL )";
        recentChatCursors[1] = cr.query(uri, null, selection,
            new String[] { FIRST_LETTER_BLACK_LIST }, LAST_TIME + " DESC ");
        
        // MergeCursor just appends the second cursor after the first, so group order comes from
        // the array order.
        Cursor sortRecentCursor = new MergeCursor(recentChatCursors);

        return sortRecentCursor;
    }

    //一个ChatFriend里面是有一个成员变量类型Profile的
    public static ChatFriend parseChatFriend2(Cursor cursor) {
        // Lightweight parse that fills only the Profile part and the stored distance; id, uid,
        // friendType and message fields stay at their defaults.
        ChatFriend chatFriend = new ChatFriend();
        chatFriend.profile = Profile.parseProfile(cursor);
        chatFriend.location_friend_distance = cursor.getInt(cursor.getColumnIndex(LOCATION_FRIEND_DISTANCE));
        return chatFriend;
    }
    
    /**
     * Copies identity, nick name and distance from profile, which must be non-null, and derives
     * firstLetter from the nick name; lastTime becomes the local time so a new row has a time to
     * sort on.
     */
    public void initByProfile() {
        jid = profile.jid;
        uid = profile.uid;
        vid = profile.vid;
        displayName = profile.nickName;
        location_friend_distance = profile.distance;
        firstLetter = SU.getDisplayNameFirstLetter(displayName);
        // Also overwrites any earlier lastTime on an existing row.
        lastTime = SU.getLocalTimeLong();
    }
    
    /**
     * Counts rows that are pending received requests or recommendations with an aggregate count(1)
     * query.
     */
    public static int getMaybeFriendCount(ContentResolver cr) {
        Cursor cursor = cr.query(URI_CHATFRIEND, new String[] { "count(1)" },
                FRIEND_TYPE + " in (" + TYPE_ASK_RECEIVED + "," + TYPE_RECOMMEND + ")", null, null);

        // An aggregate query always returns one row, so the cursor can be read without checking
        // moveToNext.
        cursor.moveToNext();
        int number = cursor.getInt(0);
        cursor.close();
        return number;
    }
    
    /**
     * 这将更新或插入chat_friend表数据
     * @return 数据行的id
     */
    public int updateOrAddChatFriend(ContentResolver cr) {
        // Returns the row id: the current id after an update, the new id after an insert, or 0
        // when the insert returns no URI.
        int res = 0;
        // A positive id means the row came from the table, so all columns are replaced by _id
        // without checking uid.
        if (id > 0) {
            cr.update(URI_CHATFRIEND, toContentValues(), FRIEND_ID + "=" + id, null);
            res = id;
        } else {
            // Uses the full toContentValues() so a new row gets every column, Profile included.
            Uri uri = cr.insert(URI_CHATFRIEND, toContentValues());

            if (null == uri) {
                id = 0;
            } else {
                // The returned URI must end with the numeric row id; it is stored in id so a later
                // call updates instead of inserting again.
                id = Integer.parseInt(uri.getLastPathSegment());
            }
            res = id;
        }

        return res;
    }
    
    /**
     * Applies all operations against the app's provider authority; returns true only when
     * applyBatch raises no exception, and both exception types are only logged.
     */
    public static boolean batchChatFriend(ContentResolver cr, ArrayList<ContentProviderOperation> contectProOperation) {
        boolean res = false;
        try {
            cr.applyBatch("com.elvara.android", contectProOperation);
            res = true;
        } catch (RemoteException e) {
            Log.d(TAG, "batchInsertChatMsg,RemoteException", e);
        } catch (OperationApplicationException e) {
            Log.d(TAG, "batchInsertChatMsg,OperationApplicationException", e);
        }
        return res; 
    }

    /**
     * Builds the values that turn uid into a friend; a non-empty remark name also replaces the
     * display name and first letter so the list shows and sorts by it.
     */
    public static ContentValues toFriendRelationValues(ContentResolver cr, int uid, String remarkName) {
        ContentValues cv = new ContentValues();

        cv.put(UID, uid);
        // An empty remark name leaves the name columns out, so applying these values keeps the
        // current name.
        if (!SU.isEmpty(remarkName)) {
            cv.put("remarkName", remarkName);
            
            cv.put(DISPLAY_NAME, remarkName);
            cv.put(FIRST_LETTER, SU.getDisplayNameFirstLetter(remarkName));
        }

        cv.put(FRIEND_TYPE, TYPE_FRIEND);
        return cv;
    }

    /**
     * Same values as toFriendRelationValues, applied at once to every row with this uid.
     */
    public static void updateFriendRelation(ContentResolver cr, int uid, String remarkName) {
        String where = UID + " = " + uid;

        ContentValues cv = new ContentValues();

        if (!SU.isEmpty(remarkName)) {
            cv.put("remarkName", remarkName);

            cv.put(DISPLAY_NAME, remarkName);
            cv.put(FIRST_LETTER, SU.getDisplayNameFirstLetter(remarkName));
        }

        cv.put(FRIEND_TYPE, TYPE_FRIEND);
        cr.update(URI_CHATFRIEND, cv, where, null);
    }
    
    /**
     * friendTypes is pasted into the IN list, so callers pass a comma-separated list such as
     * "0,5".
     */
    public static int getFriendNumber(ContentResolver cr, String friendTypes) {
        // Aggregate count(1) returns a single row, read without a row check.
        Cursor cursor = cr.query(URI_CHATFRIEND, new String[] { "count(1)" },
                FRIEND_TYPE + " in (" + friendTypes + ")", null, null);

        cursor.moveToNext();
        int number = cursor.getInt(0);
        cursor.close();
        return number;
    }
    
    //返回 friendNum 个有距离的好友,不足则依次用推荐和位置好友补齐
    public static List<ChatFriend> get12MainFriend(ContentResolver cr, int friendNum) {
        //先查询有位置的好友
        List<ChatFriend> friendList = new ArrayList<ChatFriend>();
        // Fills up to friendNum entries with a positive stored distance, nearest first within each
        // stage: friends, then recommended rows, then location friends. Example: friendNum 12 with
        // 7 friends queries recommendations with LIMIT 5; if 3 come back, location friends are
        // queried with LIMIT 2.
        Uri locationFriendUri = URI_CHATFRIEND;
        // LIMIT is appended to the sort order because the provider query takes no separate limit
        // argument.
        Cursor locationFriendCursor = cr.query(locationFriendUri, null, FRIEND_TYPE + "=" + TYPE_FRIEND + " AND " + LOCATION_FRIEND_DISTANCE
                + ">" + 0, null, LOCATION_FRIEND_DISTANCE + " ASC LIMIT " + friendNum);

        while (locationFriendCursor.moveToNext()) {
            ChatFriend friend = parseChatFriend2(locationFriendCursor);
            friendList.add(friend);
        }

        locationFriendCursor.close();

        // 不足给补上
        if (friendList.size() < friendNum) {
            // The limit is the shortfall only, so the list never grows past friendNum.
            locationFriendCursor = cr.query(URI_CHATFRIEND, null, FRIEND_TYPE + "=" + TYPE_RECOMMEND + " AND " + LOCATION_FRIEND_DISTANCE + ">" + 0, null,
                    LOCATION_FRIEND_DISTANCE + " ASC LIMIT " + (friendNum - friendList.size()));

            while (locationFriendCursor.moveToNext()) {
                ChatFriend friend = parseChatFriend2(locationFriendCursor);
                friendList.add(friend);
            }
            locationFriendCursor.close();
        }

        // 还不足给补上
        if (friendList.size() < friendNum) {
            // Last stage uses location friends; the list keeps stage order, so a later stage's
            // nearer row still comes after an earlier stage's farther one.
            locationFriendCursor = cr.query(URI_CHATFRIEND, null, FRIEND_TYPE + "=" + TYPE_LOCATION_FRIEND + " AND " + LOCATION_FRIEND_DISTANCE + ">" + 0, null,
                    LOCATION_FRIEND_DISTANCE + " ASC LIMIT " + (friendNum - friendList.size()));

            while (locationFriendCursor.moveToNext()) {
                ChatFriend friend = parseChatFriend2(locationFriendCursor);
                friendList.add(friend);
            }
            locationFriendCursor.close();
        }
        // Rows come from parseChatFriend2, so only the profile and distance are filled.
        return friendList;
    }
    
    //有好友或陌生人请求发来加为好友消息
    /**
     * 处理收到的加好友请求
     * @return 作为新的请求写入chat_friend表时返回true
     */
    public static boolean dealFriendAsk(Context context, String json, ChatFriend friend, Handler mHandler) {
        // Flow: parse the sender's profile; if the local row is already a friend or a sent
        // request, promote it to friend and notify; otherwise store it as a received request. Only
        // the second path returns true.
        Log.d(TAG, "dealFriendAsk receive:" + json);
        
        //解析消息
        Profile profile = Profile.getProfileFromFriend(json);
        // Nothing is written when the profile cannot be parsed.
        if (profile == null) {
            Log.e(TAG, "dealFriendAsk profile null error");
            return false;
        }
        
        // friend.id of at least 1 means the row is already stored.
        if ((friend != null) && (friend.id >= 1) && (ChatFriend.TYPE_FRIEND == friend.friendType || ChatFriend.TYPE_ASK_SENT == friend.friendType)) {
            if ((ChatFriend.TYPE_FRIEND != friend.friendType) && (ChatFriend.TYPE_ASK_SENT != friend.friendType)) {
                Log.d(TAG, "dealFriendAsk: the friend had ignore before, uid:" + profile.uid);
                return false;
            }
            
            // For a sent request the server profile replaces the local one; the remark name is
            // saved first and put back, then initByProfile refreshes the name and ids.
            if (ChatFriend.TYPE_ASK_SENT == friend.friendType) {
                String remarkName = friend.profile.remarkName;
                friend.profile = profile;
                friend.profile.remarkName = remarkName;
                friend.initByProfile();
            }
            
            // Read before friendType is overwritten on the next line; afterwards the sent-request
            // case could no longer be told apart.
            boolean wasAskSent = (ChatFriend.TYPE_ASK_SENT == friend.friendType);
            friend.friendType = ChatFriend.TYPE_FRIEND;
            friend.friendTime = System.currentTimeMillis();

            // The row is saved before the Handler messages are posted, so receivers reading the
            // table see the new friend type.
            friend.updateOrAddChatFriend(context.getContentResolver());
            Log.d(TAG, "dealFriendAsk: the friend already in db , update chatFriend and profile, uid:" + profile.uid);
            // Message 703 carries the new profile; message 514 carries a Relation JSON string
            // built from uid and friendship type ordinal.
            mHandler.obtainMessage(703, profile).sendToTarget();
            mHandler.obtainMessage(514,
                    new Relation(profile.uid, null, profile.friendShipType.ordinal()).toJSONString())
                    .sendToTarget();
            // Only a request this user sent gets the agreement text; message 167 carries the text
            // and the uid as a two-string array.
            if (wasAskSent) {
                String msg = context.getString(R.string.friendAgreeChatMsg, friend.getPossibleName());
                Message showMsgMsg = mHandler.obtainMessage(167);
                showMsgMsg.obj = new String[] { msg, String.valueOf(friend.uid) };
                showMsgMsg.sendToTarget();
            }
        } else {
            // This path covers unknown senders and stored rows of any other type, including
            // ignored ones.
            if (null == friend) {                                // if local DB friend is null, 
                friend = new ChatFriend();                       //     create friend
            }
            // Keeps any local remark name across the profile swap; an empty one is not restored.
            String remarkName = NO_NAME;
            if (null != friend.profile) {                        // get possible remarkName
                remarkName = friend.profile.remarkName;
            }
            friend.profile = profile;                            // overwrite local Profile with that from server
            if (!SU.isEmpty(remarkName)) {                       // if remarkName exist, reserve local remarkName
                friend.profile.remarkName = remarkName;
            }
            friend.initByProfile();                              // refresh Friend
            // Set after initByProfile so that call cannot change it.
            friend.friendType = TYPE_ASK_RECEIVED;               // received ask invitation from stranger or recommend

            // Falls back to FindFriend's name when the request carries no friendship type.
            if (null != profile.friendShipType) {
                friend.system_msg = profile.friendShipType.toString();
            } else {
                friend.system_msg = Relation.FriendShipType.FindFriend.toString();
            }
            
            // Inserts when friend is new or its id is not positive, else updates the row.
            friend.updateOrAddChatFriend(context.getContentResolver());
            Log.d(TAG, "dealFriendAsk, add ask friend to db");
            return true;
        }
        
        // Reached only from the first branch, so promoting an existing row reports false.
        return false;
    }
    
    //收到对方发来的同意消息
    public static void dealAgreeAsk(Context context, String json,
            Handler mHandler, TalkService talkService) {

        // Handles the other side's acceptance: create or load the row by uid, make it a
        // non-blacklisted friend with the current friend time, save, notify the service, then show
        // a message unless the row was already a friend.
        Log.d(TAG, "action:dealAgreeAsk - " + json);
        boolean existAsFriend = false;

        Profile profile = Profile.getProfileFromFriend(json);

        if (null == profile) {
            Log.e(TAG, "Failed to parse profile of agree ask - " + json);
        } else {

            // The local row is found by the uid from the message profile.
            ChatFriend friend = ChatFriend.getChatFriendByUid(context.getContentResolver(), profile.uid);

            // A missing row is built from the message profile; an existing row keeps its stored
            // profile and names.
            if (null == friend) {
                friend = new ChatFriend();
                friend.profile = profile;
                friend.initByProfile();
            } else {
                if (friend.friendType == TYPE_FRIEND) {
                    existAsFriend = true;
                }
                friend.uid = profile.uid;
            }

            // Any blacklist flag is cleared here, so acceptance also lifts the block.
            friend.friendType = TYPE_FRIEND;
            friend.friendTime = System.currentTimeMillis();
            friend.isBlack = UNBLACKSTATUS;
            friend.updateOrAddChatFriend(context.getContentResolver());

            

            // Message 702 goes to the service's clients only when a service is given.
            if (talkService != null) {
                talkService.sendMessage2Client(702, 0, null);
            }

            // existAsFriend is true only when the stored row already had TYPE_FRIEND before this
            // call.
            if (!existAsFriend) { // Already friend, don't show success tips
                String msg = context.getString(
                        R.string.friendAgreeChatMsg, friend.getPossibleName());
                Message showMsgMsg = mHandler.obtainMessage(167);
                showMsgMsg.obj = new String[] { msg, String.valueOf(friend.uid) };
                showMsgMsg.sendToTarget();
            }
            
        }
    }
    
    //发加朋友请求给对方
    /**
     * @param bsActivity
     * @param profile 			对方用户主要信息
     * @param friendType  	  	好友关系类型
     * @param hiMsg 			附带的招呼消息
     */
    public static boolean sendAskMsgToFriend(BaseActivity bsActivity
    		, Profile profile
    		, Relation.FriendShipType friendType
    		, String hiMsg) {
        // Makes sure a row for the target exists, sends this user's own profile plus the greeting
        // as a request through the service, and refreshes the conversation summary. Always returns
        // true; failures are not reported back.
        ContentResolver cr = bsActivity.getContentResolver();
        Profile mProfile = Profile.getMyProfile(cr);
        // An existing row is saved unchanged; a new one is built from the target profile and
        // inserted, so the next step has a stored uid.
        ChatFriend friend = ChatFriend.getChatFriendByUid(cr, profile.uid);
        
        if (null == friend) {
            friend = new ChatFriend();
            friend.profile = profile;
            friend.initByProfile();
        }
        friend.updateOrAddChatFriend(cr);

        // Sets the friendship type on this user's own profile object before it is turned into the
        // request JSON.
        mProfile.friendShipType = friendType;
        JSONObject json = mProfile.toJSONObject();
        // If the greeting cannot be added, the request is sent without it.
        try {
            json.put("hiMsg", hiMsg);
        } catch (JSONException e) {
        }

        // The request is prepared with type 2, the JSON body and the target uid; the meaning of
        // the type and trailing argument comes from ChatMsg.
        MessageRequestCommand cmd = ChatMsg.prepareSendMessage(2, json.toString(), friend.uid, cr, 0);
        // Runs after the message is prepared, so the newest message for this uid can be the
        // request just created.
        saveLastMsg(friend, cr, bsActivity);

        // The command goes to the service with codes 152 and 3.
        bsActivity.sendMessage2Service(152, 3, cmd);
        Log.d(TAG, "have send ask msg to friend by IM xmpp channel! content:" + json.toString() );
        return true;
    }

    /**
     * Copies the latest stored message for the friend into the row's summary, or clears the
     * summary when there is none, then writes it through DBHelper. The unread counter is reset to
     * 0 either way.
     */
    private static void saveLastMsg(ChatFriend friend, ContentResolver cr,
            Context context) {
        // Looks the message up by uid as a string key.
        ChatMsg lastMsg = DBHelper.getLastMsgFromChatMsg(cr, friend.uid + "");

        // The summary text itself is handled by MediaMessage.updateLastMsgForPairChat, which gets
        // the friend object; the fields below are set here.
        if (null != lastMsg) {
            MediaMessage.updateLastMsgForPairChat(context, lastMsg, friend);
            friend.lastTime = lastMsg.time;
            friend.lastMsgCode = lastMsg.code;
            friend.counter = 0;
            // Only a message of type 0 passes its send status on; any other type gets -1.
            if (lastMsg.type == 0) {
                friend.lastSendStatus = lastMsg.sendStatus;
            } else {
                friend.lastSendStatus = -1;
            }
        } else {
            // Empty history clears every summary field, matching the defaults of a new object.
            friend.lastMsg = null;
            friend.lastTime = 0;
            friend.counter = 0;
            friend.lastMsgCode = null;
            friend.lastSendStatus = -1;
        }

        // Writes the refreshed summary fields to the row.
        DBHelper.updateChatFriendWithLastMsg(cr, friend);
    }
    
 // 忽略加朋友时
    /**
     * 将该uid的friendType改为TYPE_IGNORE，成功时给出提示
     * @return 有数据被更新时返回true
     */
    public static boolean ignoreFriendAsk(ContentResolver cr, Context context,int uid) {
        // Marks every row with this uid as ignored; the toast appears only when at least one row
        // changed.
        ContentValues values = new ContentValues();

        values.put(FRIEND_TYPE, TYPE_IGNORE);

        String where = UID + " = " + uid;

        // An unknown uid updates nothing and returns false without a toast.
        int changeNum = cr.update(URI_CHATFRIEND, values, where, null);
        
        if (changeNum > 0) {
        	SU.showOwnToast(context, R.string.have_ignore_Ask);
            Log.d(TAG, "ignoreFriendAsk:have ignore!");
        } else {
            Log.d(TAG, "ignoreFriendAsk:fail ignore!");
            return false;
        }
        return true;
    }
    
    /** 从 friendship 的 json 中获得 uid，解析失败返回 -1 */
    public static int getFriendshipUid(String json) {
    	// Starts at -1 so that unparsable JSON, a missing fuid or a non-numeric fuid all return
    	// -1.
    	int uid = -1;
        try {
            JSONObject j = new JSONObject(json);
            // getInt throws when the key is missing or not a number, which leaves uid at -1.
            uid = j.getInt("fuid");
        } catch (JSONException e) {
        }
        return uid;
    }
    
    /**
     * Appends the uid of each friend row to the caller's queue; the queue is not cleared, so
     * earlier entries stay and can repeat.
     */
    public static void getFriendUids(ContentResolver cr, ConcurrentLinkedQueue<Integer> uids) {
        Uri uri = URI_CHATFRIEND;
        String where = FRIEND_TYPE + "=" + TYPE_FRIEND;
        Cursor cursor = cr.query(uri, null, where, null, null);
        // Queries with a null projection, so the uid column is looked up by name on each row.
        while (cursor.moveToNext()) {
            uids.add(cursor.getInt(cursor.getColumnIndex(UID)));
        }
        cursor.close();
    }
    
    /**
     * Same as getFriendUids, but for followed rows.
     */
    public static void getAttentionUids(ContentResolver cr, ConcurrentLinkedQueue<Integer> uids) {
        Uri uri = URI_CHATFRIEND;
        String where = ATTENTION + "=" + ATTENTION_STATUS;
        Cursor cursor = cr.query(uri, null, where, null, null);
        while (cursor.moveToNext()) {
            uids.add(cursor.getInt(cursor.getColumnIndex(UID)));
        }
        cursor.close();
    }
    
    /**
     * Same pattern for rows whose concerned column is set.
     */
    public static void getConcernedUids(ContentResolver cr, ConcurrentLinkedQueue<Integer> uids) {
        Uri uri = URI_CHATFRIEND;
        String where = CONCERNED + "=" + CONCERNED_STATUS;
        Cursor cursor = cr.query(uri, null, where, null, null);
        while (cursor.moveToNext()) {
            uids.add(cursor.getInt(cursor.getColumnIndex(UID)));
        }
        cursor.close();
    }
    
    /**
     * Same pattern for blacklisted rows.
     */
    public static void getBlackFriendUids(ContentResolver cr, ConcurrentLinkedQueue<Integer> uids) {
        Uri uri = URI_CHATFRIEND;
        String where = IS_BLACK + " = " + 1;
        Cursor cursor = cr.query(uri, null, where, null, null);
        while (cursor.moveToNext()) {
            uids.add(cursor.getInt(cursor.getColumnIndex(UID)));
        }
        cursor.close();
    }
    
    /**
     * Projection used by getMaybeFriend; the plain string entries are Profile columns stored in
     * the same table, so one query fills both parts of a row.
     */
    public static final String[] FRIEND_PROFILE_PROJECTIONS = new String[] {
        FRIEND_ID,
        DISPLAY_NAME,
        ICON,          
        CONTACT_ID,    
        MOBILE,        
        JID,           
        LAST_ONLINE_TIME,
        FIRST_LETTER,  
        VID,           
        UID,           
        FRIEND_TYPE,   
        "desc",
        ATTENTION,     
        IS_BLACK,      
        SYSTEM_MSG,    
        COMMON_FRIEND_NUM,
        COMMON_FRIEND_UIDS,
        LOCATION_FRIEND_DISTANCE,
        LBS_INFO,    
        LOCATION_TIME, 
        "photoids",
        
        "sex",
        "remarkName",
        "age",
        "weibo_uid",
        "weibo_vip",
        "renren_uid",
        "vip",
        "vip_end",
        
        "more_photo",
        "show_flag",
        "Constellation",
        "charm",
    };    
    
    /**
     * Projection holding only the uid column.
     */
    public static final String[] FRIEND_UID_PROJECTIONS = new String[] {
        UID,
    };  

    /**
     * Short projection with id, uid, distance and a few Profile columns.
     */
    public static final String[] REGISTER_QUERY_FRIEND_COLUMN = new String[] {
        FRIEND_ID,
        UID,
        LOCATION_FRIEND_DISTANCE,
        "photoids",
        "sex",
    };
    
    /**
     * Open cursor of recommended and same-school rows, most common friends first; the caller must
     * close it.
     */
    public static Cursor getMaybeFriend(ContentResolver cr) {
        Uri uri = URI_CHATFRIEND;
        String where = FRIEND_TYPE + " IN(?,?)";
        Cursor cursor = cr.query(uri, FRIEND_PROFILE_PROJECTIONS, where, new String[]{ TYPE_RECOMMEND + "", TYPE_COMMON_SCHOOL_FRIEND + "" }, COMMON_FRIEND_NUM + " desc");
        return cursor;
    }
    
    /**
     * Applies caller values to rows with this uid and returns how many rows changed.
     */
    public static int updateChatFriend(ContentResolver cr, ContentValues cv, int uid) {
        int ret = cr.update(URI_CHATFRIEND, cv, UID + "= " + uid, null);
        return ret;
    }
    
    /**
     * Instance form of the same update, matching on this object's uid.
     */
    public int updateChatFriend(ContentResolver cr, ContentValues contentValues) {
        return cr.update(URI_CHATFRIEND, contentValues, UID + "=" + uid, null);
    }

    /**
     * Delete ChatFriend
     * @param cr : the ContentResolver
     * @param uid : the specified friend's uid
     */
    public static void deleteChatFriend(ContentResolver cr, int uid) {
        // Removes all rows for this uid and logs the count.
        int del = cr.delete(URI_CHATFRIEND, UID + " = " + uid, null);
        Log.d(TAG, "deleteChatFriend,chatFriend:" + del);
    }
    
    /**
     * Same removal matched by vid, passed as a bound argument.
     */
    public static void deleteChatFriendByVid(ContentResolver cr, String vid) {
        int del = cr.delete(URI_CHATFRIEND, ChatFriend.VID + " = ?", new String[] { String.valueOf(vid) });
        Log.d(TAG, "deleteChatFriend,chatFriend:" + del);
    }
    

    /**
     * Clears every recent conversation: each row gets an empty last message, a zero counter and
     * time 0, and its stored chat messages are deleted.
     */
    public static void deleteAllRecentChatMsg(ContentResolver cr) {
        String where = FIRST_LETTER + "!=? and " + LAST_MESSAGE + " != ''";
        Cursor rencentChatCursor = cr.query(URI_CHATFRIEND, null, where ,
                new String[] { FIRST_LETTER_BLACK_LIST },  LAST_TIME + " DESC");

        if (null != rencentChatCursor) {
            // Rows come from parseChatFriend with their _id, so the save below updates the
            // existing row instead of inserting.
            while (rencentChatCursor.moveToNext()) {
                ChatFriend chatFriend = ChatFriend.parseChatFriend(rencentChatCursor);
                chatFriend.lastMsg = "";
                chatFriend.counter = 0;
                chatFriend.lastTime = 0;
                // An empty last message takes the row out of the recent-chat selection used here
                // and in getRecentChatCursor.
                chatFriend.updateOrAddChatFriend(cr);
                // Message history is removed through DBHelper by uid.
                DBHelper.deleteChatMsg(cr, chatFriend.uid + "");
            }

            rencentChatCursor.close();
        }
    }
    
    /**
     * Counts the rows the recent-chat list would show by loading them and taking the cursor count.
     */
    public static int getCountRecentChatMsg(ContentResolver cr) {
        String where = FIRST_LETTER + "!=? and " + LAST_MESSAGE + " != ''";
        Cursor countCursor = cr.query(URI_CHATFRIEND, null, where ,
                new String[] { FIRST_LETTER_BLACK_LIST },  LAST_TIME + " DESC");
        // The sort order has no effect on the count.
        int countNum = countCursor.getCount();
        countCursor.close();
        return countNum;
    }
    
    
    /**
     * The method is used for testing if the uid is in your friend list.
     * @param uid : the uid for testing;
     * @return   the row id of the friend, or -1 if not found;
     */
    public static int containsUid(ContentResolver cr, int uid) {
        // Returns the _id of the first row with this uid, or -1; callers treat any value up to 0
        // as absent.
        int index = -1;

        Cursor cursor = cr.query(URI_CHATFRIEND, new String[] {
                FRIEND_ID
        }, UID + "=" + uid, null, null);

        // Only the first match is read even if the uid appears more than once.
        if (cursor.moveToNext()) {
            index = cursor.getInt(0);
        }

        cursor.close();
        return index;
    }
    
    /**
     * Removes location-only rows that are not followed, not blacklisted, not concerned and have no
     * last message, so any row with conversation history or a relation flag survives.
     */
    public static void deleteLocationChatFriend(ContentResolver cr) {
        Uri uri = URI_CHATFRIEND;
        // The last-message test covers both NULL and empty text.
        String where = FRIEND_TYPE + "=" + TYPE_LOCATION_FRIEND + " and " + ATTENTION + " != " + ATTENTION_STATUS
                + " and " + IS_BLACK + " != 1 and " + CONCERNED + " != " + CONCERNED_STATUS + " and (" + LAST_MESSAGE + " IS NULL or "
                + LAST_MESSAGE + " == '')";
        
        cr.delete(uri, where, null);
    }
    
    /**
     * delete friend except location friend
     * 
     * @param cr
     */
    public static void deleteNoneLocationChatFriend(ContentResolver cr) {
        // Deletes every row whose type is not location friend, including friends, requests and
        // blacklisted rows.
        Uri uri = URI_CHATFRIEND;
        String where = FRIEND_TYPE + "!=" + TYPE_LOCATION_FRIEND;
        cr.delete(uri, where, null);
    }
    
    /**
     * Friend type of the first row with this uid, or -1 when there is none.
     */
    public static int getFriendType(ContentResolver cr, int uid) {
        Cursor cursor = cr.query(URI_CHATFRIEND, null, UID + "=" + uid, null, null);

        int friendType;
        // The cursor is closed on both branches before returning.
        if (cursor.moveToNext()) {
            friendType = DataUtils.getCursorInt(cursor, FRIEND_TYPE);
            cursor.close();
        } else {
            friendType = -1;
            cursor.close();
        }

        return friendType;
    }
    
    /**
     * Profile fields live in the same row, so deleting the row also removes them.
     */
    public static void deleteChatFriendAndProfile(ContentResolver cr, int uid) {
        String where = UID + " = " + uid;
        // 删除联系人
        cr.delete(URI_CHATFRIEND, where, null);
    }
    
    /**
     * Ends the friendship but keeps the row: type becomes location friend, friend_time becomes 0
     * and the remark name is cleared.
     */
    public static void deleteFriendShip(ContentResolver cr, int uid) {
        String where = UID + " = " + uid;
        ContentValues cv = new ContentValues();
        // Location friend type puts the row back into deleteLocationChatFriend's reach if it has
        // no other flags or history.
        cv.put(FRIEND_TYPE, TYPE_LOCATION_FRIEND);
        cv.put(FRIEND_TIME, 0);
        cv.put("remarkName","");
        cr.update(URI_CHATFRIEND, cv, where, null);
    }
    
    //获得用户状态（陌生人/朋友）
    public static int getFriendType(ContentResolver cr, String jid) {
        // Friend type of the first row with this jid, or -1 when none matches.
        Cursor cursor = cr.query(URI_CHATFRIEND, null, JID + "=?", new String[] { String.valueOf(jid) }, null);
        int friendType = -1;
        if (cursor.moveToNext()) {
            // get current friend type
            friendType = DataUtils.getCursorInt(cursor, FRIEND_TYPE); 
        }
        cursor.close();
        return friendType;
    }

    /**
     * First row with this uid as a fully parsed ChatFriend, or null when none matches.
     */
    public static ChatFriend getChatFriendByUid(ContentResolver cr, int uid) {
        Cursor cursor = cr.query(URI_CHATFRIEND, null, UID + "=" + uid, null, null);

        ChatFriend chatFriend = null;

        // parseChatFriend needs every column, hence the null projection in the query.
        if (cursor.moveToNext()) {
            chatFriend = ChatFriend.parseChatFriend(cursor);
        }

        cursor.close();
        return chatFriend;
    }
    
    /**
     * 若不存在则先添加为位置好友，再发送加朋友请求并关闭当前页面
     * @param context 必须是BaseActivity
     */
    public static void inviteAndAddFriend(final Context context
    		, Profile profile
    		, Relation.FriendShipType friendType
    		, String hiMsg) {
		// 如果该好友不存在则自动添加进chat_friend表
    	if (containsUid(context.getContentResolver(), profile.uid) <= 0) {
			// Unknown users are inserted as location friends first so the request flow below finds
			// a stored row.
			ChatFriend friend = new ChatFriend();
			friend.profile = profile;
			friend.initByProfile();
			friend.friendType = ChatFriend.TYPE_LOCATION_FRIEND;
			friend.updateOrAddChatFriend(context.getContentResolver());
		}
        // Sets the type on the caller's profile object before it is passed on.
        profile.friendShipType = friendType;
		// The cast needs a BaseActivity, and the finish call below needs an Activity; since
		// sendAskMsgToFriend returns true, the toast is shown on every call that gets this far.
		if (ChatFriend.sendAskMsgToFriend((BaseActivity)context
				, profile, friendType, hiMsg)) {
			int toastResId = R.string.have_send_Ask;
			SU.showOwnToast(context, toastResId);
		}
		((Activity) context).finish();
    }
    
    /**
     * @param cr
     * @param uid
     * @param context
     * @param isBlack   true:加入黑名单; false:从黑名单恢复
     */
    public static void setBlackFriend(ContentResolver cr,
            int uid, Context context ,boolean isBlack , boolean isNeedToast) {
        // Sets is_black for every row with this uid; blacklisting also demotes the row to a
        // location friend, while unblocking leaves the type as it is.
        ContentValues cValues = new ContentValues();
        cValues.put(IS_BLACK, isBlack ? 1 : 0);
        // Demoting at block time means the user drops out of the friend lists, which select on
        // TYPE_FRIEND.
        if (isBlack) {
            cValues.put(FRIEND_TYPE, ChatFriend.TYPE_LOCATION_FRIEND);
        }
        cr.update(URI_CHATFRIEND, cValues, UID + "=" +  uid, null);
        
        // The toast needs both a context and the flag.
        if ((null != context) && isNeedToast) {
            if (isBlack) {
                SU.showOwnToast(context, R.string.set_black_status_success);
            } else {
                SU.showOwnToast(context, R.string.un_black_status_success);
            }
        }
        
        Log.d(TAG, "setBlackFriend: friendUid:"+uid+",flag:"+isBlack);
    }

    /**
     * @param cr
     * @param friend
     * @param context
     * @param isBlack   true:加入黑名单; false:从黑名单恢复
     */
    public static void setBlackFriend(ContentResolver cr, ChatFriend friend, Context context, boolean isBlack,boolean needShowToast) {
        
        // A user with no row is inserted already blacklisted, with a success toast; isBlack and
        // needShowToast are not consulted on this path.
        if ((ChatFriend.containsUid(cr, friend.uid)) < 0) {
            friend.isBlack = SETBLACKSTATUS;
            friend.updateOrAddChatFriend(cr);
            SU.showOwnToast(context, R.string.set_black_status_success);
        } else {
            // When blocking a stored row, the remark name is dropped, the name falls back to the
            // nick name, the row is demoted and unfollowed, and it is saved before the flag is
            // written; friend.profile must be non-null here.
            if (isBlack) {
                friend.profile.remarkName = "";
                friend.displayName = friend.profile.nickName;
                friend.friendType = TYPE_LOCATION_FRIEND;
                friend.attention = UNATTENTION_STATUS;
                
                friend.updateOrAddChatFriend(cr);
            }
            // Writes is_black and shows any toast through the uid-based overload.
            setBlackFriend(cr, friend.uid, context, isBlack,needShowToast);
        }
    }
    
    /**
     * 获取比当前字母小的好友的个数
     *  @param cr 数据库
     * @param firstLetter
     */
    public static int getFirstLetterCount(ContentResolver cr, String firstLetter) {
        // Counts friend rows whose first letter sorts before the given one, e.g. friend rows with
        // keys A, B, C and ZZZZZA and the argument "c" give 2.
        int firstLetterCount = 0;
        // The argument is uppercased to match the stored keys; with a plain string comparison the
        // marker keys sort after every single letter.
        Cursor cursor = cr.query(URI_CHATFRIEND, new String[]{"COUNT(1)"}, FRIEND_TYPE + "=0 AND " + FIRST_LETTER + "<?", new String[] { firstLetter.toUpperCase() }, null);
        cursor.moveToNext();
        firstLetterCount = cursor.getInt(0);
        cursor.close();
        return firstLetterCount;
    }

    //获得所有好友的未读条数
    public static int getUnreadbleChatMsg(ContentResolver cr) {
        // Total unread count summed over the rows the recent-chat list shows.
        Uri uri = URI_CHATFRIEND;
        Cursor cursor = cr.query(uri, new String[] { "SUM(" + ChatFriend.COUNTER + ")" }, FIRST_LETTER
                + "!=? and " + LAST_MESSAGE + " != ''", new String[] { FIRST_LETTER_BLACK_LIST }, null);

        int counter = 0;

        // An aggregate query yields one row even when nothing matches; SQLite's SUM is NULL in
        // that case.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            counter = cursor.getInt(0);
        }
        cursor.close();
        return counter;
    }
    
    /**
     * Marks the user as followed with the current time: an unknown user is inserted from the given
     * object, a stored one gets only the attention columns updated. The toast is always shown.
     */
    public static void followFriends(ContentResolver cr, Context context, ChatFriend friend) {
        int index = ChatFriend.containsUid(cr, friend.uid);
        // containsUid gives -1 for an absent uid, so only that case inserts.
        if (index < 0) {
            friend.attention = ATTENTION_STATUS;
            friend.attentionTime = System.currentTimeMillis();
            friend.updateOrAddChatFriend(cr);
        } else {
            String where = UID + " = " + friend.uid;
            ContentValues cv = new ContentValues();
            cv.put(ChatFriend.ATTENTION, ChatFriend.ATTENTION_STATUS);
            cv.put(ChatFriend.ATTENTION_TIME, System.currentTimeMillis());
            cr.update(URI_CHATFRIEND, cv, where, null);
        }

        SU.showOwnToast(context, R.string.attention_firend_alert);
    }
    
    /**
     * Clears the follow flag for this uid; a row that is not a friend, or has no type at all, also
     * loses its remark name.
     */
    public static void cancelFriendsFollow(ContentResolver cr, Context context, int uid,boolean isNeedToast) {
        String where = UID + " = " + uid;
        ContentValues cv = new ContentValues();
        cv.put(ChatFriend.ATTENTION, ChatFriend.UNATTENTION_STATUS);
        int friendType = getFriendType(cr, uid);
        // getFriendType returns -1 for a missing uid, which also takes this branch; the update
        // then changes nothing.
        if(friendType != ChatFriend.TYPE_FRIEND){
                       cv.put("remarkName","");
        }
        
        cr.update(URI_CHATFRIEND, cv, where, null);

        if (isNeedToast) {
        	SU.showOwnToast(context, R.string.cancle_attention_friend_alert);
        }
    }

    /**
     * True only when a row with this uid exists and its attention column equals ATTENTION_STATUS.
     */
    public static boolean getAttentionStatusByUid(ContentResolver cr, Context mContext, int uid) {
        boolean isAttention = false;
        Cursor cursor = cr.query(URI_CHATFRIEND, null, UID + "=" + uid, null, null);

        if (cursor.moveToNext()) {
            int attentStatus = DataUtils.getCursorInt(cursor,ATTENTION);
            isAttention = attentStatus == ATTENTION_STATUS;
            cursor.close();
        }else{
            cursor.close();
        }

        return isAttention;
    }
    
    /**
     * Sets only the blacklist flag, leaving friend type and names untouched, unlike
     * setBlackFriend.
     */
    public static void setStrangeBlackList(ContentResolver cr, int uId) {
        String where = UID + " = " + uId;
        ContentValues cv = new ContentValues();
        cv.put(ChatFriend.IS_BLACK, SETBLACKSTATUS);
        cr.update(URI_CHATFRIEND, cv, where, null);
    }
    
    /**
     * Clears only the blacklist flag for this uid.
     */
    public static void cancleStrangeBlackList(ContentResolver cr, int uId) {
        String where = UID + " = " + uId;
        ContentValues cv = new ContentValues();
        cv.put(ChatFriend.IS_BLACK, UNBLACKSTATUS);
        cr.update(URI_CHATFRIEND, cv, where, null);
    }
    
    /**
     * All followed rows fully parsed, in provider order, with no hidden-profile filter.
     */
    public static ArrayList<ChatFriend> getFollowFriends(ContentResolver cr) {
        ArrayList<ChatFriend> ChatFriendList = new ArrayList<ChatFriend>();
        String where = ATTENTION + " = " + ATTENTION_STATUS;
        Cursor cursor = cr.query(URI_CHATFRIEND, null, where, null, null);
        while (cursor.moveToNext()) {
            ChatFriend friend = ChatFriend.parseChatFriend(cursor);
            ChatFriendList.add(friend);
        }
        cursor.close();
        return ChatFriendList;
    }

    /**
     * to check if given uid is belong to black friend.
     * @param cr - ContentResolver
     * @param uid - the uid to check
     * @return if the uid is belong to black friend, return true, otherwise return false.
     */
	public static boolean isBlackFriend(ContentResolver cr, int uid) {
		// To validate the UID whether in blacklist.
		ChatFriend friend = ChatFriend.getChatFriendByUid(cr, uid);
		// A missing row counts as not blacklisted.
		return friend != null && friend.isBlack == ChatFriend.SETBLACKSTATUS;
	}
	
	/**
	 * Maps an object to a FRIENDS_OF group, or -1 for null or no relation. A friend who is also
	 * followed or concerned gives FRIENDS_OF_MULTI; otherwise friend, then followed, then
	 * concerned is checked in that order.
	 */
	public static int getFriendListOfType(ChatFriend model) {
		int type = -1;
		if (null != model) {
			// Example: friendType 0 with attention 1 gives FRIENDS_OF_MULTI (4); friendType 1 with
			// attention 0 and concerned 1 gives FRIENDS_OF_CONCERNED (3).
			if ((TYPE_FRIEND == model.friendType)&&((ATTENTION_STATUS == model.attention) || (CONCERNED_STATUS == model.concerned))) {
				type = ChatFriend.FRIENDS_OF_MULTI;
			} else if (TYPE_FRIEND == model.friendType) {
				type = ChatFriend.FRIENDS_OF_FRIEND;
			} else if (ATTENTION_STATUS == model.attention) {
				type = ChatFriend.FRIENDS_OF_ATTENTION;
			} else if (CONCERNED_STATUS == model.concerned) {
				type = ChatFriend.FRIENDS_OF_CONCERNED;
			}
		}
		return type;
	}    
}
