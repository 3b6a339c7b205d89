/*
 * Maps rows of the chat content provider's photo table to and from ContentValues, cursors and
 * JSON, and offers static helpers that query, insert, update and delete those rows through a
 * ContentResolver. Reads build Photo objects with parserCursor, and convertTo turns them into
 * UpdatesDetailInfo records stamped with a caller-given uid. batchUpdatePhoto goes the other way:
 * it empties the table and reinserts from UpdatesDetailInfo records. Times are held in
 * milliseconds locally and in seconds in JSON. Updates and deletes select rows by msgId, and
 * lookups select them by photoId.
 */
package com.elvara.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.elvara.android.storage.ChatProvider;
import com.elvara.common.log.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

	public static final String TAG = "Photo";

	/**
	 * Every query, insert, update and delete in this class goes through this URI, which is the
	 * provider's base URI with "photo" appended.
	 */
	public static final Uri URI_PHOTO = Uri.withAppendedPath(ChatProvider.CONTENT_URI, "photo");

	/**
	 * These column names double as the JSON keys used by toJsonObject and parserJsonObject.
	 */
	public static String PHOTO_ID = "photoId";
	public static String TIME = "time";
	public static String GALLERY_ID = "galleryId";
	public int id;
	public int galleryId; // 所属相册ID
	public String photoId; // 所属相册fileId
	public long time;

	public static String ID = "_id";
	public static String MSG_ID = "msgId";
	public static String PRAISE_COUNT = "praiseCount";
	public static String COMMENT_COUNT = "commentCount";
	public static String SF_PHOTO_ID = "fid";

	public static String SF_MSG_ID = "msgid";

	public int msgId;
	public int praiseCount;
	public int commentCount;

	@Override
	public String toString() {
		return "Photo" + " - time:" + time + ",galleryId:" + galleryId + ",photoId:" + photoId + ",msgId:" + msgId;
	}

	/**
	 * Writes all six persisted columns, including the praise and comment counts. The id field is
	 * never written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues(6);
		values.put(MSG_ID, msgId);
		values.put(PHOTO_ID, photoId);
		values.put(TIME, time);
		values.put(GALLERY_ID, galleryId);
		values.put(PRAISE_COUNT, praiseCount);
		values.put(COMMENT_COUNT, commentCount);
		return values;
	}

	/**
	 * Unlike the instance method, this writes only four columns and leaves out praiseCount and
	 * commentCount. It logs and returns null when photo is null, so callers must check the result.
	 */
	public static ContentValues toContentValues(Photo photo) {
		ContentValues values = null;
		if (photo == null) {
			Log.e(TAG, "Invalid param. photo: " + photo);
		} else {
			values = new ContentValues(6);
			values.put(MSG_ID, photo.msgId);
			values.put(PHOTO_ID, photo.photoId);
			values.put(TIME, photo.time);
			values.put(GALLERY_ID, photo.galleryId);
		}

		return values;
	}

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. getColumnIndex
	 * gives -1 for an absent column, which makes the getter fail, so queries must project all six
	 * columns; the queries here pass a null projection. The id field is not read.
	 */
	public static Photo parserCursor(Cursor cursor) {
		Photo photo = new Photo();
		photo.msgId = cursor.getInt(cursor.getColumnIndex(MSG_ID));
		photo.photoId = cursor.getString(cursor.getColumnIndex(PHOTO_ID));
		photo.time = cursor.getLong(cursor.getColumnIndex(TIME));
		photo.galleryId = cursor.getInt(cursor.getColumnIndex(GALLERY_ID));
		photo.praiseCount = cursor.getInt(cursor.getColumnIndex(PRAISE_COUNT));
		photo.commentCount = cursor.getInt(cursor.getColumnIndex(COMMENT_COUNT));

		return photo;
	}

	// 时间以秒为单位输出
	public JSONObject toJsonObject() {
		JSONObject values = new JSONObject();
		try {
			values.put(MSG_ID, msgId);
			values.put(PHOTO_ID, photoId);
			// Integer division drops the milliseconds, so 1500999 ms becomes 1500 s.
			values.put(TIME, time / 1000);
			values.put(GALLERY_ID, galleryId);
		} catch (JSONException e) {
			Log.e(TAG, "toJsonObject error", e);
		}
		return values;
	}

	public static Photo parserJsonObject(JSONObject jsonObject) {
		Photo photo = new Photo();
		photo.msgId = jsonObject.optInt(MSG_ID);
		photo.photoId = jsonObject.optString(PHOTO_ID);
		// This is the inverse of toJsonObject: multiplying by 1000L keeps the product in long, so
		// 1500 becomes 1500000 ms. A missing key gives time 0, and the praise and comment counts,
		// absent from the JSON, stay 0.
		photo.time = jsonObject.optInt(TIME) * 1000L;
		photo.galleryId = jsonObject.optInt(GALLERY_ID);
		return photo;
	}

	public static ArrayList<Photo> getAllPhoto(ContentResolver cr, int uid) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		// With no selection and no sort order, every row comes back in provider order.
		Cursor cursor = cr.query(URI_PHOTO, null, null, null, null);
		while (cursor.moveToNext()) {
			photoList.add(parserCursor(cursor));
		}
		cursor.close();
		return photoList;
	}

	/**
	 * Returns up to updatesCount photos. The photo whose photoId equals latestPhotoId comes first
	 * if it exists, followed by the newest other photos by time. For example, with updatesCount 5
	 * and a match, it returns the match plus up to 4 others.
	 */
	public static ArrayList<UpdatesDetailInfo> getRecentNPhotoUpdates(ContentResolver cr, String latestPhotoId, int updatesCount, int uid) {

		ArrayList<Photo> photoList = new ArrayList<Photo>();

		Cursor cursor = cr.query(URI_PHOTO, null, PHOTO_ID + "=?", new String[] { latestPhotoId }, null);
		// Only the first matching row is taken, even if several rows share that photoId.
		if (cursor.moveToNext()) {
			photoList.add(parserCursor(cursor));
		}
		cursor.close();

		// 表中含有latestPhotoID
		if (photoList.size() == 1) {
			// The LIMIT rides on the sort-order argument. With updatesCount 1 it becomes LIMIT 0,
			// so only the matched photo is returned.
			cursor = cr.query(URI_PHOTO, null, PHOTO_ID + "!=?", new String[] { latestPhotoId }, TIME + " DESC LIMIT " + (updatesCount - 1));
		} else {
			// 没有匹配，则直接取updatesCount个
			cursor = cr.query(URI_PHOTO, null, null, null, TIME + " DESC LIMIT " + updatesCount);
		}

		while (cursor.moveToNext()) {
			photoList.add(parserCursor(cursor));
		}
		cursor.close();
		return convertTo(photoList, uid);
	}

	/**
	 * photoId becomes fileId, every record gets the same uid, and galleryId is dropped. A null
	 * list yields an empty list, never null.
	 */
	public static ArrayList<UpdatesDetailInfo> convertTo(ArrayList<Photo> photoList, int uid) {
		ArrayList<UpdatesDetailInfo> updatesDetailInfos = new ArrayList<UpdatesDetailInfo>();
		if (photoList != null) {
			for (Photo photo : photoList) {
				UpdatesDetailInfo updatesDetailInfo = new UpdatesDetailInfo();
				updatesDetailInfo.uid = uid;
				updatesDetailInfo.msgId = photo.msgId;
				updatesDetailInfo.fileId = photo.photoId;
				updatesDetailInfo.time = photo.time;
				updatesDetailInfo.praiseCount = photo.praiseCount;
				updatesDetailInfo.commentCount = photo.commentCount;
				updatesDetailInfos.add(updatesDetailInfo);
			}

			return updatesDetailInfos;
		} else {
			return updatesDetailInfos;

		}
	}

	private static void deleteAllPhoto(ContentResolver cr) {
		cr.delete(URI_PHOTO, null, null);
	}

	// 批量更新相册：先全部删除再重新添加
	public static void batchUpdatePhoto(ContentResolver cr, ArrayList<UpdatesDetailInfo> photoList) {
		// The delete runs before the batch and apart from it, so a null list only clears the
		// table, and a failed batch leaves the table empty.
		deleteAllPhoto(cr);
		if (photoList != null) {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < photoList.size(); i++) {
				UpdatesDetailInfo updatesDetailInfo = photoList.get(i);
				Photo photo = new Photo();
				photo.photoId = updatesDetailInfo.fileId;
				photo.msgId = updatesDetailInfo.msgId;
				photo.time = updatesDetailInfo.time;
				photo.praiseCount = updatesDetailInfo.praiseCount;
				photo.commentCount = updatesDetailInfo.commentCount;
				// galleryId is never set here, so every inserted row stores 0 for it.
				operations.add(ContentProviderOperation.newInsert(URI_PHOTO).withValues(photo.toContentValues()).build());
			}

			try {
				// All inserts go in one batch under the "com.elvara.android" authority. Both
				// exceptions are only logged and are not rethrown.
				cr.applyBatch("com.elvara.android", operations);
			} catch (RemoteException e) {
				Log.d(TAG, "batchUpdatePhoto,RemoteException", e);
			} catch (OperationApplicationException e) {
				Log.d(TAG, "batchUpdatePhoto,OperationApplicationException", e);
			}

		}
	}

	// 添加相片
	public void addPhoto(ContentResolver cr) {
		cr.insert(URI_PHOTO, toContentValues());
	}

	// 更新FileId
	public static void updatePhotoId(ContentResolver cr, String photoFileId, int msgId) {
		ContentValues values = new ContentValues();
		values.put(PHOTO_ID, photoFileId);
		// Every row with the given msgId gets the new photoId, and no match changes nothing.
		cr.update(URI_PHOTO, values, MSG_ID + "=?", new String[] { String.valueOf(msgId) });
	}

	// 删除相片
	public static void deletePhoto(ContentResolver cr, int msgId) {
		cr.delete(URI_PHOTO, MSG_ID + "=?", new String[] { String.valueOf(msgId) });
	}
}
