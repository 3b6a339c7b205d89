package com.elvara.android.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvara.android.data.Configuration;
import com.elvara.android.data.Relation;
import com.elvara.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

/**
 * Backs Global's settings with rows of the config table, read and written through
 * data.Configuration and the provider. Keys in USER_KEYS are LEVEL_USER rows, which
 * clearUserAllConfig removes when another account logs in; all other keys are LEVEL_APP.
 * Before database version 27 the settings lived in the shared preferences file; the *Pref
 * methods and clearAllSystemParamsForUnregister still work there, because ChatDBHelper calls
 * them while upgrading, before the config table exists, and copyConfigData moves those values
 * into the table of the database it is given.
 */
public class ConfigDataAccessor {

	private static final String TAG = "ConfigDataAccessor";

	/** The file PreferenceHelper (KKPreferenceManager) writes, where the settings were kept. */
	private static final String PREF_FILE = "custom_preferences";

	private static final String USER_UID = "USER_UID";
	private static final String USER_PASSWORD = "USER_PASSWORD";
	private static final String USER_MODIFY_PASSWORD = "USER_MODIFY_PASSWORD";
	private static final String OLD_REG_ID = "OLD_REG_ID";
	private static final String NEW_REG_ID = "NEW_REG_ID";
	private static final String STAT_TRAFFIC_DAY = "STAT_TRAFFIC_DAY_";
	private static final String STAT_TRAFFIC_TOTAL = "STAT_TRAFFIC_TOTAL_";
	private static final String LAST_USER_ACTIVE_TIME = "LAST_USER_ACTIVE_TIME";
	private static final String DEVICE_FROZEN_DAYS = "DEVICE_FROZEN_DAYS";
	private static final String DEVICES_FREEZING = "DEVICES_FREEZING";
	private static final String ACCOUNT_FROZEN_DAYS = "ACCOUNT_FROZEN_DAYS";
	private static final String ACCOUNT_FREEZING = "ACCOUNT_FREEZING";
	private static final String MULTI_LOGIN = "MULTI_LOGIN";
	private static final String UNAUTHORIZED = "UNAUTHORIZED";
	private static final String DONE_FETCH_KIT_LIST = "DONE_FETCH_KIT_LIST";
	private static final String KIT_LAST_MODIFY_TIME = "KIT_LAST_MODIFY_TIME";
	private static final String MAIN_FIRST_TIME = "MAIN_FIRST_TIME";
	private static final String DONE_TODAY_UPDATE_CHECK = "DONE_TODAY_UPDATE_CHECK";
	private static final String DONE_TODAY_FETCH_UPDATES = "DONE_TODAY_FETCH_UPDATES";
	private static final String DONE_TODAY_UPGRADE_PROMPT = "DONE_TODAY_UPGRADE_PROMPT";
	private static final String DONE_FETCH_RELATION = "DONE_FETCH_RELATION";
	private static final String DONE_FETCH_BLACK_LIST = "DONE_FETCH_BLACK_LIST";
	private static final String DONE_FETCH_ATTENTION_LIST = "DONE_FETCH_ATTENTION_LIST";
	private static final String DONE_FETCH_CONCERNED_LIST = "DONE_FETCH_CONCERNED_LIST";
	private static final String DONE_FETCH_SCORE = "DONE_FETCH_SCORE";
	private static final String NEW_VERSION_INFO = "NEW_VERSION_INFO";
	private static final String NEW_VERSION_MANDATORY = "NEW_VERSION_MANDATORY";
	private static final String CURRENT_VERSION = "CURRENT_VERSION";
	private static final String TODO_UPLOAD_FRIENDSHIPS = "TODO_UPLOAD_FRIENDSHIPS";
	private static final String TODO_DELETE_FRIEND_UIDS = "TODO_DELETE_FRIEND_UIDS";
	private static final String TODO_ADD_ATTENTION_UIDS = "TODO_ADD_ATTENTION_UIDS";
	private static final String TODO_DELETE_ATTENTION_UIDS = "TODO_DELETE_ATTENTION_UIDS";
	private static final String TODO_PROFILE_UPDATE_UIDS = "TODO_PROFILE_UPDATE_UIDS";
	private static final String REGISTER_SUCCESS_SERIAL_NO = "REGISTER_SUCCESS_SERIAL_NO";
	private static final String REPORT_REGISTER_SUCCESS = "REPORT_REGISTER_SUCCESS";
	private static final String PROFILE_UPDATE_FAIL = "PROFILE_UPDATE_FAIL";
	private static final String LOGGED_IN = "LOGGED_IN";
	private static final String APP_USER_ACCOUNT_ID = "APP_USER_ACCOUNT_ID";
	private static final String USER_ACCOUNT_ID = "USER_ACCOUNT_ID";
	private static final String LOCATION_FRIEND_COUNT = "LOCATION_FRIEND_COUNT";
	private static final String LOCATION_CURRENT_PAGE = "LOCATION_CURRENT_PAGE";
	private static final String NEW_USER = "NEW_USER";
	private static final String SERVER_TIMESTAMP = "SERVER_TIMESTAMP";
	private static final String LOCAL_TIMESTAMP = "LOCAL_TIMESTAMP";
	private static final String WEB_APP_TOKEN = "WEB_APP_TOKEN";
	private static final String KB_RATE = "KB_RATE";
	/** ChatDBHelper.reSetPlazzTimeStamp zeroes this row by name. */
	private static final String PLAZA_TIMESTAMP = "PLAZA_TIMESTAMP";
	private static final String MY_KK_MONEY = "MY_KK_MONEY";
	private static final String MY_KK_KD = "MY_KK_KD";
	private static final String MY_EMAIL_BIND_STATUS = "MY_EMAIL_BIND_STATUS";
	private static final String IQ_ID = "IQ_ID";
	private static final String SINA_WEIBO_INSTALLED = "SINA_WEIBO_INSTALLED";
	private static final String FRIEND_REQUEST_INSTALLED = "FRIEND_REQUEST_INSTALLED";
	private static final String TODAY = "TODAY";
	private static final String WALL_PAPER_FILE_PATH = "WALL_PAPER_FILE_PATH";
	private static final String WIFI_CONNECTION = "WIFI_CONNECTION";
	private static final String STATUS_RINGTONE = "STATUS_RINGTONE";
	private static final String STATUS_VIBRA = "STATUS_VIBRA";
	private static final String CHAT_RINGTONE = "CHAT_RINGTONE";
	private static final String CHAT_VIBRA = "CHAT_VIBRA";
	private static final String HIDE_NOTICES = "HIDE_NOTICES";
	private static final String FRIEND_REFRESH_TIME = "FRIEND_REFRESH_TIME";
	private static final String ATTENTION_REFRESH_TIME = "ATTENTION_REFRESH_TIME";
	private static final String CONCERNED_REFRESH_TIME = "CONCERNED_REFRESH_TIME";
	private static final String BLACK_FRIEND_REFRESH_TIME = "BLACK_FRIEND_REFRESH_TIME";
	private static final String WEIBO_END_TIME = "WEIBO_END_TIME";
	private static final String DOWNLOADING_NEW_APK = "DOWNLOADING_NEW_APK";

