/*
 * Typed static accessors over the app's shared preference store. Each setting pairs a string key
 * with a getter that supplies a default and a setter that commits through the inherited commitX
 * helpers. Most entries are ints or booleans for search filters, sort orders, prompt flags and
 * list-refresh markers. Locations are stored as comma-separated micro-degree strings, "lat,lon" or
 * "lat,lon,millis", and read back with Integer.parseInt, so a stored value must keep that shape.
 * The location setters differ in whether they skip (0, 0) and in how they treat null.
 */
package com.elvara.android;

import android.text.TextUtils;

import com.elvara.common.CommonPreferences;
import com.elvara.common.location.GeoPoint;

/**
 * Holds no instance state: every field and method is static and goes through CommonPreferences.
 */
public class KKPreferenceManager extends CommonPreferences {

	// 搜索页里的，搜索条件，性别
	private static final String LBS_FILTER_SEX = "LBSFilterSex";

	// 批量击 默认的性别
	private static final String BULK_ACTION_WINK_DEFAULT_SEX = "BulkWink2Sex";

	// lbs 时间 ID
	private static final String LBS_ONLINE_TIME_ID = "LBSOnlineTime";


	// 是否设置过密码 值：true 设置过
	private static final String IS_HAD_SET_PASSWORD = "setPW";
	// 是否是版本4更新的用户 true:是
	private static final String IS_UPDATE_TO_VERSION_4_USER = "isUpdateUser";
	
	// 是否是版本4更新的 头像 true:是
	private static final String IS_UPDATE_TO_VERSION_4_AVATAR = "isUpdateToVersion4Avatar";
	
	/*
	 * 性别
	 */
	public static void setLBSFilterSex(int sex) {
		commitInt(LBS_FILTER_SEX, sex);
	}

	public static int getLBSFilterSex() {
		// Returns 0 until a filter sex has been stored.
		return getInt(LBS_FILTER_SEX, 0);
	}

	/*
	 * 批量击 默认选中
	 */
	public static void setBulkWink2Sex(int sex) {
		commitInt(BULK_ACTION_WINK_DEFAULT_SEX, sex);
	}

	public static int getBulkWink2Sex() {
		// Returns 0 until a default sex has been stored.
		return getInt(BULK_ACTION_WINK_DEFAULT_SEX, 0);
	}

	/*
	 * LBS 时间，默认选中 临时来了
	 */
	public static void setLBSOnlineTimeUIIndex(int index) {
		commitInt(LBS_ONLINE_TIME_ID, index);
	}

	public static int getLBSOnlineTimeUIIndex() {
		// Default index is 2, not 0, so a fresh install reads the third option.
		return getInt(LBS_ONLINE_TIME_ID, 2);
	}
	
	public static boolean isHadSetPassword() {
		// False until setIsHadSetPassword stores true.
		return getBoolean(IS_HAD_SET_PASSWORD, false);
	}

	public static void setIsHadSetPassword(boolean ok) {
		commitBoolean(IS_HAD_SET_PASSWORD, ok);
	}
	
	
	public static boolean isUpdateToVersion4User() {
		// Both version-4 flags default to false when never written.
		return getBoolean(IS_UPDATE_TO_VERSION_4_USER, false);
	}

	public static void setIsUpdateToVersion4User(boolean ok) {
		commitBoolean(IS_UPDATE_TO_VERSION_4_USER, ok);
	}
	
	public static boolean isUpdateToVersion4Avatar() {
		return getBoolean(IS_UPDATE_TO_VERSION_4_AVATAR, false);
	}

	public static void setUpdateToVersion4Avatar(boolean isUpdateToVersion4Avatar) {
		commitBoolean(IS_UPDATE_TO_VERSION_4_AVATAR, isUpdateToVersion4Avatar);
	}
	
	public static final String KEY_SET_IMPERFECT_STATUS = "setting_info_imperfect_status";
	
	/**
	 * 设置个人资料是否完善的状态
	 */
	public static void setImperfectStatus(boolean arg){
		// Writes the same key that getInfoIntegrityStatus reads, so the two methods form one
		// setting despite their different names.
		commitBoolean(KEY_SET_IMPERFECT_STATUS, arg);
	}
	
