package com.elvara.android.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's content provider on the authority com.elvara.android. It owns the kk_talk.db database
 * through ChatDBHelper and maps each path to a table: chatFriend, friendJid, lastMsg and
 * maybeFriend to chat_friend; message, msgCode, updateSendState, unsendOut and media_status_path
 * to chat_msg (the last two read chat_msg joined with chat_friend, so rows carry the friend's
 * jid); the other paths to the table of the same data class. Some paths carry values (a send
 * state, a media status) that the provider writes itself. A caller's selection is always wrapped
 * in parentheses, which PassThroughInfo.getAllCity relies on. Queries watch the table's base URI
 * and writes notify it; a batch runs in one transaction and notifies after it commits.
 */
public class ChatProvider extends ContentProvider {

	public static final String AUTHORITY = "com.elvara.android";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String DATABASE_NAME = "kk_talk.db";

	/** ChatDBHelper.onUpgrade handles versions 1 to 29. */
	private static final int DATABASE_VERSION = 30;

	private static final String PATH_CHAT_FRIEND = "chatFriend";

	private static final String PATH_MESSAGE = "message";

	/** The uid segment DBHelper.getChatMsg uses to look a message up by its code alone. */
	private static final String ANY_FRIEND = "friendId";

	/** chat_msg rows with the jid of their friend; each chat_friend uid is unique. */
	private static final String MSG_WITH_JID = "(SELECT chat_msg.*, chat_friend.jid AS jid"
			+ " FROM chat_msg JOIN chat_friend ON chat_msg.uid = chat_friend.uid)";

	private static final int CHAT_FRIEND = 1;
	private static final int CHAT_FRIEND_ID = 2;
	private static final int FRIEND_JID = 3;
	private static final int LAST_MSG = 4;
	private static final int LAST_MSG_STATUS = 5;
	private static final int MAYBE_FRIEND = 6;
	private static final int MESSAGE = 7;
	private static final int MESSAGE_UID = 8;
	private static final int MESSAGE_UID_CODE = 9;
	private static final int MSG_CODE = 10;
	private static final int UNSEND_OUT = 11;
	private static final int UNSEND_OUT_UID = 12;
	private static final int UPDATE_SEND_STATE = 13;
	private static final int MEDIA_STATUS = 14;
	private static final int MEDIA_STATUS_KEY = 15;
	/** A plain table is TABLE + its index in TABLES; with a row id it is TABLE_ID + the index. */
	private static final int TABLE = 100;
	private static final int TABLE_ID = 200;