	private static final List<String> USER_KEYS = Arrays.asList(USER_MODIFY_PASSWORD, ACCOUNT_FROZEN_DAYS,
			ACCOUNT_FREEZING, MULTI_LOGIN, UNAUTHORIZED, DONE_FETCH_RELATION, DONE_FETCH_BLACK_LIST,
			DONE_FETCH_ATTENTION_LIST, DONE_FETCH_CONCERNED_LIST, DONE_FETCH_SCORE, TODO_UPLOAD_FRIENDSHIPS,
			TODO_DELETE_FRIEND_UIDS, TODO_ADD_ATTENTION_UIDS, TODO_DELETE_ATTENTION_UIDS,
			TODO_PROFILE_UPDATE_UIDS, PROFILE_UPDATE_FAIL, USER_ACCOUNT_ID, LOCATION_FRIEND_COUNT,
			LOCATION_CURRENT_PAGE, NEW_USER, WEB_APP_TOKEN, MY_KK_MONEY, MY_KK_KD, MY_EMAIL_BIND_STATUS,
			SINA_WEIBO_INSTALLED, FRIEND_REQUEST_INSTALLED, FRIEND_REFRESH_TIME, ATTENTION_REFRESH_TIME,
			CONCERNED_REFRESH_TIME, BLACK_FRIEND_REFRESH_TIME, WEIBO_END_TIME);