	/**
	 * 获取个人资料是否完善的状态
	 */
	public static boolean getInfoIntegrityStatus(){
		// False until setImperfectStatus stores a value.
		return getBoolean(KEY_SET_IMPERFECT_STATUS, false);
	}
	
	
	
	/**
	 * Public and not final, so other code can reassign the key string itself.
	 */
	public static String DEFAULT_FACE_LAYOUT_HEIGHT = "default_face_layout_height";
	
	public static int getDefaultFaceLayoutHeight(){
		// Returns 200 when no height has been stored.
		return getInt(DEFAULT_FACE_LAYOUT_HEIGHT, 200);
	}
	
	public static void setDefaultFaceLayoutHeight(int defaultFaceLayoutHeight){
		commitInt(DEFAULT_FACE_LAYOUT_HEIGHT, defaultFaceLayoutHeight);
	}
	

	
	/*
	 * 统计 开始计时的时间
	 */
	private static final String STAT_BEGIN_TIME = "STAT_BEGIN_TIME";
	
	public static long getStatBeginTime(){
		// 0 means no start time has been recorded yet.
		return getLong(STAT_BEGIN_TIME, 0);
	}
	
	public static void setStatBeginTime(long value){
		commitLong(STAT_BEGIN_TIME, value);
	}
	
	public static final String KEY_SAVED_USER_AGE_VALUE = "key_saved_user_age_value";
	
	public static void setUserAgeValue(String value) {
		commitString(KEY_SAVED_USER_AGE_VALUE, value);
	}

	public static String getUserAgeValue() {
		// Returns an empty string, not null, when no age has been saved.
		return getString(KEY_SAVED_USER_AGE_VALUE, "");
	}

	
	private static final String KEY_LISTEN_MODE = "key_listen_mode";

	public static final int CODE_HORN_MODE = 1;
	public static final int CODE_PHONE_MODE = 0;
	
	public static void setListenMode(int modeCode) {
		commitInt(KEY_LISTEN_MODE, modeCode);
	}
	
	public static int getListenMode() {
		// Defaults to CODE_HORN_MODE (1), not the phone mode (0).
		return getInt(KEY_LISTEN_MODE, CODE_HORN_MODE);
	}
	
	private static final String KEY_SOUND_OFF_MODE = "KEY_SOUND_OFF_MODE";

	public static void setSoundOff(boolean isOff) {
		
		commitBoolean(KEY_SOUND_OFF_MODE, isOff);
	}
	
	public static boolean isSoundOff() {
		return getBoolean(KEY_SOUND_OFF_MODE, false);
	}
	
	
	private static final String IS_FIRST_INTALL = "is_first_intall";
	
	public static boolean isFirstIntall(){
		// False until setFirstIntall stores a value.
		return getBoolean(IS_FIRST_INTALL, false);
		
	}
	
	public static void setFirstIntall(boolean isMe) {
		
		commitBoolean(IS_FIRST_INTALL, isMe);
	}
	
	private static final String IS_INPUT_MODE_PROMPT_SHOWED = "IS_INPUT_MODE_PROMPT_SHOWED_3";
	
	public static boolean isInputModePromptShowed() {
		return getBoolean(IS_INPUT_MODE_PROMPT_SHOWED, false);
	}
	
	public static void setInputModePromptShowed(boolean isShowed) {
		commitBoolean(IS_INPUT_MODE_PROMPT_SHOWED, isShowed);
	}
	
	private static final String IS_INPUT_MODE_PROMPT_SHOWED2 = "IS_INPUT_MODE_PROMPT_SHOWED2";
	
	public static boolean isInputModePromptShowed2() {
		return getBoolean(IS_INPUT_MODE_PROMPT_SHOWED2, false);
	}
	
	public static void setInputModePromptShowed2(boolean isShowed) {
		commitBoolean(IS_INPUT_MODE_PROMPT_SHOWED2, isShowed);
	}

	private static final String IS_NEED_SKIP_TO_SYSTEMNOTIFICATION = "IS_NEED_SKIP_TO_SYSTEMNOTIFICATION";
	public static boolean isNeedSkipToSystemNotification() {
		return getBoolean(IS_NEED_SKIP_TO_SYSTEMNOTIFICATION, false);
	}
	
