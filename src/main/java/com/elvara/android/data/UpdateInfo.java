/*
 * One entry in a user's updates feed, parsed from server JSON with times turned from seconds into
 * milliseconds and convertible to a Profile. parseJsonArray replaces each entry's uid, photo,
 * nickname and sex with those of a known ChatFriend. getPossibleName prefers a stored friend's
 * display name over the feed's nickname.
 */
package com.elvara.android.data;

import android.content.ContentResolver;

import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

	public static final String TAG = "UpdatesInfo";

	public static final String ID = "id";

	/**
	 * UPDATES_COUNT and COUNT share the key "count", and parserJsonObject stores that value in
	 * commentCount.
	 */
	public static final String UPDATES_COUNT = "count";
	public static final String PRAISE_COUNT = "praise_count";

	// 返回值中有两个count，。。。
	public static final String COUNT = "count";
	public static final String PAGE_INDEX = "page";
	public static final String TOTAL = "total";
	public static final String VALUE = "values";
	public static final String SOURCE = "source";
	public static final int SOURCE_MSG = 1;
	public static final int SOURCE_WEIBO = 2;
	public static final int SOURCE_RECEIVE_GIFT = 3;
	public static final int SOURCE_COMMENT = 4;

	public static final String TYPE = "type";
	public static final String DISTANCE = "distance";
	public static final String TXT = "txt";

	public static final String UID = "uid";
	public int uid;
	public static final String ACCOUNT = "account";
	public int account;
	public static final String NICK_NAME = "nick_name";
	public String nickName;
	public static final String PHOTO_ID = "photo_id";
	public String photoId;

	public int id;
	public int source;
	public int type;
	public int distance;
	public String txt;

	public int commentCount;
	public int praiseCount;
	public boolean isPraise;

	public static final String REMARK_NAME = "remark_name";

	public static final String SEX = "sex";
	public static final String TIME = "time";

	public long time;
	public int sex;

	@Override
	public String toString() {
		return "UpdatesInfo" + " - " + "uid:" + uid + ",account:" + account + ",nickName:" + nickName + ",photoId:" + photoId + ",id:" + id
				+ ",source:" + source + ",type:" + type + ",distance:" + distance + ",txt:" + txt + ",commentCount:" + commentCount + ",time:"
				+ time + ",sex:" + sex;
	}

	/**
	 * Only uid, nickname, sex, account and time are copied; the other Profile fields keep their
	 * defaults.
	 */
	public Profile convertToProfile() {
		Profile profile = new Profile();
		profile.uid = uid;
		profile.nickName = nickName;
		profile.sex = sex;
		profile.accountId = account;
		profile.time = time;

		return profile;
	}

	/**
	 * Uses the stored friend's name only when containsUid reports a positive count and the lookup
	 * returns a friend. In every other case it falls back to the feed's nickName.
	 */
	public String getPossibleName(ContentResolver cr) {
		String name = null;
		if (ChatFriend.containsUid(cr, uid) > 0) {
			ChatFriend friend = ChatFriend.getChatFriendByUid(cr, uid);
			if (friend != null) {
				name = friend.getPossibleName();
			} else {
				name = nickName;
			}
		} else {
			name = nickName;
		}
		return name;
	}

	/**
	 * Does not read this at all. On a parse error it prints the stack trace and passes null on,
	 * which yields an all-default UpdateInfo rather than null.
	 */
	public UpdateInfo getUpdatesInfoFromJsonStr(String updatesInfoStr) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(updatesInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parserJsonObject(jsonObject);
	}

	// 供json调用
	public static UpdateInfo parserJsonObject(JSONObject jsonObject) {
		UpdateInfo updateInfo = new UpdateInfo();
		if (jsonObject != null) {
			updateInfo.uid = jsonObject.optInt(UID);
			updateInfo.account = jsonObject.optInt(ACCOUNT);
			updateInfo.nickName = jsonObject.optString(NICK_NAME);
			updateInfo.photoId = jsonObject.optString(PHOTO_ID);
			updateInfo.id = jsonObject.optInt(ID);
			updateInfo.source = jsonObject.optInt(SOURCE);
			updateInfo.type = jsonObject.optInt(TYPE);

			updateInfo.distance = jsonObject.optInt(DISTANCE);
			updateInfo.txt = jsonObject.optString(TXT);

			updateInfo.commentCount = jsonObject.optInt(UPDATES_COUNT);
			updateInfo.praiseCount = jsonObject.optInt(PRAISE_COUNT);

			// Only a value of 1 sets isPraise to true. A value of 0, a missing key or any other
			// number leaves it false.
			if (jsonObject.optInt("is_praise") == 0) {
				updateInfo.isPraise = false;
			} else if (jsonObject.optInt("is_praise") == 1) {
				updateInfo.isPraise = true;
			}

			// Seconds are widened to milliseconds, so 1400000000 becomes 1400000000000.
			updateInfo.time = jsonObject.optInt(TIME) * 1000L;

			updateInfo.sex = jsonObject.optInt(SEX);
		}
		return updateInfo;
	}

	/**
	 * Returns an empty list when either argument is null. Each element keeps its id, source, type,
	 * counts and time from the JSON, but its identity comes from chatFriend. A non-object element
	 * makes optJSONObject return null, and that element becomes an all-default entry.
	 */
	public static ArrayList<UpdateInfo> parseJsonArray(JSONArray jsonArray, ChatFriend chatFriend) {
		ArrayList<UpdateInfo> updateInfoList = new ArrayList<UpdateInfo>();
		if (jsonArray != null && chatFriend != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject photoObj = jsonArray.optJSONObject(i);
				UpdateInfo updateInfo = parserJsonObject(photoObj);
				updateInfo.uid = chatFriend.uid;
				if (!SU.isEmpty(chatFriend.profile.avatarFileId)) {
					// 取出第一个fileId
					updateInfo.photoId = chatFriend.profile.avatarFileId.split(",")[0];
				}
				updateInfo.nickName = chatFriend.getPossibleName();
				updateInfo.sex = chatFriend.profile.sex;
				updateInfoList.add(updateInfo);
				Log.d(TAG, "updatesInfos" + photoObj);
			}
		} else {
			return updateInfoList;
		}

		return updateInfoList;
	}
}