	private static final List<String> APP_KEYS = Arrays.asList(USER_UID, USER_PASSWORD, OLD_REG_ID, NEW_REG_ID,
			STAT_TRAFFIC_DAY + true, STAT_TRAFFIC_DAY + false, STAT_TRAFFIC_TOTAL + true,
			STAT_TRAFFIC_TOTAL + false, LAST_USER_ACTIVE_TIME, DEVICE_FROZEN_DAYS, DEVICES_FREEZING,
			DONE_FETCH_KIT_LIST, KIT_LAST_MODIFY_TIME, MAIN_FIRST_TIME, DONE_TODAY_UPDATE_CHECK,
			DONE_TODAY_FETCH_UPDATES, DONE_TODAY_UPGRADE_PROMPT, NEW_VERSION_INFO, NEW_VERSION_MANDATORY,
			CURRENT_VERSION, REGISTER_SUCCESS_SERIAL_NO, REPORT_REGISTER_SUCCESS, LOGGED_IN,
			APP_USER_ACCOUNT_ID, SERVER_TIMESTAMP, LOCAL_TIMESTAMP, KB_RATE, PLAZA_TIMESTAMP, IQ_ID, TODAY,
			WALL_PAPER_FILE_PATH, WIFI_CONNECTION, STATUS_RINGTONE, STATUS_VIBRA, CHAT_RINGTONE, CHAT_VIBRA,
			HIDE_NOTICES, DOWNLOADING_NEW_APK);

	/** IQ ids go on the wire in two bytes and 0 means "none", so they run from 1 to 65535. */
	private static final int MAX_IQ_ID = 65535;

	private static final int DEFAULT_KB_RATE = 10;

	/** Joins the uid lists; friendships are JSON, which holds commas, so they go one per line. */
	private static final String UID_SEPARATOR = ",";
	private static final String FRIENDSHIP_SEPARATOR = "\n";

	private static final Object sIqIdLock = new Object();

	private final ContentResolver mResolver;
	private final SharedPreferences mPrefs;
	/** Locked around each IQ id step, so the UI and talk processes never hand out the same id. */
	private final File mIqIdLockFile;

	public ConfigDataAccessor(Context context) {
		mResolver = context.getContentResolver();
		mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		mIqIdLockFile = new File(context.getFilesDir(), "iqid.lock");
	}

	private static int level(String key) {
		return USER_KEYS.contains(key) ? Configuration.LEVEL_USER : Configuration.LEVEL_APP;
	}

	private int getInt(String key, int def) {
		return Configuration.getIntConfig(mResolver, key, def);
	}

	private void putInt(String key, int value) {
		Configuration.commitIntConfig(mResolver, key, value, level(key));
	}

	private long getLong(String key, long def) {
		return Configuration.getLongConfig(mResolver, key, def);
	}

	private void putLong(String key, long value) {
		Configuration.commitLongConfig(mResolver, key, value, level(key));
	}

	private String getString(String key, String def) {
		return Configuration.getStringConfig(mResolver, key, def);
	}

	private void putString(String key, String value) {
		Configuration.commitStringConfig(mResolver, key, value, level(key));
	}

	private boolean getBoolean(String key, boolean def) {
		return Configuration.getBooleanConfig(mResolver, key, def);
	}

	private void putBoolean(String key, boolean value) {
		Configuration.commitBooleanConfig(mResolver, key, value, level(key));
	}

	private static String[] split(String list, String separator) {
		return TextUtils.isEmpty(list) ? new String[0] : list.split(separator);
	}

	/** Adds item unless the list already holds it. */
	private static String add(String list, String separator, String item) {
		List<String> items = new ArrayList<String>(Arrays.asList(split(list, separator)));
		if (!items.contains(item)) {
			items.add(item);
		}
		return TextUtils.join(separator, items);
	}

	private static String remove(String list, String separator, String item) {
		List<String> items = new ArrayList<String>(Arrays.asList(split(list, separator)));
		items.remove(item);
		return TextUtils.join(separator, items);
	}