	public static void setIsNeedSkipToSystemNotification(boolean isNeed) {
		commitBoolean(IS_NEED_SKIP_TO_SYSTEMNOTIFICATION, isNeed);
	}
	
	private static final String CURRENT_CHAT_INPUT_MODE = "CURRENT_CHAT_INPUT_MODE";
	
	public static int getCurrentChatInputMode() {
		// Returns 0 until another input mode is stored.
		return getInt(CURRENT_CHAT_INPUT_MODE, 0);
	}
	
	public static void setCurrentChatInputMode(int inputMode) {
		commitInt(CURRENT_CHAT_INPUT_MODE, inputMode);
	}
	
	private static final String SAVE_NORMAL_FRIEND_SORT = "save_normal_friend_sort";
	
	public static int getNormalFriendSortState(){
		// Every friend sort state defaults to 0 until one is stored.
		return getInt(SAVE_NORMAL_FRIEND_SORT, 0);
	}
	
	public static void setNormalFriendSortState(int sortState){
		commitInt(SAVE_NORMAL_FRIEND_SORT, sortState);
	}
	
	private static final String SAVE_ATTENTION_FRIEND_SORT = "save_attention_friend_sort";
	
	public static int getAttentionFriendSortState(){
		return getInt(SAVE_ATTENTION_FRIEND_SORT, 0);
	}
	
	public static void setAttentionFriendSortState(int sortState){
		commitInt(SAVE_ATTENTION_FRIEND_SORT, sortState);
	}
	
	private static final String SAVE_ATTENTIONME_FRIEND_SORT = "save_attentionme_friend_sort";
	
	public static int getAttentionMeFriendSortState(){
		return getInt(SAVE_ATTENTIONME_FRIEND_SORT, 0);
	}
	
	public static void setAttentionMeFriendSortState(int sortState){
		commitInt(SAVE_ATTENTIONME_FRIEND_SORT, sortState);
	}

	
	private static final String MAP_API_STATE = "map_api_state";
	
	/** 当前设备是否支持地图API 0 还不知道，1 支持 ， -1不支持*/
	public static final int Map_Api_UnKnow = 0;
	public static final int Map_Api_Support = 1;
	public static final int Map_Api_No_Support = -1;

	public static int getMapApiState(){
		// The default 0 equals Map_Api_UnKnow, so a device with no stored value counts as not yet
		// checked.
		return getInt(MAP_API_STATE, 0);
	}
	
	public static void setMapApiState(int mapApiState){
		commitInt(MAP_API_STATE, mapApiState);
	}
	
	private static final String IS_AUTO_BACKUP_DATA = "is_auto_backup_data";
	
	public static boolean isAutoBackupData() {
		// Unlike the other flags here, backup defaults to true.
		return getBoolean(IS_AUTO_BACKUP_DATA, true);
	}
	
	public static void setIsAutoBackupData(boolean flag) {
		commitBoolean(IS_AUTO_BACKUP_DATA, flag);
	}
	
	
	/**
	 * Holds "latE6,lonE6,millis", e.g. "39915000,116404000,1700000000000".
	 */
	private static final String LASTEST_LOCATION = "lastest_location";

	public static void setOverallLastestLocationGeo(GeoPoint point) {
		String infoString = null;
		// A null point passes null to commitString instead of building a string.
		if(point ==null) {
			infoString = null;
		} else {
			// (0, 0) returns early and keeps the previous value, so a zero fix cannot overwrite a
			// real one.
			if(point.getLatitudeE6() == 0 && point.getLongitudeE6() == 0) {
				return;
			}
			// The trailing millis is the write time; getOverallLastestLocationGeo ignores it, and
			// getOverallLastestLocationString returns it with the rest.
			infoString = new StringBuilder()
				.append(point.getLatitudeE6()).append(",")
				.append(point.getLongitudeE6()).append(",")
				.append(System.currentTimeMillis()).toString();
		}
		commitString(LASTEST_LOCATION, infoString);
	}
	
