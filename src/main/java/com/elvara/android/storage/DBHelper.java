/*
 * Builds content URIs for the chat provider and wraps ContentResolver queries, inserts, updates
 * and deletes for chat friends and chat messages. Every URI starts from ChatProvider.CONTENT_URI
 * and adds one path word, such as message, chatFriend or media_status_path, followed by optional
 * id segments; the query and write helpers pass these URIs to the resolver. Read helpers walk the
 * returned Cursor into ChatFriend, Friend or ChatMsg objects through the parse methods of those
 * classes and close the cursor before returning. Most methods log and return null, false, 0 or an
 * empty value when the resolver or a key argument is missing.
 */
package com.elvara.android.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Friend;
import com.elvara.common.log.Log;

import java.util.ArrayList;

/**
 * Stateless holder of static helpers; the only field is the log tag.
 */
public class DBHelper {
	private static final String TAG = "DBHelper";

	/**
	 * The two segments are appended only when both are non-empty; if either is null or empty the
	 * bare lastMsg path is returned. For example, ("c1", "2") gives CONTENT_URI/lastMsg/c1/2,
	 * while ("c1", null) gives CONTENT_URI/lastMsg.
	 */
	public static Uri mkLastChatMsgUri(String msgCode, String sendStatus) {
		Uri lastMsgUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"lastMsg");
		if (msgCode != null && msgCode.length() >= 1 && sendStatus != null
				&& sendStatus.length() >= 1) {
			lastMsgUri = Uri.withAppendedPath(
					Uri.withAppendedPath(lastMsgUri, msgCode), sendStatus);
		}
		return lastMsgUri;
	}

	/**
	 * Unlike the message and chatFriend builders, this one returns null for a null or empty jid
	 * instead of falling back to the bare friendJid path.
	 */
	public static Uri mkFriendJidUri(String friendJid) {
		Uri mkFriendUri = null;
		if (friendJid == null || friendJid.length() <= 0) {
			Log.e(TAG, "param invalid, friendJid: " + friendJid);
			return mkFriendUri;
		}

		mkFriendUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"friendJid");
		mkFriendUri = Uri.withAppendedPath(mkFriendUri, friendJid);
		return mkFriendUri;
	}

	/**
	 * A null or empty uid yields the bare message path, which the insert and notify calls below
	 * use. A uid of "42" yields CONTENT_URI/message/42.
	 */
	public static Uri mkChatMsgUri(String uid) {
		Uri chatMsgUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"message");
		if (uid != null && uid.length() >= 1) {
			chatMsgUri = Uri.withAppendedPath(chatMsgUri, uid);
		}
		return chatMsgUri;
	}

	/**
	 * Returns null for a null or empty code; otherwise the result is CONTENT_URI/msgCode/<code>.
	 */
	public static Uri mkChatMsgCodeUri(String msgCode) {
		Uri chatMsgMsgCodeUri = null;
		if (msgCode == null || msgCode.length() <= 0) {
			Log.e(TAG, "param invalid, msgCode: " + msgCode);
			return chatMsgMsgCodeUri;
		}

		chatMsgMsgCodeUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"msgCode");
		chatMsgMsgCodeUri = Uri.withAppendedPath(chatMsgMsgCodeUri, msgCode);
		return chatMsgMsgCodeUri;
	}

	/**
	 * With a null or empty id the result is the bare chatFriend path, which the list queries,
	 * inserts and update-all calls use.
	 */
	public static Uri mkChatFriendUri(String friendId) {
		Uri chatFriendUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"chatFriend");
		if (friendId != null && friendId.length() >= 1) {
			chatFriendUri = Uri.withAppendedPath(chatFriendUri, friendId);
		}
		return chatFriendUri;
	}

	/**
	 * Only a positive uid is appended, so 0 or a negative value gives the bare unsendOut path. For
	 * example, 7 gives CONTENT_URI/unsendOut/7.
	 */
	public static Uri mkUnsendOutMsgUri(int friendUid) {
		Uri unsentUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"unsendOut");
		if (friendUid > 0) {
			unsentUri = Uri.withAppendedPath(unsentUri, String
					.valueOf(friendUid));
		}
		return unsentUri;
	}

	/**
	 * 
	 * mkSendStateUri: 消息发送状态更新的Uri
	 * 
	 * @param msgCode
	 * @param sendState
	 * @return
	 */
	public static Uri mkSendStateUri(String msgCode, String sendState) {
		// Returns null unless both the code and the state are non-empty; the result is
		// CONTENT_URI/updateSendState/<code>/<state>.
		Uri uri = null;
		if (msgCode == null || msgCode.length() <= 0 || sendState == null
				|| sendState.length() <= 0) {
			Log.e(TAG, "param invalid, msgCode: " + msgCode + ", sendState: "
					+ sendState);
			return uri;
		}
		uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"updateSendState");
		uri = Uri.withAppendedPath(uri, msgCode);
		uri = Uri.withAppendedPath(uri, sendState);
		return uri;
	}

	/**
	 * 根据uid和msgCode生成本地数据库Uri
	 * 
	 * @param uid
	 * @param msgCode
	 * @return
	 */
	public static Uri mkChatMsgUri(String uid, String msgCode) {
		// The uid is required and the code is optional. ("42", "c1") gives
		// CONTENT_URI/message/42/c1, ("42", null) gives CONTENT_URI/message/42, and a null or
		// empty uid returns null.
		Uri uri = null;
		if (uid == null || uid.length() <= 0) {
			return uri;
		}
		uri = mkChatMsgUri(uid);
		if (msgCode != null && msgCode.length() >= 1) {
			uri = Uri.withAppendedPath(uri, msgCode);
		}
		return uri;
	}

	/**
	 * Accepts a status from -1 to 3 inclusive and returns null for anything else. The id segment
	 * is skipped when empty, but the status is always appended last. For example, ("abc", 2) gives
	 * CONTENT_URI/media_status_path/abc/2 and (null, 1) gives CONTENT_URI/media_status_path/1.
	 */
	public static Uri mkMediaStatusUri(String jidOrMsgCode, int mediaStatus) {
		Uri mediaStatusUri = null;
		if (mediaStatus < -1 || mediaStatus > 3) {
			Log.e(TAG, "param invalid, mediaStatus: " + mediaStatus);
			return mediaStatusUri;
		}
		mediaStatusUri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"media_status_path");
		if (!TextUtils.isEmpty(jidOrMsgCode)) {
			mediaStatusUri = Uri.withAppendedPath(mediaStatusUri, jidOrMsgCode);
		}

		mediaStatusUri = Uri.withAppendedPath(mediaStatusUri,
				String.valueOf(mediaStatus));
		return mediaStatusUri;
	}

	public static Uri mkMaybeFriendUri() {
		Uri uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
				"maybeFriend");
		return uri;
	}

	/**
	 * 
	 * getChatFriendList: 通过contentResolver获取本地所有最近聊过天的friend的列表
	 * 
	 * @param cr
	 * @return
	 */
	public static ArrayList<ChatFriend> getChatFriendList(ContentResolver cr) {
		// Queries the bare chatFriend path with every column, newest LAST_TIME first. A null
		// cursor or no rows yields an empty list rather than null.
		ArrayList<ChatFriend> chatFriendList = new ArrayList<ChatFriend>();
		StringBuffer orderby = new StringBuffer(50);
		orderby.append(ChatFriend.LAST_TIME).append(" DESC");
		Cursor cursor = cr.query(mkChatFriendUri(null), null, null, null,
				orderby.toString());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					chatFriendList.add(ChatFriend.parseChatFriend(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return chatFriendList;
	}

	/**
	 * Same shape as getChatFriendList, but it reads the lastMsg path built with no code or status.
	 * Each row is still parsed as a ChatFriend.
	 */
	public static ArrayList<ChatFriend> getLastChatMsgList(ContentResolver cr) {
		ArrayList<ChatFriend> chatFriendList = new ArrayList<ChatFriend>();
		StringBuffer orderby = new StringBuffer(50);
		orderby.append(ChatFriend.LAST_TIME).append(" DESC");
		Cursor cursor = cr.query(mkLastChatMsgUri(null, null), null, null,
				null, orderby.toString());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					chatFriendList.add(ChatFriend.parseChatFriend(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return chatFriendList;
	}

	/**
	 * 
	 * getChatFriend: 通过contentResolver获取本地指定friend对象
	 * 
	 * @param cr
	 * @param friendId
	 * @return
	 */
	public static ChatFriend getChatFriend(ContentResolver cr, String friendId) {
		// Returns null only for bad arguments. When the query finds no row, the freshly
		// constructed empty ChatFriend is returned; when it finds several, each overwrites the
		// previous one, so the last row wins.
		if (cr == null || friendId == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", friendId: " + friendId);
			return null;
		}
		ChatFriend chatFriendItem = new ChatFriend();
		Cursor cursor = cr.query(mkChatFriendUri(friendId), null, null, null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					chatFriendItem = ChatFriend.parseChatFriend(cursor);
					Log.w(TAG, "dbHelper:" + chatFriendItem.jid);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return chatFriendItem;
	}

	/**
	 * 获取好友列表 返回内容Friend
	 * 
	 * @param resolver
	 * @return
	 */
	public static ArrayList<Friend> getFriendList(ContentResolver resolver) {
		// A null resolver returns null, while an empty result returns an empty list. Rows are
		// limited to Friend.projection and sorted by first letter, then by friend id.
		if (resolver == null) {
			Log.e(TAG, "Invalid param. resolver: " + resolver);
			return null;
		}
		ArrayList<Friend> friendItemList = new ArrayList<Friend>();
		StringBuffer orderby = new StringBuffer(50);
		orderby.append(ChatFriend.FIRST_LETTER).append(" ASC, ").append(
				ChatFriend.FRIEND_ID).append(" ASC");
		Cursor cursor = resolver.query(mkChatFriendUri(null),
				Friend.projection, null, null, orderby.toString());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Friend friendItem = Friend.parserCursor(cursor);
					friendItemList.add(friendItem);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return friendItemList;
	}

	/**
	 * 获取好友数目
	 * 
	 * @param resoler
	 * @return
	 */
	public static int getFriendCount(ContentResolver resoler) {
		// Counts rows on the chatFriend path whose FIRST_LETTER column is not "ZZZZZZZ". Only the
		// JID column is requested, since the rows are counted but never read.
		int count = 0;
		if (null == resoler) {
			Log.e(TAG, "Invalid param. resolver: " + resoler);
			return 0;
		}

		StringBuffer orderby = new StringBuffer(50);
		orderby.append(ChatFriend.FIRST_LETTER).append(" ASC, ").append(
				ChatFriend.FRIEND_ID).append(" ASC");
		Cursor cursor = resoler.query(mkChatFriendUri(null),
				new String[] { ChatFriend.JID },
				ChatFriend.FIRST_LETTER + "!=?", new String[] { "ZZZZZZZ" },
				orderby.toString());
		// The cursor is used without a null check here, unlike the list helpers above.
		count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * 获取好友列表 返回好友列表的同时，将黑名单用户也过滤掉了 返回内容Friend
	 * 
	 * @param resolver
	 * @return
	 */
	public static ArrayList<Friend> getFriendExcludeBlackList(
			ContentResolver resolver) {
		// The filter and ordering match getFriendCount, so the size of this list agrees with that
		// count for the same data.
		if (resolver == null) {
			Log.e(TAG, "Invalid param. resolver: " + resolver);
			return null;
		}
		ArrayList<Friend> friendItemList = new ArrayList<Friend>();
		StringBuffer orderby = new StringBuffer(50);
		orderby.append(ChatFriend.FIRST_LETTER).append(" ASC, ").append(
				ChatFriend.FRIEND_ID).append(" ASC");
		Cursor cursor = resolver.query(mkChatFriendUri(null),
				Friend.projection, ChatFriend.FIRST_LETTER + "!=?",
				new String[] { "ZZZZZZZ" }, orderby.toString());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Friend friendItem = Friend.parserCursor(cursor);
					friendItemList.add(friendItem);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return friendItemList;
	}

	/**
	 * 根据jid获取好友信息
	 * 
	 * @param resolver
	 * @param friendJid
	 * @return
	 */
	public static Friend getFriendInfoByJid(ContentResolver resolver,
			String friendJid) {
		// Returns null for bad arguments or when no row matches. With several matching rows the
		// last one parsed is kept.
		Friend friendItem = null;

		if (resolver == null || friendJid == null || friendJid.length() < 1) {
			Log.e(TAG, "Invalid param. resolver: " + resolver + ", friendId: "
					+ friendJid);
			return friendItem;
		}
		Cursor cursor = resolver.query(mkFriendJidUri(friendJid), null, null,
				null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					friendItem = Friend.parserCursor(cursor);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return friendItem;
	}

	/**
	 * 
	 * getChatMsgList: 通过contentResolver获取本地聊天主消息列表
	 * 
	 * @param cr
	 * @param uid
	 * @return
	 */
	public static ArrayList<ChatMsg> getChatMsgList(ContentResolver cr,
			String uid) {
		// A null uid returns null, but an empty uid is passed on, and mkChatMsgUri then queries
		// the bare message path. Rows come back in ascending _id order.
		if (cr == null || uid == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", uid: " + uid);
			return null;
		}

		ArrayList<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();

		// 排序，_id升序
		String orderby = "_id ASC";

		Cursor cursor = cr.query(mkChatMsgUri(uid), null, null, null, orderby);
		// 移到数据库的第一个元素
		if (cursor.moveToFirst()) {
			do {
				ChatMsg cmi = ChatMsg.parserCursor(cursor);
				chatMsgList.add(cmi);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatMsgList;
	}

	/**
	 * 通过msgCode获取对应的ChatMsg
	 * 
	 * @param cr
	 * @param msgCode
	 * @return
	 */
	public static ChatMsg getChatMsg(ContentResolver cr, String msgCode) {
		if (cr == null || msgCode == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", msgCode: " + msgCode);
			return null;
		}
		// Builds CONTENT_URI/message/friendId/<msgCode> with the literal word friendId as the uid
		// segment, so the lookup depends on the code segment. An empty code leaves only
		// CONTENT_URI/message/friendId.
		Uri uri = mkChatMsgUri("friendId", msgCode);
		Cursor cursor = cr.query(uri, null, null, null, null);
		ChatMsg cmi = null;
		// Walks every row and keeps the last one, or null when nothing matches.
		if (cursor.moveToFirst()) {
			do {
				cmi = ChatMsg.parserCursor(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cmi;
	}

	/**
	 * 根据消息code模糊匹配获得对应的消息
	 * 
	 * @param resolver
	 * @param messageId
	 * @return
	 */
	public static ChatMsg getChatMsgLike(ContentResolver resolver,
			String messageId) {
		// The id is wrapped as %id%, so any message whose code contains it as a substring matches.
		// Only the first row the provider returns is parsed, and no ordering is given.
		String selection = ChatMsg.CODE + " like ?";
		ChatMsg chatMsg = null;
		Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection,
				new String[] { "%" + messageId + "%" }, null);
		if (cursor.moveToFirst()) {
			chatMsg = ChatMsg.parserCursor(cursor);
		}
		cursor.close();
		return chatMsg;
	}

	/**
	 * 根据消息id获取对应的消息
	 * 
	 * @param resolver
	 * @param msgId
	 * @return
	 */
	public static ChatMsg getChatMsg(ContentResolver resolver, int msgId) {
		// The id is concatenated straight into the selection, as in MSG_ID=5, with no selection
		// arguments. Only the first row is read.
		String selection = ChatMsg.MSG_ID + "=" + msgId;
		ChatMsg chatMsg = null;
		Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection,
				null, null);
		if (cursor.moveToFirst()) {
			chatMsg = ChatMsg.parserCursor(cursor);
		}
		cursor.close();
		return chatMsg;
	}

	/**
	 * A non-positive uid queries the bare unsendOut path. Rows are read with
	 * parserCursorForUnsent, not parserCursor, in ascending _id order.
	 */
	public static ArrayList<ChatMsg> getUnSentMessageList(
			ContentResolver cr, int friendUid) {
		if (cr == null) {
			Log.e(TAG, "Invalid param. cr: " + cr);
			return null;
		}

		ArrayList<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();

		// 排序，_id升序
		String orderby = "_id ASC";

		Cursor cursor = cr.query(mkUnsendOutMsgUri(friendUid), null, null, null,
				orderby);

		// 移到数据库的第一个元素
		if (cursor.moveToFirst()) {
			do {
				ChatMsg cmi = ChatMsg.parserCursorForUnsent(cursor);
				chatMsgList.add(cmi);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatMsgList;
	}

	/**
	 * Check if the friend has unsent message
	 * @return true if the friend has any unsent message
	 */
	public static boolean hasUnsentFriendMessage(ContentResolver cr, int friendUid) {
		// On a fresh cursor, moveToNext moves to the first row, so the result is true exactly when
		// at least one row exists.
		Cursor cursor = cr.query(mkUnsendOutMsgUri(friendUid), null, null, null,
				null);
		boolean ret = false;
		if (cursor.moveToNext()) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	/**
	 * 
	 * insertChatFriend: Insert new ChatFriend
	 * 
	 * @param cr
	 * @param chatFriend
	 * @return the last path segment of the inserted row's Uri
	 */
	public static String insertChatFriend(ContentResolver cr,
			ChatFriend chatFriend) {

		// Returns an empty string for bad arguments or when the insert returns no URI. Otherwise
		// it returns the last segment of the new row's URI.
		String _id = "";
		if (cr == null || chatFriend == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", ChatFriendItem: "
					+ chatFriend);
			return _id;
		}
		Uri uri = mkChatFriendUri(null);
		Uri newuri = cr.insert(uri, ChatFriend.toContentValues(chatFriend));

		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "insert ChatFriend - " + chatFriend.toString());
		}

		if (newuri != null) {
			_id = newuri.getLastPathSegment();
		}
		return _id;
	}

	/**
	 * 插入一条ChatMsg到LocalDatabase
	 * 
	 * @param cr
	 * @param cmi
	 * @return
	 */
	public static boolean insertChatMsg(ContentResolver cr, ChatMsg cmi) {

		// Inserts on the bare message path. Success is judged only by whether the provider
		// returned a URI.
		if (cr == null || cmi == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", ChatMsgItem: " + cmi);
			return false;
		}

		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "insert ChatMsg: " + cmi.toString());
		}

		Uri uri = mkChatMsgUri(null);
		Uri newuri = cr.insert(uri, ChatMsg.toContentValues(cmi));

		if (newuri != null) {
			return true;
		}
		return false;
	}

	/**
	 * Each updateChatFriendWith* wrapper builds a partial ContentValues for one group of columns
	 * and updates the row keyed by the friend's numeric id.
	 */
	public static boolean updateChatFriendWithAvatarHash(
			ContentResolver cr, ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithAvatarHash(chatFriend), chatFriend.id);
	}

	public static boolean updateChatFriendWithUnfinishMsg(
			ContentResolver cr, ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithUnfinishMsg(chatFriend), chatFriend.id);
	}

	public static boolean updateChatFriendWithCounter(
			ContentResolver cr, ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithCounter(chatFriend), chatFriend.id);
	}

	/**
	 * Clear all unread number
	 * 
	 * @param cr
	 * @return
	 */
	public static boolean updateClearCounter(ContentResolver cr) {
		// Passes -1 so updateChatFriend targets the bare chatFriend path, applying the cleared
		// counter values to that URI rather than to a single friend.
		return updateChatFriend(cr, ChatFriend
				.clearContentValuesWithCounter(), -1);
	}

	public static boolean updateChatFriendWithContact(
			ContentResolver cr, ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithContact(chatFriend), chatFriend.id);
	}

	/**
	 * Overload taking a Friend; it uses Friend's own contact values and id.
	 */
	public static boolean updateChatFriendWithContact(ContentResolver cr,
			Friend friend) {
		return updateChatFriend(cr, Friend.toContentValuesWithContact(friend),
				friend.id);
	}

	public static boolean updateChatFriendWithLastMsg(ContentResolver cr,
			ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithLastMsg(chatFriend), chatFriend.id);
	}

	public static boolean updateChatFriendWithLastOnline(
			ContentResolver cr, ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithLastOnline(chatFriend), chatFriend.id);
	}

	public static boolean updateChatFriendWithUid(ContentResolver cr,
			ChatFriend chatFriend) {
		return updateChatFriend(cr, ChatFriend
				.toContentValuesWithUid(chatFriend), chatFriend.id);
	}

	/**
	 * 更新本地数据库里的信息
	 * 
	 * @param resolver
	 * @param values
	 * @param friendId
	 *            a negative id updates all chat friends
	 * @return
	 */
	private static boolean updateChatFriend(ContentResolver resolver,
			ContentValues values, int friendId) {
		// Null values or a null resolver return false without calling the provider.
		if (resolver == null || values == null) {
			Log.w(TAG, "Invalid param. cr: " + resolver + ", ChatFriendItem: "
					+ values);
			return false;
		}

		int count = 0;

		// Any negative id swaps in the bare path. For example, 12 gives CONTENT_URI/chatFriend/12
		// and -1 gives CONTENT_URI/chatFriend.
		Uri uri = mkChatFriendUri(String.valueOf(friendId));
		if (friendId < 0) {
			uri = mkChatFriendUri(null);
		}

		// Provider exceptions are logged and leave count at 0, so the caller sees false.
		try {
			count = resolver.update(uri, values, null, null);
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "update ChatFriend, friendId: " + friendId);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * updateChatMsg: 更新一条消息内容
	 * 
	 * @param cr
	 * @param cmi
	 * @return
	 */
	public static boolean updateChatMsg(ContentResolver cr, ChatMsg cmi) {
		// The row is addressed by CONTENT_URI/message/<friendUid>/<code>, built from the message's
		// own fields via String.valueOf, so a null code becomes the text null.
		if (cr == null || cmi == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", ChatMsgItem: " + cmi);
			return false;
		}

		int count = 0;
		Uri uri = mkChatMsgUri(String.valueOf(cmi.friendUid), String
				.valueOf(cmi.code));
		try {
			ContentValues values = ChatMsg.toContentValues(cmi);

			count = cr.update(uri, values, null, null);
			// When the update touches zero rows or more than one, every row at that URI is deleted
			// and the values are inserted once. The return value still reflects the original
			// count, so a zero-row update returns false even after the insert.
			if (count != 1) {
				Log.w(TAG, "Delete the repeated rows..");
				cr.delete(uri, null, null);
				cr.insert(uri, values);
			}
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "update chatMsg: " + cmi.toString());
			}

			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return false;
	}

	/**
	 * 消息发送完成后，需要更新本地消息数据库，传入msgCode和需要变更的发送状态参数
	 * 
	 * @param cr
	 * @param msgCode
	 * @param sendStatus
	 *            新的发送状态
	 * @return
	 */
	public static boolean updateSendState(ContentResolver cr,
			String msgCode, String sendStatus) {
		// Matches codes with LIKE %code%, so every message whose code contains the given text gets
		// the new status. Returns true when at least one row changed.
		if (cr == null || msgCode == null || sendStatus == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", msgCode: " + msgCode
					+ ", sendState: " + sendStatus);
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put(ChatMsg.SEND_STATUS, sendStatus);

		int ret = cr.update(ChatMsg.URI_CHAT_MSG, cv, (ChatMsg.CODE
				+ " like ?"), new String[] { "%" + msgCode + "%" });
		if (ret < 1) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * deleteChatFriend: delete chat friend
	 * 
	 * @param cr
	 * @param friendId
	 * @return
	 */
	public static boolean deleteChatFriend(ContentResolver cr, String friendId) {
		// A null id deletes through the bare chatFriend path. The change notification on the bare
		// path is sent whether or not any row was removed, and before the count is checked.
		if (cr == null) {
			Log.e(TAG, "Invalid param. cr: " + cr);
			return false;
		}
		try {
			Uri uri = mkChatFriendUri(friendId);

			int cnt = cr.delete(uri, null, null);
			cr.notifyChange(mkChatFriendUri(null), null);
			if (cnt > 0) {
				return true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
		return false;
	}

	/**
	 * deleteChatMsg: 按uid删除ChatMsg
	 * 
	 * @param cr
	 * @param uid
	 * 
	 * @return
	 */
	public static boolean deleteChatMsg(ContentResolver cr, String uid) {
		if (cr == null) {
			Log.e(TAG, "Invalid param. cr: " + cr);
			return false;
		}
		try {
			// A null or empty uid makes the delete target the bare message path.
			Uri uri = mkChatMsgUri(uid);

			int cnt = cr.delete(uri, null, null);
			cr.notifyChange(mkChatMsgUri(null), null);
			if (cnt > 0) {
				return true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
		return false;
	}

	/*
	 * 
	 * deleteChatMsg: 删除一个uid对应的单条ChatMsg
	 * 
	 * @param cr
	 * 
	 * @param uid
	 * 
	 * @param msgCode
	 * 
	 * @return
	 */
	public static boolean deleteChatMsg(ContentResolver cr, String uid,
			String msgCode) {
		if (cr == null) {
			Log.e(TAG, "Invalid param. cr: " + cr);
			return false;
		}
		try {
			// A null or empty uid makes mkChatMsgUri return null, and the delete call then throws;
			// that exception is caught below and the method returns false.
			Uri uri = mkChatMsgUri(uid, msgCode);

			int cnt = cr.delete(uri, null, null);
			cr.notifyChange(mkChatMsgUri(null), null);
			if (cnt > 0) {
				return true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
		return false;
	}

	public static boolean isMessageReceived(ContentResolver cr,
			String msgCode) {
		// Looks up CONTENT_URI/msgCode/<code> and reports true if any row comes back. Each row is
		// parsed only to be tested against null.
		if (cr == null || msgCode == null || msgCode.length() < 1) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", msgCode: " + msgCode);
			return false;
		}

		Uri uri = mkChatMsgCodeUri(msgCode);
		Cursor cursor = cr.query(uri, null, null, null, null);
		ChatMsg cmi = null;
		if (cursor.moveToFirst()) {
			do {
				cmi = ChatMsg.parserCursor(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cmi != null ? true : false;

	}

	public static ChatMsg getLastMsgFromChatMsg(ContentResolver cr,
			String uid) {
		if (cr == null || uid == null || uid.length() < 1) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", friendId: " + uid);
			return null;
		}

		// 排序，_id降序
		String orderby = "_id DESC";

		ChatMsg cmi = null;
		Cursor cursor = cr.query(mkChatMsgUri(uid), null, null, null, orderby);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				cmi = ChatMsg.parserCursor(cursor);
			}
			cursor.close();
		}
		return cmi;
	}

	public static boolean updateLastMsgSendState(ContentResolver cr,
			String msgCode, String sendStatus) {
		if (cr == null || msgCode == null || sendStatus == null) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", msgCode: " + msgCode
					+ ", sendState: " + sendStatus);
			return false;
		}
		// Updates LAST_SEND_STATUS on chat-friend rows whose LAST_MSG_CODE contains the code,
		// using the same substring matching as updateSendState.
		ContentValues cv = new ContentValues();
		cv.put(ChatFriend.LAST_SEND_STATUS, sendStatus);

		int ret = cr.update(ChatFriend.URI_CHATFRIEND, cv,
				ChatFriend.LAST_MSG_CODE + " like ?",
				new String[] { "%" + msgCode + "%" });
		if (ret < 1) {
			return false;
		}
		return true;
	}

	/**
	 * Update media download status
	 * 
	 * @param cr
	 *            ContentResolver
	 * @param msgCode
	 *            String MessageId
	 * 
	 * @param mediaStatus
	 *            int MediaSatus
	 * @return Returns <code>true</code> if the media status update successful
	 */
	public static boolean updateMediaStatus(ContentResolver cr, String msgCode,
			int mediaStatus) {
		boolean ret = false;
		// Accepts -1, 1, 2 or 3. The value 0 passes mkMediaStatusUri's own range check but is
		// rejected here first.
		if (cr == null || msgCode == null || mediaStatus < -1
				|| mediaStatus == 0
				|| mediaStatus > 3) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", msgCode: " + msgCode
					+ ", mediaStatus: " + mediaStatus);
			return ret;
		}
		try {
			// The new status travels in the URI path and the ContentValues are left empty, so the
			// provider applies the change from the path alone. The number of updated rows is
			// ignored, and true means only that the update call did not throw.
			Uri uri = mkMediaStatusUri(msgCode, mediaStatus);
			if (uri != null) {
				Log.d(TAG, "the media status uri is: " + uri);
				cr.update(uri, new ContentValues(), null, null);
				ret = true;
			}
		} catch (Exception ex) {
			Log.w(TAG, "DB Exception", ex);
		}
		return ret;
	}

	/**
	 * Get the message list with the given media status
	 * 
	 * @param cr
	 *            ContentResolver
	 * @param jid
	 *            String the user own jid
	 * @param mediaStatus
	 *            int the media status, must be at least 1
	 * @return ArrayList<ChatMsg> the matching message list
	 */
	public static ArrayList<ChatMsg> getMediaStatusList(
			ContentResolver cr, String jid, int mediaStatus) {
		// Returns an empty list rather than null on bad arguments. A status below 1 is rejected
		// here, although mkMediaStatusUri would accept -1.
		if (cr == null || mediaStatus < 1) {
			Log.e(TAG, "Invalid param. cr: " + cr + ", jid: " + jid
					+ ", mediaStatus: " + mediaStatus);
			return new ArrayList<ChatMsg>();
		}
		ArrayList<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		// 排序，_id升序
		String orderby = "_id ASC";
		// A null or empty jid drops the id segment, giving CONTENT_URI/media_status_path/<status>.
		// Rows are parsed with parserCursorForUnsent in ascending _id order.
		Cursor cursor = cr.query(mkMediaStatusUri(jid, mediaStatus), null,
				null, null, orderby);
		if (cursor.moveToFirst()) {
			do {
				ChatMsg cmi = ChatMsg.parserCursorForUnsent(cursor);
				chatMsgList.add(cmi);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatMsgList;
	}

}
