/*
 * Holds one contact row and converts it to and from the friend table reached through ChatFriend.
 * getFriendByUid queries with the shared projection and hands each row to parserCursor, while
 * toContentValuesWithContact builds the values for a write from a subset of the fields.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvara.common.log.Log;

public class Friend {
	public int id;
	public int contactId;
	public int uid;
	public String displayName;
	public int icon;
	public String mobile;
	public String jid;
	public long lastOnlineTime;
	public String firstLetter;
	public String vid;
	public int friendType;
	public String remarkName;
	public String avatarFileIds;
	public String signature;
	
	/**
	 * Picks the first non-empty of remarkName, displayName, vid and mobile; TextUtils.isEmpty
	 * treats null and "" alike, so a remarkName of "" with displayName "Ann" yields "Ann", and all
	 * four empty yields "Unknow".
	 */
	public String getPossibleName() {
		String name = "Unknow";
		if (!TextUtils.isEmpty(remarkName)) {
			name = remarkName;
		} else if (!TextUtils.isEmpty(displayName)) {
			name = displayName;
		} else if (!TextUtils.isEmpty(vid)) {
			name = vid;
		} else if (!TextUtils.isEmpty(mobile)) {
			name = mobile;
		}
		return name;
	}

	/**
	 * Has no remarkName column; parserCursor reads it only when the cursor has it, so a cursor
	 * built on this projection leaves remarkName null.
	 */
	public static String projection[] = {ChatFriend.FRIEND_ID,
			ChatFriend.DISPLAY_NAME, ChatFriend.ICON,
			ChatFriend.CONTACT_ID, ChatFriend.MOBILE, ChatFriend.JID,
			ChatFriend.LAST_ONLINE_TIME, ChatFriend.FIRST_LETTER, "vid",
			"uid", "friendType"
			};
	
	/**
	 * Returns null after logging when friend is null. Only eight columns are written; id, jid,
	 * lastOnlineTime, remarkName, avatarFileIds and signature are left out, so a write through
	 * these values does not touch them.
	 */
	public static ContentValues toContentValuesWithContact(Friend friend){
		ContentValues values = null;
		if (friend == null) {
			Log.e("Friend", "Invalid param. Friend: " + friend);
		} else {
			values = new ContentValues();
			values.put(ChatFriend.MOBILE, friend.mobile);
			values.put(ChatFriend.CONTACT_ID, friend.contactId);
			values.put(ChatFriend.DISPLAY_NAME, friend.displayName);
			values.put(ChatFriend.ICON, friend.icon);
			values.put(ChatFriend.FIRST_LETTER, friend.firstLetter);
			values.put("vid", friend.vid);
			values.put("uid", friend.uid);
			values.put("friendType", friend.friendType);
		}
		return values;
		
	}
	
	/**
	 * Every column it reads except remarkName must be in the cursor, since getColumnIndex gives -1
	 * for a missing one; avatarFileIds and signature are never read.
	 */
	public static Friend parserCursor(Cursor cursor){
		Friend friendItem = new Friend();
		friendItem.id = cursor.getInt(cursor.getColumnIndex(ChatFriend.FRIEND_ID));
		friendItem.contactId  = cursor.getInt(cursor.getColumnIndex(ChatFriend.CONTACT_ID));
		friendItem.displayName = cursor.getString(cursor.getColumnIndex(ChatFriend.DISPLAY_NAME));
		friendItem.icon = cursor.getInt(cursor.getColumnIndex(ChatFriend.ICON));
		friendItem.mobile = cursor.getString(cursor.getColumnIndex(ChatFriend.MOBILE));
		friendItem.jid = cursor.getString(cursor.getColumnIndex(ChatFriend.JID));
		friendItem.lastOnlineTime = cursor.getLong(cursor.getColumnIndex(ChatFriend.LAST_ONLINE_TIME));
		friendItem.firstLetter = cursor.getString(cursor.getColumnIndex(ChatFriend.FIRST_LETTER));
		friendItem.vid = cursor.getString(cursor.getColumnIndex("vid"));
		friendItem.uid = cursor.getInt(cursor.getColumnIndex("uid"));
		friendItem.friendType = cursor.getInt(cursor.getColumnIndex("friendType"));
		int remarkIndex = cursor.getColumnIndex("remarkName");
		if (remarkIndex >= 0) {
			friendItem.remarkName = cursor.getString(remarkIndex);
		}
		return friendItem;
	}
	
	public static Friend getFriendByUid(ContentResolver cr, int uid) {
		Friend result = null;
		// Only the first matching row is used; if no row matches, the method returns null.
		Cursor cursor = cr.query(ChatFriend.URI_CHATFRIEND, projection,
				  "uid=" + uid, null, null);
		while (cursor.moveToNext()) {
			result = parserCursor(cursor);
			 break;
		}
		cursor.close();
		return result;
	}
}