	private String[] getList(String key) {
		return split(getString(key, ""), UID_SEPARATOR);
	}

	private void putToList(String key, int uid) {
		putString(key, add(getString(key, ""), UID_SEPARATOR, String.valueOf(uid)));
	}

	private void removeFromList(String key, int uid) {
		putString(key, remove(getString(key, ""), UID_SEPARATOR, String.valueOf(uid)));
	}

	/* account */

	public int getUserUid() { return getInt(USER_UID, 0); }

	public int getUserUidPref() { return mPrefs.getInt(USER_UID, 0); }

	public void setUserUid(int uid) { putInt(USER_UID, uid); }

	public String getUserPassword() { return getString(USER_PASSWORD, ""); }

	public void setUserPassword(String password) { putString(USER_PASSWORD, password); }

	public void setUserPasswordNone() { putString(USER_PASSWORD, ""); }

	public boolean isUserPasswordNone() { return TextUtils.isEmpty(getUserPassword()); }

	public String getUserModefyPassword() { return getString(USER_MODIFY_PASSWORD, ""); }

	public void setUserModefyPassword(String password) { putString(USER_MODIFY_PASSWORD, password); }

	public void setUserModefyPasswordNone() { putString(USER_MODIFY_PASSWORD, ""); }

	/** The device's registration id: made once, then kept. */
	public String getOldRegId() { return getOrCreateId(OLD_REG_ID); }

	public String getNewRegId() { return getOrCreateId(NEW_REG_ID); }

	private String getOrCreateId(String key) {
		String id = getString(key, null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			putString(key, id);
		}
		return id;
	}

	public String getAppUserAccountId() { return getString(APP_USER_ACCOUNT_ID, null); }

	public void setAppUserAccountId(String account) { putString(APP_USER_ACCOUNT_ID, account); }

	public String getUserAcountID() { return getString(USER_ACCOUNT_ID, null); }

	public void setUserAccountID(String accout) { putString(USER_ACCOUNT_ID, accout); }

	public boolean isLoggedIn() { return getBoolean(LOGGED_IN, false); }

	public void setLoggedIn(boolean value) { putBoolean(LOGGED_IN, value); }

	public boolean isNewUser() { return getBoolean(NEW_USER, false); }

	public void setNewUser(boolean isnew) { putBoolean(NEW_USER, isnew); }

	public int getRegisterSuccessSerialNo() { return getInt(REGISTER_SUCCESS_SERIAL_NO, -1); }

	public void setRegisterSuccessSerailNo(int serialNo) { putInt(REGISTER_SUCCESS_SERIAL_NO, serialNo); }

	public boolean isReportRegisterSuccess() { return getBoolean(REPORT_REGISTER_SUCCESS, false); }

	public void setReportRegisterSuccess(boolean success) { putBoolean(REPORT_REGISTER_SUCCESS, success); }

	public String getWebAppToken() { return getString(WEB_APP_TOKEN, null); }

	public void setWebAppToken(String token) { putString(WEB_APP_TOKEN, token); }

	/* freezing and login state */

	public int getDeviceFrozenDays() { return getInt(DEVICE_FROZEN_DAYS, 0); }

	public void setDeviceFrozenDays(int unfreezeDays) { putInt(DEVICE_FROZEN_DAYS, unfreezeDays); }

	public int getAccountFrozenDays() { return getInt(ACCOUNT_FROZEN_DAYS, 0); }

	public void setAccountFrozenDays(int unfreezeDays) { putInt(ACCOUNT_FROZEN_DAYS, unfreezeDays); }

	public boolean getDevicesFreezingStatus() { return getBoolean(DEVICES_FREEZING, false); }

	public void setDevicesFreezingStatus(boolean status) { putBoolean(DEVICES_FREEZING, status); }

	public boolean getAccountFreezingStatus() { return getBoolean(ACCOUNT_FREEZING, false); }

	public void setAccountFreezingStatus(boolean status) { putBoolean(ACCOUNT_FREEZING, status); }

	public boolean getMultiLogin() { return getBoolean(MULTI_LOGIN, false); }

	public void setMultiLogin(boolean status) { putBoolean(MULTI_LOGIN, status); }

	public boolean getUnAuthorizedStatus() { return getBoolean(UNAUTHORIZED, false); }

