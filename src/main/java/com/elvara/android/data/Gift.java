/*
 * Maps gift records between server JSON, a content-provider table reached through URI_GIFT, and an
 * asset file used to seed that table. JSON objects go through parserJsonObject into Gift
 * instances, which the instance toContentValues turns into rows for inserts and updates, while
 * parserCursor reads rows back. The type column splits rows into system gifts (SYSTEM_TYPE) and
 * received gifts (RECEIVE_TYPE), and the static helpers query, count, delete and batch-write
 * within one of these groups. Time values from JSON are multiplied by 1000 on parse, and
 * toJsonObject divides timeout by 1000 again, so timeout round-trips to the same number.
 */
package com.elvara.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;

import com.elvara.android.Global;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.ChatProvider;
import com.elvara.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gift {
	public final static String TAG = "Gift";
	/**
	 * Every query, insert, update and delete through the resolver in this class targets this URI,
	 * so all of them act on the same provider path.
	 */
	public static final Uri URI_GIFT = Uri.withAppendedPath(ChatProvider.CONTENT_URI, "gift");
	/**
	 * Values of the type column; the delete and exists helpers filter on these, while
	 * getReceiveGiftList and getSystemGiftList pass the same numbers as the literals 1 and 0.
	 */
	public static int SYSTEM_TYPE = 0;
	public static int RECEIVE_TYPE = 1;
	/**
	 * Values of the opt JSON field read by batchUpdateGift; an entry with any other value queues
	 * no operation.
	 */
	public static int OPT_INSERT = 1;
	public static int OPT_DELETE = 2;
	public static String RESOURCE_KIT_ID = "kk_gift_kit";
	public static String KKB = "kkb";
	public static String KKD = "kkd";
	public static String OPT = "opt";
	/**
	 * Key of the local provider row, used by updateOrAddGift; it is a different column from GID.
	 */
	public static String GIFT_ID = "_id";
	public static String TYPE = "type";
	public static String GID = "gift_id";
	public static String TYPE_NAME_EN = "type_name_en";
	public static String TYPE_NAME_ZH = "type_name_zh";
	public static String SERVER_TYPE_EN = "gift_type_en";
	public static String SERVER_TYPE_ZH = "gift_type_zh";
	public static String FILEID = "file_id";
	public static String TIMEOUT = "timeout";
	public static String FROM_UID = "from_uid";
	public static String GIFT_NAME_EN = "gift_name_en";
	public static String GIFT_NAME_ZH = "gift_name_zh";
	public static String NICK_NAME = "nick_name";
	public static String REMARK_NAME = "remark_name";
	public static String MESSAGE = "message";
	public static String TIME = "time";
	public static String PUSH_TIME = "push_time";
	public static String ACCOUNT = "account";
	public static String COUNT = "count";
	
	public static String SEX = "sex";
	public static String PHOTO_ID = "photo_id";
	public static String UID = "uid";
	/**
	 * JSON key read into serverGid, which is never written to a row.
	 */
	public static String SERVER_GID = "id";
	public static String SF_TOTAL = "total";
	public static String SF_PAGE = "page";
	public static String SF_VALUES = "values";
	public static String AGE = "age";
	public static String CONSTELLATION = "constellation";
	public static String DISTANCE = "distance";
	public static String SF_LOC_TIME = "loc_time";
	
	/**
	 * Stored in the gift_id column and used as the match key by updateGift, the batch delete and
	 * the exists checks.
	 */
	public int   giftId;
	/**
	 * Provider row id, set from the URI returned by insert; updateOrAddGift treats a value above
	 * zero as an existing row.
	 */
	public int   id;
	public int   type;
	public String typeNameEn;
	public String typeNameZh;
	public String fileId;
	/**
	 * Holds the JSON value times 1000 after parsing; a value of zero keeps the row out of
	 * deleteTimeoutGift's delete.
	 */
	public long   timeout;
	public int    kkb;
	public int    kkd;
	public int    fromUid;
	public int    uid;
	public String giftNameEN;
	public String giftNameZh;
	public String giftTypeEn;
	public String giftTypeZh;
	public String nickName;
	public String remarkName;
	public long   locTime;
	public int    count;
	public String message;
	public long   time;
	public long   pushTime;
	public int    serverGid;

	public int sex;
	public int account;
	public String photoId;
	
	public int opt;
	
	public int age;
	public int distance;
	public int constellation;
	
	@Override
	public String toString() {
		return "Gift - giftId:" +  giftId 
				       + ",fromUid:" + fromUid
				       + ",uid:" + uid
				       + ",type:" + type
				       + ",typeNameEn:" + typeNameEn
				       + ",typeNameZh:" + typeNameZh
				       + ",timeout:" + timeout
				       + ",fileId:" + fileId
				       + ",kkb:" + kkb
				       + ",kkd:" + kkd
				       + ",giftNameEN:" + giftNameEN
				       + ",giftNameZh:" + giftNameZh
				       + ",opt:" + opt
				       + ",timeout:" + giftNameZh;
	}
	
	/**
	 * Copies only the user-identity fields so a gift's user can be handled as a Profile; the
	 * gift-specific fields are dropped.
	 */
	public Profile convertToProfile() {
		Profile profile = new Profile();
		profile.uid = this.uid;
		profile.nickName = this.nickName;
		profile.remarkName = this.remarkName;
		profile.sex = this.sex;
		profile.accountId = this.account;
		profile.avatarFileId = this.photoId;
		profile.time = this.time;
		return profile;
	}

	/**
	 * Returns null, not an empty Gift, when the string fails to parse, so callers must check for
	 * null.
	 */
	public static Gift getGiftFromJsonStr(String giftStr) {
		Gift gift = null;
		try {
			JSONObject jsonObject = new JSONObject(giftStr);
			gift = parserJsonObject(jsonObject);
		} catch (JSONException e) {
			Log.d(TAG,"json str is error",e);
		} catch (Exception e) {
			Log.d(TAG,"parse json exception",e);
		}
		return gift;
	}

	/**
	 * A malformed string makes the JSONArray constructor throw before any element is read, so the
	 * result is then empty; an element that is not an object becomes a Gift with default fields.
	 */
	public static ArrayList<Gift> getGiftListFromJsonStr(String giftInfo) {
		ArrayList<Gift> giftList = new ArrayList<Gift>();
		try {
			JSONArray jsonArray = new JSONArray(giftInfo);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				giftList.add(parserJsonObject(jsonObject));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return giftList;
	}

	/**
	 * Builds the row for provider writes; _id is left out so inserts get a new key, and count is
	 * included so receive-gift counters are stored.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues(6);
		contentValues.put(GID, giftId);
		contentValues.put(TYPE, type);
		contentValues.put(TYPE_NAME_EN, typeNameEn);
		contentValues.put(TYPE_NAME_ZH, typeNameZh);
		contentValues.put(FILEID, fileId);
		contentValues.put(KKB, kkb);
		contentValues.put(KKD, kkd);
		contentValues.put(TIMEOUT, timeout);
		contentValues.put(FROM_UID, fromUid);
		contentValues.put(GIFT_NAME_EN, giftNameEN);
		contentValues.put(GIFT_NAME_ZH, giftNameZh);
		contentValues.put(COUNT, count);
		return contentValues;
	}
	
	/**
	 * Writes the same columns as the instance method except count, which it never sets; returns
	 * null for a null gift.
	 */
	public static ContentValues toContentValues(Gift giftItem) {
		ContentValues values = null;
		if (giftItem == null) {
			Log.e(TAG, "Invalid param. GiftItem: " + giftItem);
			return values;
		}

		values = new ContentValues(6);
		values.put(GID, giftItem.giftId);
		values.put(TYPE, giftItem.type);
		values.put(TYPE_NAME_EN, giftItem.typeNameEn);
		values.put(TYPE_NAME_ZH, giftItem.typeNameZh);
		values.put(FILEID, giftItem.fileId);
		values.put(KKB, giftItem.kkb);
		values.put(KKD, giftItem.kkd);
		values.put(TIMEOUT, giftItem.timeout);
		values.put(FROM_UID, giftItem.fromUid);
		values.put(GIFT_NAME_EN, giftItem.giftNameEN);
		values.put(GIFT_NAME_ZH, giftItem.giftNameZh);

		return values;
	}

	/**
	 * Reads the row at the cursor's current position, which the caller must already have moved to;
	 * the cursor needs every column read here, count included.
	 */
	public static Gift parserCursor(Cursor cursor) {
		Gift giftItem = new Gift();
		giftItem.giftId = cursor.getInt(cursor.getColumnIndex(GID));
		giftItem.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		giftItem.typeNameEn = cursor.getString(cursor.getColumnIndex(TYPE_NAME_EN));
		giftItem.typeNameZh = cursor.getString(cursor.getColumnIndex(TYPE_NAME_ZH));
		giftItem.fileId = cursor.getString(cursor.getColumnIndex(FILEID));
		giftItem.kkb = cursor.getInt(cursor.getColumnIndex(KKB));
		giftItem.kkd = cursor.getInt(cursor.getColumnIndex(KKD));
		giftItem.timeout = cursor.getLong(cursor.getColumnIndex(TIMEOUT));
		giftItem.fromUid =cursor.getInt(cursor.getColumnIndex(FROM_UID));
		giftItem.giftNameEN = cursor.getString(cursor.getColumnIndex(GIFT_NAME_EN));
		giftItem.giftNameZh = cursor.getString(cursor.getColumnIndex(GIFT_NAME_ZH));
		giftItem.count = cursor.getInt(cursor.getColumnIndex(COUNT));
		return giftItem;
	}

	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(GID, giftId);
			jsonObject.put(TYPE, type);
			jsonObject.put(TYPE_NAME_EN, typeNameEn);
			jsonObject.put(TYPE_NAME_ZH, typeNameZh);
			jsonObject.put(FILEID, fileId);
			jsonObject.put(KKB, kkb);
			jsonObject.put(KKD, kkd);
			// Turns the value back into what parserJsonObject received: a stored 30000 is written
			// as 30.
			jsonObject.put(TIMEOUT, timeout / 1000);
			jsonObject.put(FROM_UID, fromUid);
			jsonObject.put(GIFT_NAME_EN, giftNameEN);
			jsonObject.put(GIFT_NAME_ZH, giftNameZh);
			jsonObject.put(NICK_NAME, nickName);
			jsonObject.put(REMARK_NAME, remarkName);
		} catch (JSONException e) {
			Log.e(TAG, "toJsonObject error", e);
		}
		return jsonObject;
	}

	/**
	 * A null object yields a Gift with all default values rather than null, so the list parsers
	 * keep one entry per array slot. Missing keys fall back to the opt defaults, 0 or an empty
	 * string.
	 */
	public static Gift parserJsonObject(JSONObject jsonObject) {
		Gift gift = new Gift();
		if (null != jsonObject) {
			gift.giftId = jsonObject.optInt(GID);
			gift.uid = jsonObject.optInt(UID);
			gift.account = jsonObject.optInt(ACCOUNT);
			gift.serverGid = jsonObject.optInt(SERVER_GID);
			gift.photoId = jsonObject.optString(PHOTO_ID);
			gift.sex = jsonObject.optInt(SEX);
			
			gift.type = jsonObject.optInt(TYPE);
			gift.typeNameEn = jsonObject.optString(TYPE_NAME_EN);
			gift.typeNameZh = jsonObject.optString(TYPE_NAME_ZH);
			gift.giftTypeEn = jsonObject.optString(SERVER_TYPE_EN);
			gift.giftTypeZh = jsonObject.optString(SERVER_TYPE_ZH);
			gift.fileId     = jsonObject.optString(FILEID);
			gift.kkb        = jsonObject.optInt(KKB);
			gift.kkd        = jsonObject.optInt(KKD);
			gift.fromUid    = jsonObject.optInt(FROM_UID);
			gift.giftNameEN = jsonObject.optString(GIFT_NAME_EN);
			gift.giftNameZh = jsonObject.optString(GIFT_NAME_ZH);
			gift.nickName   = jsonObject.optString(NICK_NAME);
			gift.remarkName   = jsonObject.optString(REMARK_NAME);
			gift.message = jsonObject.optString(MESSAGE);
			gift.locTime = jsonObject.optLong(SF_LOC_TIME) * 1000;
			// The 1000L factor makes the product long arithmetic: an optInt result of 3000000
			// gives 3000000000, which an int multiplication would overflow.
			gift.timeout = jsonObject.optInt(TIMEOUT) * 1000L;
			gift.time = jsonObject.optInt(TIME) * 1000L;
			gift.pushTime = jsonObject.optInt(PUSH_TIME) * 1000L;
			gift.count = jsonObject.optInt(COUNT);
			gift.opt = jsonObject.optInt(OPT);
			
			gift.age = jsonObject.optInt(AGE);
			gift.distance = jsonObject.optInt(DISTANCE);
			gift.constellation = jsonObject.optInt(CONSTELLATION);
		}
		return gift;
	}
    
	/**
	 * Selects the rows whose type column equals the argument and parses each with parserCursor,
	 * closing the cursor after the full scan.
	 */
	public static ArrayList<Gift> getGiftList(ContentResolver cr,int type) {
		ArrayList<Gift> giftList = new ArrayList<Gift>();
		String selection = TYPE  + " = "+ type;
        Cursor cursor = cr.query(URI_GIFT, null, selection, null, null);
        while (cursor.moveToNext()) {
        	giftList.add(parserCursor(cursor));
		}
        cursor.close();
		return giftList;
	}
	
	public static ArrayList<Gift> getReceiveGiftList(ContentResolver cr) {
		return getGiftList(cr,1);
	}
	
	public static ArrayList<Gift> getSystemGiftList(ContentResolver cr) {
		return getGiftList(cr,0);
	}
	
	/**
	 * Estimates the current server clock as the server timestamp plus the local time elapsed since
	 * the local timestamp: server 1000000, local 400000, now 460000 gives 1060000. System gifts
	 * whose timeout is positive and below that value are deleted, while received gifts and rows
	 * with timeout 0 stay.
	 */
	public static void deleteTimeoutGift(ContentResolver cr) {
		long serverTime = Global.getServerTimestampe();
		long loginTime = Global.getLocalTimestampe();
		long localTime = System.currentTimeMillis();
		long newTime = serverTime + (localTime - loginTime);
		String selection = TYPE + " = " + SYSTEM_TYPE + " and " + TIMEOUT + " > 0 and "+ TIMEOUT + " <" + newTime;
		cr.delete(URI_GIFT, selection, null);
	}
	
	public static void deleteAllReceiveGift(ContentResolver cr) {
		String selection = TYPE + " = " + RECEIVE_TYPE;
		cr.delete(URI_GIFT, selection, null);
	}
	
	public static void deleteAllGift(ContentResolver cr) {
		cr.delete(URI_GIFT, null, null);
	}
	
	/**
	 * With id above zero, updates that row by _id and returns id; otherwise it inserts and takes
	 * the new id from the URI's last path segment, which Integer.parseInt rejects if it is not
	 * numeric. A null URI leaves id unchanged.
	 */
	public int updateOrAddGift(ContentResolver cr) {
		if (id > 0) {
			cr.update(URI_GIFT, toContentValues(), GIFT_ID + "=" + id, null);
			return id;
		}
		Uri uri = cr.insert(URI_GIFT, toContentValues());
		if (uri != null) {
			id = Integer.parseInt(uri.getLastPathSegment());
		}
		return id;
	}
	
	/**
	 * Inserts even when id is already set, so calling it twice creates two rows.
	 */
	public int addGift(ContentResolver cr) {
		Uri uri = cr.insert(URI_GIFT, toContentValues());
		if (uri != null) {
			id = Integer.parseInt(uri.getLastPathSegment());
		}
		return id;
	}

	/**
	 * Prefers the friend's name when the uid is found among chat friends, and falls back to the
	 * nickName carried by the gift.
	 */
	public String getPossibleName(ContentResolver cr) {
		if (ChatFriend.containsUid(cr, uid) > 0) {
			ChatFriend friend = ChatFriend.getChatFriendByUid(cr, uid);
			if (friend != null) {
				return friend.getPossibleName();
			}
		}
		
		return nickName;
	}
	
	/**
	 * Matches on gift_id, not _id, so every row with that gift id is updated whatever its type;
	 * returns the number of rows the provider reports updated.
	 */
	public int updateGift(ContentResolver cr) {
		return cr.update(URI_GIFT, toContentValues(), GID + "=" + giftId, null);
	}
	
	/**
	 * Parses each element, queues an update, insert or delete for it, and applies all of them in
	 * one applyBatch call. A failure there is only logged and the array length is still returned.
	 * A null array throws at length().
	 */
	public static int batchUpdateGift(ContentResolver cr, JSONArray jsonArray) {
		int size = jsonArray.length();
		ArrayList<ContentProviderOperation> inserts = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < size;i++) {
			Gift gift = parserJsonObject(jsonArray.optJSONObject(i));
			if (gift.opt == OPT_INSERT) {
				// Starts a download of the gift image when it is missing locally; this is done
				// separately from the batch.
				if (!UserPhotoManager.isTypePhotoExist(gift.fileId, 
						0,false)) {
					UserPhotoManager.downloadWithNewThread(gift.fileId, 0, null);
				}
				// Existence is checked against the provider now, before the batch runs; an update
				// targets the system row, while an insert writes whatever type the JSON carried.
				if (existSystemGift(cr, gift.giftId)) {
					inserts.add(ContentProviderOperation.newUpdate(URI_GIFT).withValues(gift.toContentValues())
							.withSelection(TYPE + "=? and " + GID + "=?", new String[]{String.valueOf(SYSTEM_TYPE), String.valueOf(gift.giftId)}).build());
				} else {
					inserts.add(ContentProviderOperation.newInsert(URI_GIFT).withValues(gift.toContentValues()).build());
				}
			} else if (gift.opt == OPT_DELETE) {
				Log.d(TAG, "gift delete ,gift:" + gift.toString());
				// Deletes by gift_id alone, so matching received rows are removed as well.
				inserts.add(ContentProviderOperation.newDelete(URI_GIFT)
						         .withSelection(GID + "=?", new String[]{String.valueOf(gift.giftId)}).build());
			}
		}
		
		try {
			cr.applyBatch("com.elvara.android", inserts);
		} catch (RemoteException e) {
			Log.d(TAG, "batchUpdateGift,RemoteException", e);
		} catch (OperationApplicationException e) {
			Log.d(TAG, "batchUpdateGift,OperationApplicationException", e);
		}
		return size;
	}
	
	/**
	 * The count(1) projection returns a single row, so the loop reads at most one value, and the
	 * cursor is closed on both return paths.
	 */
	public static boolean existSystemGift(ContentResolver cr,int gid) {
		String selection = TYPE + " = " + SYSTEM_TYPE + " and " + GID + " = " + gid;
		Cursor cursor = cr.query(URI_GIFT, new String[]{"count(1)"}, selection, null, null);
		while(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}
	
	/**
	 * Same check as existSystemGift, restricted to RECEIVE_TYPE rows.
	 */
	public static boolean existReceiveGift(ContentResolver cr,int gid) {
		String selection = TYPE + " = " + RECEIVE_TYPE + " and " + GID + " = " + gid;
		Cursor cursor = cr.query(URI_GIFT, new String[]{"count(1)"}, selection, null, null);
		while(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}
	
	/**
	 * A null array gives an empty list, and elements that are not objects still add a default
	 * Gift.
	 */
	public static ArrayList<Gift> parseGiftListFromJson(JSONArray jsonArray) {
		ArrayList<Gift> giftList = new ArrayList<Gift>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject giftObj = jsonArray.optJSONObject(i);
				Gift gift = Gift.parserJsonObject(giftObj);
				giftList.add(gift);
			}
			return giftList;
		}

		return giftList;
	}
	
	/**
	 * Replaces all received gifts: the old ones are deleted first, even when jsonArray is null,
	 * and each element is then inserted as RECEIVE_TYPE. The delete runs outside the batch, so a
	 * failed applyBatch leaves no received rows.
	 */
	public static void batchAddReceiveGift(ContentResolver cr,JSONArray jsonArray) {
		deleteAllReceiveGift(cr);
		if (jsonArray != null) {
			ArrayList<ContentProviderOperation> operates = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject giftObj = jsonArray.optJSONObject(i);
				Gift gift = Gift.parserJsonObject(giftObj);
				// Forced so the rows land in the receive group whatever type the JSON gave.
				gift.type = RECEIVE_TYPE;
				operates.add(ContentProviderOperation.newInsert(URI_GIFT).withValues(gift.toContentValues()).build());
			}
			
			try {
				cr.applyBatch("com.elvara.android", operates);
			} catch (RemoteException e) {
				Log.d(TAG, "batchAddReceiveGift,RemoteException", e);
			} catch (OperationApplicationException e) {
				Log.d(TAG, "batchAddReceiveGift,OperationApplicationException", e);
			}
		}
	}
	
	/**
	 * Receiving the same gift id again bumps the stored count, while a first occurrence is
	 * inserted with count 1.
	 */
	public void updateOrAddReceiveGift(ContentResolver cr) {
		this.type = RECEIVE_TYPE;
		if (existReceiveGift(cr, this.giftId)) {
			updateReceiveGiftCount(cr);
		} else {
		    this.count = 1;
		    addGift(cr);
		}
	}
	
	/**
	 * Reads count from the first matching row, adds one (3 becomes 4), and writes the result to
	 * every row that matches the same selection.
	 */
	public void updateReceiveGiftCount(ContentResolver cr) {
		String selection = TYPE + " = " + RECEIVE_TYPE + " and " + GID + " = " + this.giftId;
		Cursor cursor = cr.query(URI_GIFT, null, selection, null, null);
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(cursor.getColumnIndex(COUNT));
			count += 1;
			ContentValues values = new ContentValues();
			values.put(COUNT, count);
			cr.update(URI_GIFT, values, selection, null);
		}
		cursor.close();
	}
	
	/**
	 * Seeds the gift table from the asset data/gift.txt, one comma-separated line per gift in the
	 * order id, Chinese name, English name, kkb, kkd, file id, Chinese type name, English type
	 * name. Writes go straight to the given database, not through the provider.
	 */
	public static void initData(SQLiteDatabase db, Context context) {
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getAssets().open("data/gift.txt"));
			bufReader = new BufferedReader(inputReader);
			String line = "";
			while((line = bufReader.readLine()) != null) {
				String[] datas = line.split(",");
				// Lines with any other field count, such as one with a name containing a comma,
				// are skipped. A non-numeric number field throws and ends the whole load, because
				// the catch is outside the loop.
				if (datas != null && datas.length == 8) {
					Gift gift = new Gift();
					gift.giftId = Integer.parseInt(datas[0]);
					gift.giftNameZh = datas[1];
					gift.giftNameEN = datas[2];
					gift.kkb = Integer.parseInt(datas[3]);
					gift.kkd = Integer.parseInt(datas[4]);
					gift.fileId = datas[5];
					gift.typeNameZh = datas[6];
					gift.typeNameEn = datas[7];
					gift.timeout = 0;
					gift.type = SYSTEM_TYPE;
					String selection = GID + "=?";
					Cursor cursor = db.query("gift", new String[]{"count(1)"}, selection, 
							                 new String[]{String.valueOf(gift.giftId)}, null, null, null);
					if (cursor.moveToNext()) {
						int count = cursor.getInt(0);
						// Inserts only when no row of any type already has this gift_id, so
						// running the load again keeps existing rows.
						if (count == 0) {
							db.insert("gift", null, gift.toContentValues());
						}
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