	/**
	 * 获取全局最后一次定位
	 */
	public static GeoPoint getOverallLastestLocationGeo() {
		
		// Null when nothing is stored; otherwise the first two fields become the point, e.g.
		// "39915000,116404000,…" gives latitude 39915000.
		String infoString = getString(LASTEST_LOCATION, null);
				
		GeoPoint geoPoint = null;
		
		if (infoString != null) {
			
			String[] infoArr = infoString.split(",");
			
			// Fewer than two fields give null; a field that is not numeric makes parseInt throw
			// NumberFormatException.
			if (infoArr.length >= 2) {
				geoPoint = new GeoPoint(
						Integer.parseInt(infoArr[0]),
						Integer.parseInt(infoArr[1]));
			}
		}
		return geoPoint;
	}
	
	/**
	 * 获取全局最后一次定位的原始String结构
	 */
	public static String getOverallLastestLocationString() {
		
		// Raw stored text including the timestamp, or null when nothing is stored.
		String infoString = getString(LASTEST_LOCATION, null);
				
		return infoString;
	}
	
	// 基站定位缓存
	private static final String LASTEST_LOCATION_BASE = "lastest_location_cell";

	/**
	 * Unlike the overall setter, this one has no (0, 0) check and no timestamp: it stores only
	 * "lat,lon", and null is passed through.
	 */
	public static void setLatestBaseLocationGeo(GeoPoint point) {
		String infoString = null;
		if(point ==null) {
			infoString = null;
		} else {
			infoString = new StringBuilder()
				.append(point.getLatitudeE6()).append(",")
				.append(point.getLongitudeE6()).toString();
		}
		commitString(LASTEST_LOCATION_BASE, infoString);
	}
	
	public static GeoPoint getLatestBaseLocationGeo() {
		
		String infoString = getString(LASTEST_LOCATION_BASE, null);
				
		GeoPoint geoPoint = null;
		
		if (infoString != null) {
			
			String[] infoArr = infoString.split(",");
			
			// A value with a single field gives null instead of a point.
			if (infoArr != null && infoArr.length >= 2) {
				geoPoint = new GeoPoint(
						Integer.parseInt(infoArr[0]),
						Integer.parseInt(infoArr[1]));
			}
		}
		return geoPoint;
	}
	
	// 网络定位缓存
	private static final String LASTEST_LOCATION_NATIVE = "lastest_location_net";
		
	/**
	 * Same parsing as getLatestBaseLocationGeo, applied to the network-location key.
	 */
	public static GeoPoint getLastestNativeLocationGeo() {
		
		String infoString = getString(LASTEST_LOCATION_NATIVE, null);
				
		GeoPoint geoPoint = null;
		
		if (infoString != null) {
			
			String[] infoArr = infoString.split(",");
			
			if (infoArr != null && infoArr.length >= 2) {
				geoPoint = new GeoPoint(
						Integer.parseInt(infoArr[0]),
						Integer.parseInt(infoArr[1]));
			}
		}
		return geoPoint;
	}
	
	/**
	 * Stores "lat,lon" with no (0, 0) check; null is passed through to commitString.
	 */
	public static void setLastestNativeLocationGeo(GeoPoint point) {
		String infoString = null;
		if(point ==null) {
			infoString = null;
		} else {
			infoString = new StringBuilder()
				.append(point.getLatitudeE6()).append(",")
				.append(point.getLongitudeE6()).toString();
		}
		commitString(LASTEST_LOCATION_NATIVE, infoString);
	}
	
	
	// 最后一次附近的人拉取的时间
	private static final String AROUND_LAST_FETCH_TIME = "AROUND_FETCH_TIME";
	
	public static long getAroundLastFetchTime(){
		// With no stored value this reads as the current time, so the time since the last fetch
		// starts near zero instead of counting from the epoch.
		return getLong(AROUND_LAST_FETCH_TIME, System.currentTimeMillis());
	}
	
	public static void setAroundLastFetchTime(long lastFetchTime) {
		commitLong(AROUND_LAST_FETCH_TIME, lastFetchTime);
	}
	
	/**
	 * Public key string read and written by the dynamic fetch-time accessors further down.
	 */
	public static final String AROUND_DYNAMIC_LAST_FETCH_TIME = "DYNAMIC_FETCH_TIME";
	
	// 经纬度一起缓存
	private static final String AROUND_CURRENT_GEO = "AROUND_CURRENT_GEO";
	