	public void setUnAuthorizedStatus(boolean status) { putBoolean(UNAUTHORIZED, status); }

	/* traffic statistics, kept apart for wifi and mobile */

	public long getStatTrafficDay(boolean isWifi) { return getLong(STAT_TRAFFIC_DAY + isWifi, 0); }

	public void addStatTrafficDay(long newTraffic, boolean isWifi) {
		putLong(STAT_TRAFFIC_DAY + isWifi, getStatTrafficDay(isWifi) + newTraffic);
	}

	public long getStatTrafficTotal(boolean isWifi) { return getLong(STAT_TRAFFIC_TOTAL + isWifi, 0); }

	public void addStatTrafficTotal(long lastDayTraffic, boolean isWifi) {
		putLong(STAT_TRAFFIC_TOTAL + isWifi, getStatTrafficTotal(isWifi) + lastDayTraffic);
	}

	public void clearAllStatTraffic() {
		for (boolean isWifi : new boolean[] { true, false }) {
			putLong(STAT_TRAFFIC_DAY + isWifi, 0);
			putLong(STAT_TRAFFIC_TOTAL + isWifi, 0);
		}
	}

	/** Moves the day's traffic into the total, for a new day. */
	public void addStatTrafficTotalAndClearDay() {
		for (boolean isWifi : new boolean[] { true, false }) {
			addStatTrafficTotal(getStatTrafficDay(isWifi), isWifi);
			putLong(STAT_TRAFFIC_DAY + isWifi, 0);
		}
	}

	public long getLastUserActiveTime() { return getLong(LAST_USER_ACTIVE_TIME, 0); }

	public void setLastUserActiveTime(long activeTime) { putLong(LAST_USER_ACTIVE_TIME, activeTime); }

	/* daily tasks and fetch state */

	public boolean isDoneTodayUpdateCheck() { return getBoolean(DONE_TODAY_UPDATE_CHECK, false); }

	public void setDoneTodayUpdateCheck(boolean done) { putBoolean(DONE_TODAY_UPDATE_CHECK, done); }

	public boolean isDoneTodayFetchUpdates() { return getBoolean(DONE_TODAY_FETCH_UPDATES, false); }

	public void setDoneTodayFetchUpdates(boolean done) { putBoolean(DONE_TODAY_FETCH_UPDATES, done); }

	public boolean isDoneTodayUpgradePrompt() { return getBoolean(DONE_TODAY_UPGRADE_PROMPT, false); }

	public void setDoneTodayUpgradePrompt(boolean done) { putBoolean(DONE_TODAY_UPGRADE_PROMPT, done); }

	public void clearAllDailyTaskState() {
		setDoneTodayUpdateCheck(false);
		setDoneTodayFetchUpdates(false);
		setDoneTodayUpgradePrompt(false);
	}

	public boolean isDoneFetchKitList() { return getBoolean(DONE_FETCH_KIT_LIST, false); }

	public void setDoneFetchKitList(boolean done) { putBoolean(DONE_FETCH_KIT_LIST, done); }

	public long getKitLastmodefytime() { return getLong(KIT_LAST_MODIFY_TIME, 0); }

	public void setKitLastmodefytime(long time) { putLong(KIT_LAST_MODIFY_TIME, time); }

	public boolean isDoneFetchRelation() { return getBoolean(DONE_FETCH_RELATION, false); }

	public void setDoneFetchRelation(boolean done) { putBoolean(DONE_FETCH_RELATION, done); }

	public boolean isDoneFetchBlackList() { return getBoolean(DONE_FETCH_BLACK_LIST, false); }

	public void setDoneFetchBlackList(boolean done) { putBoolean(DONE_FETCH_BLACK_LIST, done); }

	public boolean isDoneFetchAttentionList() { return getBoolean(DONE_FETCH_ATTENTION_LIST, false); }

	public void setDoneFetchAttentionList(boolean done) { putBoolean(DONE_FETCH_ATTENTION_LIST, done); }

	public boolean isDoneFetchConcernedList() { return getBoolean(DONE_FETCH_CONCERNED_LIST, false); }

	public void setDoneFetchConcernedList(boolean done) { putBoolean(DONE_FETCH_CONCERNED_LIST, done); }