	/** Path and table of the data classes that use the provider on a whole table. */
	private static final String[][] TABLES = { { "gift", "gift" }, { "photo", "photo" },
			{ "adMsg", "ad_msg" }, { "notificationMsg", "notification_msg" },
			{ "passThroughInfo", "passthrough_info" }, { "config", "config" },
			{ "dynamic_phiz", "dynamic_phiz" } };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI(AUTHORITY, PATH_CHAT_FRIEND, CHAT_FRIEND);
		sMatcher.addURI(AUTHORITY, PATH_CHAT_FRIEND + "/*", CHAT_FRIEND_ID);
		sMatcher.addURI(AUTHORITY, "friendJid/*", FRIEND_JID);
		sMatcher.addURI(AUTHORITY, "lastMsg", LAST_MSG);
		sMatcher.addURI(AUTHORITY, "lastMsg/*/*", LAST_MSG_STATUS);
		sMatcher.addURI(AUTHORITY, "maybeFriend", MAYBE_FRIEND);
		sMatcher.addURI(AUTHORITY, PATH_MESSAGE, MESSAGE);
		sMatcher.addURI(AUTHORITY, PATH_MESSAGE + "/*", MESSAGE_UID);
		sMatcher.addURI(AUTHORITY, PATH_MESSAGE + "/*/*", MESSAGE_UID_CODE);
		sMatcher.addURI(AUTHORITY, "msgCode/*", MSG_CODE);
		sMatcher.addURI(AUTHORITY, "unsendOut", UNSEND_OUT);
		sMatcher.addURI(AUTHORITY, "unsendOut/*", UNSEND_OUT_UID);
		sMatcher.addURI(AUTHORITY, "updateSendState/*/*", UPDATE_SEND_STATE);
		// "*" rather than "#": the status may be -1.
		sMatcher.addURI(AUTHORITY, "media_status_path/*", MEDIA_STATUS);
		sMatcher.addURI(AUTHORITY, "media_status_path/*/*", MEDIA_STATUS_KEY);
		for (int i = 0; i < TABLES.length; i++) {
			sMatcher.addURI(AUTHORITY, TABLES[i][0], TABLE + i);
			sMatcher.addURI(AUTHORITY, TABLES[i][0] + "/#", TABLE_ID + i);
		}
	}

	private ChatDBHelper mDbHelper;

	/** Set while applyBatch runs on this thread; writes then collect their URIs here. */
	private final ThreadLocal<Set<Uri>> mBatchNotify = new ThreadLocal<Set<Uri>>();

	/** What a URI resolves to: the table, the rows it selects and the values its path carries. */
	private static class Route {
		String table;
		String where;
		List<String> args = new ArrayList<String>();
		ContentValues values;
		Uri notifyUri;

		Route(String table, String path) {
			this.table = table;
			this.notifyUri = Uri.withAppendedPath(CONTENT_URI, path);
		}

		Route where(String clause, String... whereArgs) {
			where = where == null ? clause : where + " AND " + clause;
			for (String arg : whereArgs) {
				args.add(arg);
			}
			return this;
		}

		Route value(String column, String value) {
			if (values == null) {
				values = new ContentValues();
			}
			values.put(column, value);
			return this;
		}
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new ChatDBHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		return true;
	}

	/**
	 * Resolves a URI. forQuery picks the joined view for unsendOut and media_status_path, where
	 * the middle segment of media_status_path is then a friend's jid; for writes it is a message
	 * code.
	 */
	private Route route(Uri uri, boolean forQuery) {
		List<String> seg = uri.getPathSegments();
		int match = sMatcher.match(uri);
		switch (match) {
		case CHAT_FRIEND:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND);
		case CHAT_FRIEND_ID:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND).where(ChatFriend.FRIEND_ID + "=?", seg.get(1));
		case FRIEND_JID:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND).where(ChatFriend.JID + "=?", seg.get(1));
		case LAST_MSG:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND).where(ChatFriend.LAST_MESSAGE + "!=''");
		case LAST_MSG_STATUS:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND).where(ChatFriend.LAST_MSG_CODE + "=?", seg.get(1))
					.value(ChatFriend.LAST_SEND_STATUS, seg.get(2));
		case MAYBE_FRIEND:
			return new Route(ChatFriend.TABLE_NAME, PATH_CHAT_FRIEND).where(ChatFriend.FRIEND_TYPE + " IN ("
					+ ChatFriend.TYPE_ASK_RECEIVED + "," + ChatFriend.TYPE_RECOMMEND + ")");
		case MESSAGE:
			return new Route("chat_msg", PATH_MESSAGE);
		case MESSAGE_UID:
			return new Route("chat_msg", PATH_MESSAGE).where(ChatMsg.FRIEND_UID + "=?", seg.get(1));
		case MESSAGE_UID_CODE: {
			Route r = new Route("chat_msg", PATH_MESSAGE);
			if (!ANY_FRIEND.equals(seg.get(1))) {
				r.where(ChatMsg.FRIEND_UID + "=?", seg.get(1));
			}
			return r.where(ChatMsg.CODE + "=?", seg.get(2));
		}
		case MSG_CODE:
			return new Route("chat_msg", PATH_MESSAGE).where(ChatMsg.CODE + "=?", seg.get(1));
		case UNSEND_OUT:
		case UNSEND_OUT_UID: {
			// Outgoing rows the server has not confirmed yet.
			Route r = new Route(forQuery ? MSG_WITH_JID : "chat_msg", PATH_MESSAGE).where(ChatMsg.TYPE + "="
					+ ChatMsg.TYPE_SEND + " AND " + ChatMsg.SEND_STATUS + "<" + ChatMsg.SEND_STATUS_SERVER_RECEIVED
					+ " AND " + ChatMsg.FRIEND_UID + ">0");
			return match == UNSEND_OUT ? r : r.where(ChatMsg.FRIEND_UID + "=?", seg.get(1));
		}
		case UPDATE_SEND_STATE:
			return new Route("chat_msg", PATH_MESSAGE).where(ChatMsg.CODE + "=?", seg.get(1))
					.value(ChatMsg.SEND_STATUS, seg.get(2));
		case MEDIA_STATUS:
		case MEDIA_STATUS_KEY: {
			String status = seg.get(seg.size() - 1);
			if (forQuery) {
				Route r = new Route(MSG_WITH_JID, PATH_MESSAGE).where(ChatMsg.MEDIA_STATUS + "=?", status);
				return match == MEDIA_STATUS ? r : r.where(ChatFriend.JID + "=?", seg.get(1));
			}
			Route r = new Route("chat_msg", PATH_MESSAGE).value(ChatMsg.MEDIA_STATUS, status);
			return match == MEDIA_STATUS ? r : r.where(ChatMsg.CODE + "=?", seg.get(1));
		}
		default:
			if (match >= TABLE_ID) {
				String[] t = TABLES[match - TABLE_ID];
				return new Route(t[1], t[0]).where("_id=?", seg.get(1));
			}
			if (match >= TABLE) {
				String[] t = TABLES[match - TABLE];
				return new Route(t[1], t[0]);
			}
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(Route r, String selection) {
		if (TextUtils.isEmpty(selection)) {
			return r.where;
		}
		return r.where == null ? "(" + selection + ")" : r.where + " AND (" + selection + ")";
	}

	/** The route's arguments come first, matching the order of where(). */
	private static String[] args(Route r, String[] selectionArgs) {
		List<String> all = new ArrayList<String>(r.args);
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				all.add(arg);
			}
		}
		return all.isEmpty() ? null : all.toArray(new String[all.size()]);
	}

	private static ContentValues values(Route r, ContentValues values) {
		if (r.values == null) {
			return values;
		}
		ContentValues all = values == null ? new ContentValues() : new ContentValues(values);
		all.putAll(r.values);
		return all;
	}

	private void notifyChange(Uri uri) {
		Set<Uri> batch = mBatchNotify.get();
		if (batch != null) {
			batch.add(uri);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Route r = route(uri, true);
		// SQLiteDatabase.query passes sortOrder on as written, so a " LIMIT n" tail still works.
		Cursor cursor = mDbHelper.getReadableDatabase().query(r.table, projection, where(r, selection),
				args(r, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), r.notifyUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route r = route(uri, false);
		long rowId = mDbHelper.getWritableDatabase().insert(r.table, null, values(r, values));
		if (rowId < 0) {
			return null;
		}
		notifyChange(r.notifyUri);
		return ContentUris.withAppendedId(r.notifyUri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route r = route(uri, false);
		int count = mDbHelper.getWritableDatabase().update(r.table, values(r, values), where(r, selection),
				args(r, selectionArgs));
		if (count > 0) {
			notifyChange(r.notifyUri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route r = route(uri, false);
		int count = mDbHelper.getWritableDatabase().delete(r.table, where(r, selection), args(r, selectionArgs));
		if (count > 0) {
			notifyChange(r.notifyUri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * All operations commit together or not at all; a failing one rolls the others back and its
	 * exception reaches the caller.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Set<Uri> changed = new HashSet<Uri>();
		ContentProviderResult[] results;
		mBatchNotify.set(changed);
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			mBatchNotify.set(null);
		}
		for (Uri uri : changed) {
			notifyChange(uri);
		}
		return results;
	}
}