	/**
	 * 缓存当前位置
	 * @param currentGeo
	 */
	public static void setAroundCurrentGeo(GeoPoint currentGeo) {
		
		// A null point writes nothing and keeps the old value, and (0, 0) is skipped the same way,
		// so this key only ever holds a non-zero point.
		if(currentGeo != null) {
			if(currentGeo.getLatitudeE6() == 0 && currentGeo.getLongitudeE6() == 0) {
				
				return;
			}
			commitString(AROUND_CURRENT_GEO, 
					new StringBuilder()
					.append(currentGeo.getLatitudeE6()).append(",")
					.append(currentGeo.getLongitudeE6()).toString());
		}
	}
	
	/**
	 * 取出当前缓存的位置
	 */
	public static GeoPoint getAroundCurrentGeo() {
		GeoPoint geoPoint = null;
		
		String infoString = getString(AROUND_CURRENT_GEO, null);
		
		// TextUtils.isEmpty covers both a missing and an empty value. Parsing expects the
		// two-field form that setAroundCurrentGeo writes.
		if(!TextUtils.isEmpty(infoString)) {
			String[] latLong = infoString.split(",");
			
			geoPoint = new GeoPoint(
					Integer.parseInt(latLong[0]),
					Integer.parseInt(latLong[1]));
		}
		
		return geoPoint;
	}
	
	
	public static long getDynamicLastFetchTime(){
		// Same current-time default as getAroundLastFetchTime when nothing is stored.
		return getLong(AROUND_DYNAMIC_LAST_FETCH_TIME, System.currentTimeMillis());
	}
	
	public static void setDynamicLastFetchTime(long lastFetchTime) {
		commitLong(AROUND_DYNAMIC_LAST_FETCH_TIME, lastFetchTime);
	}
	
	public static final String DEFAULT_BIG_FACE_COPY_TO_SDCARD = "BIG_FACE_COPY";
	
	public static boolean getDefaultBigFaceIsCopyToSdcard(){
		// False until setDefaultBigFaceIsCopyToSdcard stores true.
		return getBoolean(DEFAULT_BIG_FACE_COPY_TO_SDCARD, false);
	}
	
	public static void setDefaultBigFaceIsCopyToSdcard(boolean isCopy){
		commitBoolean(DEFAULT_BIG_FACE_COPY_TO_SDCARD, isCopy);
	}
	
	/** 分享到微博*/
	public static final String SHARE_WEIBO = "SHARE_WEIBO";
	
	public static void setShareWeiboStatus(boolean shareWeiboStatus){
		commitBoolean(SHARE_WEIBO, shareWeiboStatus);
	}
	
	public static boolean getShareWeiboStatus(){
		// False until setShareWeiboStatus stores true.
		return getBoolean(SHARE_WEIBO, false);
	}
	
	/** 本地缓存的朋友列表是否需要刷新*/
	public static final String NEED_REFRESH_FRIEND_LIST = "REFRESH_FRIEND";
	
	public static void setRefreshFriendListStatus(boolean status){
		commitBoolean(NEED_REFRESH_FRIEND_LIST, status);
	}
	
	public static boolean getRefreshFriendStatus(){
		// Each of the three refresh flags defaults to false when never written.
		return getBoolean(NEED_REFRESH_FRIEND_LIST, false);
	}
	
	/** 本地缓存的“关注我的“列表是否需要刷新*/
	public static final String NEED_REFRESH_ATTENTION_LIST = "REFRESH_ATTENTION";
	
	public static void setRefreshAttentionListStatus(boolean status){
		commitBoolean(NEED_REFRESH_ATTENTION_LIST, status);
	}
	
	public static boolean getRefreshAttentionStatus(){
		return getBoolean(NEED_REFRESH_ATTENTION_LIST, false);
	}
	
	/** 本地缓存的“我关注的“列表是否需要刷新*/
	public static final String NEED_REFRESH_CONCERNED_LIST = "REFRESH_CONCERNED";
	
	public static void setRefreshConcernedStatus(boolean status){
		commitBoolean(NEED_REFRESH_CONCERNED_LIST, status);
	}
	
	public static boolean getRefreshConcernedStatus(){
		return getBoolean(NEED_REFRESH_CONCERNED_LIST, false);
	}
}