	public boolean isDoneFetchScore() { return getBoolean(DONE_FETCH_SCORE, false); }

	public void setDoneFetchScore(boolean done) { putBoolean(DONE_FETCH_SCORE, done); }

	public boolean isProfileUpdateFail() { return getBoolean(PROFILE_UPDATE_FAIL, false); }

	public void setProfileUpdateFail(boolean value) { putBoolean(PROFILE_UPDATE_FAIL, value); }

	public boolean isSinaWeiboInstalled() { return getBoolean(SINA_WEIBO_INSTALLED, false); }

	public void setSinaWeiboInstalled(boolean value) { putBoolean(SINA_WEIBO_INSTALLED, value); }

	public boolean isFriendRequestInstalled() { return getBoolean(FRIEND_REQUEST_INSTALLED, false); }

	public void setFriendRequestInstalled(boolean value) { putBoolean(FRIEND_REQUEST_INSTALLED, value); }

	/* versions */

	public boolean isMainFristTime() { return getBoolean(MAIN_FIRST_TIME, false); }

	public void setMainFirstTime(boolean first) { putBoolean(MAIN_FIRST_TIME, first); }

	public String getNewVersionInfo() { return getString(NEW_VERSION_INFO, null); }

	public void setNewVersionInfo(String newVersionInfo) { putString(NEW_VERSION_INFO, newVersionInfo); }

	public boolean isNewVersionManatory() { return getBoolean(NEW_VERSION_MANDATORY, false); }

	public void setNewVersionManatory(boolean manatory) { putBoolean(NEW_VERSION_MANDATORY, manatory); }

	/** null until the first start stores a version. */
	public String getCurrentVersion() { return getString(CURRENT_VERSION, null); }

	public void setCurrentVersion(String version) { putString(CURRENT_VERSION, version); }

	public boolean isDownloadingNewApk() { return getBoolean(DOWNLOADING_NEW_APK, false); }

	public void setIsDownloadingNewApk(boolean isDownloading) { putBoolean(DOWNLOADING_NEW_APK, isDownloading); }

	/* to-do lists waiting for the server */

	public void putTodoUploadFriendship(String friendship) {
		putString(TODO_UPLOAD_FRIENDSHIPS, add(getTodoUploadFriendships(), FRIENDSHIP_SEPARATOR, friendship));
	}

	public void removeTodoUploadFriendship(String friendship) {
		putString(TODO_UPLOAD_FRIENDSHIPS, remove(getTodoUploadFriendships(), FRIENDSHIP_SEPARATOR, friendship));
	}

	/** Drops every waiting friendship (a Relation JSON string) of this friend. */
	public void removeTodoUploadFriendshipByUid(int friendUid) {
		List<String> kept = new ArrayList<String>();
		for (String friendship : getTodoUploadFriendshipArray()) {
			try {
				if (new Relation(friendship).fuid == friendUid) {
					continue;
				}
			} catch (JSONException e) {
				Log.w(TAG, "Invalid friendship - " + friendship);
			}
			kept.add(friendship);
		}
		putString(TODO_UPLOAD_FRIENDSHIPS, TextUtils.join(FRIENDSHIP_SEPARATOR, kept));
	}

	public String getTodoUploadFriendships() { return getString(TODO_UPLOAD_FRIENDSHIPS, ""); }

	public String[] getTodoUploadFriendshipArray() { return split(getTodoUploadFriendships(), FRIENDSHIP_SEPARATOR); }

	public void putTodoDeleteFriendUid(int todoUid) { putToList(TODO_DELETE_FRIEND_UIDS, todoUid); }

	public String[] getTodoDeleteFriendUidArray() { return getList(TODO_DELETE_FRIEND_UIDS); }

	public void removeTodoDeleteFriendId(int todoUid) { removeFromList(TODO_DELETE_FRIEND_UIDS, todoUid); }

	public void putTodoAddFriendsAttentionUid(int todoUid) { putToList(TODO_ADD_ATTENTION_UIDS, todoUid); }

	public String[] getTodoAddFriendsAttentionUidArray() { return getList(TODO_ADD_ATTENTION_UIDS); }

	public void removeTodoAddFriendsAttentionId(int todoUid) { removeFromList(TODO_ADD_ATTENTION_UIDS, todoUid); }

	public void putTodoDeleteFriendsAttentionUid(int todoUid) { putToList(TODO_DELETE_ATTENTION_UIDS, todoUid); }

	public String[] getTodoDeleteFriendsAttentionUidArray() { return getList(TODO_DELETE_ATTENTION_UIDS); }

	public void removeTodoDeleteFriendsAttentionId(int todoUid) { removeFromList(TODO_DELETE_ATTENTION_UIDS, todoUid); }

	public void putTodoProfileUpdateUid(int todoUid) { putToList(TODO_PROFILE_UPDATE_UIDS, todoUid); }

	public void putTodoProfileUpdateUidPref(int todoUid) {
		mPrefs.edit().putString(TODO_PROFILE_UPDATE_UIDS,
				add(mPrefs.getString(TODO_PROFILE_UPDATE_UIDS, ""), UID_SEPARATOR, String.valueOf(todoUid))).commit();
	}

	public void removeTodoProfileUpdateId(int todoUid) { removeFromList(TODO_PROFILE_UPDATE_UIDS, todoUid); }

	public String[] getTodoProfileUpdateUidArray() { return getList(TODO_PROFILE_UPDATE_UIDS); }

	public boolean isTodoProfileUpdateTaskEmpty() { return getTodoProfileUpdateUidArray().length == 0; }

	/* location friends */

	public int getLocationFriendCount() { return getInt(LOCATION_FRIEND_COUNT, 0); }

	public void setLocationFriendCount(int count) { putInt(LOCATION_FRIEND_COUNT, count); }

	public int getLocationCurrentPage() { return getInt(LOCATION_CURRENT_PAGE, 0); }

	public void setLocationCurrentPage(int currentPage) { putInt(LOCATION_CURRENT_PAGE, currentPage); }

	/* times */

	public long getServerTimestampe() { return getLong(SERVER_TIMESTAMP, 0); }

	public void setServerTimestampe(long time) { putLong(SERVER_TIMESTAMP, time); }

	public long getLocalTimestampe() { return getLong(LOCAL_TIMESTAMP, 0); }

	public void setLocalTimestampe(long time) { putLong(LOCAL_TIMESTAMP, time); }

	public long getPlazaTimestamp() { return getLong(PLAZA_TIMESTAMP, 0); }

	public void setPlazaTimestamp(long time) { putLong(PLAZA_TIMESTAMP, time); }

	/** Returns the time stored by the previous call (0 the first time) and stores now. */
	public long getAndSetToday() {
		long before = getLong(TODAY, 0);
		putLong(TODAY, System.currentTimeMillis());
		return before;
	}

	public long getFriendRefreshTime() { return getLong(FRIEND_REFRESH_TIME, 0); }

	public void setFriendRefreshTime(long time) { putLong(FRIEND_REFRESH_TIME, time); }

	public long getAttentionRefreshTime() { return getLong(ATTENTION_REFRESH_TIME, 0); }

	public void setAttentionRefreshTime(long time) { putLong(ATTENTION_REFRESH_TIME, time); }

	public long getConcernedRefreshTime() { return getLong(CONCERNED_REFRESH_TIME, 0); }

	public void setConcernedRefreshTime(long time) { putLong(CONCERNED_REFRESH_TIME, time); }

	public long getBlackFriendRefreshTime() { return getLong(BLACK_FRIEND_REFRESH_TIME, 0); }

	public void setBlackFriendRefreshTime(long time) { putLong(BLACK_FRIEND_REFRESH_TIME, time); }

	public long getWeiboEndTime() { return getLong(WEIBO_END_TIME, 0); }

	public void setWeiboEndTime(long endTime) { putLong(WEIBO_END_TIME, endTime); }

	/* money */

	public int getKBRate() { return getInt(KB_RATE, DEFAULT_KB_RATE); }

	public void setKBRate(int rate) { putInt(KB_RATE, rate); }

	public int getMyKKMoney() { return getInt(MY_KK_MONEY, 0); }

	public void setMyKKMoney(int value) { putInt(MY_KK_MONEY, value); }

	public int getMyKKKd() { return getInt(MY_KK_KD, 0); }

	public void setMyKKKd(int value) { putInt(MY_KK_KD, value); }

	public int getMyEmailBindStatus() { return getInt(MY_EMAIL_BIND_STATUS, 0); }

	public void setMyEmailBindStatus(int status) { putInt(MY_EMAIL_BIND_STATUS, status); }

	/* device and notification settings */

	public String getWallPaperFilePath() { return getString(WALL_PAPER_FILE_PATH, null); }

	public void setWallPaperFilePath(String filePath) { putString(WALL_PAPER_FILE_PATH, filePath); }

	public boolean getWifiConnection() { return getBoolean(WIFI_CONNECTION, false); }

	public void setWifiConnection(boolean isWifi) { putBoolean(WIFI_CONNECTION, isWifi); }

	public boolean isStatusRingtoneEnabled() { return getBoolean(STATUS_RINGTONE, true); }

	public void setDStatusRingtone(boolean arg) { putBoolean(STATUS_RINGTONE, arg); }

	public boolean isStatusVibraEnabled() { return getBoolean(STATUS_VIBRA, true); }

	public void setDStatusVibra(boolean arg) { putBoolean(STATUS_VIBRA, arg); }

	public boolean isChatRingtoneEnabled() { return getBoolean(CHAT_RINGTONE, true); }

	public void setDChatRingtone(boolean arg) { putBoolean(CHAT_RINGTONE, arg); }

	public boolean isChatVibraEnabled() { return getBoolean(CHAT_VIBRA, true); }

	public void setDChatVibra(boolean arg) { putBoolean(CHAT_VIBRA, arg); }

	public boolean isHideNoticesEnabled() { return getBoolean(HIDE_NOTICES, false); }

	public void setDHideNotices(boolean arg) { putBoolean(HIDE_NOTICES, arg); }

	/**
	 * Both processes take IQ ids. The file lock orders the processes and the monitor orders the
	 * threads of one process (a FileLock is held per process), so each read-and-increment runs
	 * alone.
	 */
	public int getNextIqId() {
		synchronized (sIqIdLock) {
			RandomAccessFile file = null;
			FileLock lock = null;
			try {
				file = new RandomAccessFile(mIqIdLockFile, "rw");
				lock = file.getChannel().lock();
			} catch (IOException e) {
				Log.w(TAG, "IQ id lock failed", e);
			}
			try {
				int iqId = getInt(IQ_ID, 0) % MAX_IQ_ID + 1;
				putInt(IQ_ID, iqId);
				return iqId;
			} finally {
				try {
					if (lock != null) {
						lock.release();
					}
					if (file != null) {
						file.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "IQ id unlock failed", e);
				}
			}
		}
	}

	/* clearing and upgrading */

	/** Removes the LEVEL_USER rows; the application's settings stay. */
	public void clearUserAllConfig() { Configuration.deleteUserConfig(mResolver); }

	/**
	 * Forgets the registered user in the preferences file: the uid, the password and every user
	 * setting. It runs while the database is upgraded from a version without the config table.
	 */
	public void clearAllSystemParamsForUnregister() {
		SharedPreferences.Editor editor = mPrefs.edit().remove(USER_UID).remove(USER_PASSWORD);
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Copies every setting the preferences file holds into the config table of db, one row per
	 * key with the key's level. Booleans become 1 or 0, as Configuration stores them.
	 */
	public void copyConfigData(SQLiteDatabase db) {
		Map<String, ?> prefs = mPrefs.getAll();
		List<String> keys = new ArrayList<String>(APP_KEYS);
		keys.addAll(USER_KEYS);
		for (String key : keys) {
			Object value = prefs.get(key);
			if (value == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(Configuration.CONFIG_KEY, key);
			if (value instanceof Boolean) {
				values.put(Configuration.CONFIG_VALUE, (Boolean) value ? Configuration.BOOLEAN_TRUE
						: Configuration.BOOLEAN_FALSE);
			} else {
				values.put(Configuration.CONFIG_VALUE, String.valueOf(value));
			}
			values.put(Configuration.CONFIG_LEVEL, level(key));
			db.delete("config", Configuration.CONFIG_KEY + "=?", new String[] { key });
			db.insert("config", null, values);
		}
	}
}
