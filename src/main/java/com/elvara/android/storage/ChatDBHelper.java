/*
 * Builds and migrates the SQLite database for the chat client: chat_friend, chat_msg, gift,
 * notification_msg, ad_msg, passthrough_info, photo, profile, config and dynamic_phiz. A fresh
 * file gets the whole current schema from onCreate, which then seeds pass-through, gift and
 * dynamic phiz rows through the model classes' initData helpers. An older file goes through
 * onUpgrade, whose fall-through switch replays every step from the stored version onward and then
 * always resets a config timestamp. Two data conversions run on background threads against the
 * same database handle, and tableIsExist checks sqlite_master for a table name.
 */
package com.elvara.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.data.AdMessage;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.Gift;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Photo;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import org.json.JSONObject;

/**
 * Android's SQLiteOpenHelper calls onCreate when the file has no schema yet, and onUpgrade when
 * the stored version is lower than the version given to the constructor.
 */
public class ChatDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "ChatDBHelper";

	/**
	 * Kept so the Gift, PassThroughInfo and DynamicPhiz seeding helpers can be handed a context
	 * during create and upgrade.
	 */
	private Context mContext;

	/**
	 * The version passed here is what SQLiteOpenHelper compares with the stored one, and so it
	 * decides which onUpgrade case runs first.
	 */
	public ChatDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * Creates the full current schema directly instead of replaying the upgrade steps, so a column
	 * added in onUpgrade must also appear in these CREATE statements for fresh installs and
	 * upgraded files to match.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// In chat_friend the uid column is declared UNIQUE, so inserting a second row with the
		// same uid fails; the profile columns (birth through desc) are part of the table from the
		// start.
		Log.d(TAG, "SQL created");
		// Marks a fresh install as not an upgraded user; only onUpgrade case 22 sets this flag to
		// true.
		KKPreferenceManager.setIsUpdateToVersion4User(false);
		// chat_friend start
		db.execSQL("CREATE TABLE chat_friend ("
				+ "_id INTEGER NOT NULL PRIMARY KEY,"
				+ ChatFriend.CONTACT_ID
				+ " INTEGER DEFAULT -1,"
				+ ChatFriend.DISPLAY_NAME
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.MOBILE
				+ " TEXT,"
				+ ChatFriend.ICON
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.JID
				+ " TEXT,"
				+ ChatFriend.LAST_MESSAGE
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.LAST_ONLINE_TIME
				+ " INTEGER DEFAULT 0 ,"
				+ ChatFriend.LAST_TIME
				+ " INTEGER DEFAULT 0 ,"
				+ ChatFriend.FIRST_LETTER
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.LAST_SEND_STATUS
				+ " INTEGER DEFAULT -1,"
				+ ChatFriend.LAST_MSG_CODE
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.UNFINISHED_MSG
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.AVATAR_HASH
				+ " TEXT DEFAULT \"\",uid INTEGER DEFAULT 0 UNIQUE ,vid TEXT DEFAULT \"\","
				+ ChatFriend.SYSTEM_MSG
				+ " TEXT DEFAULT \"\",friendType INTEGER DEFAULT 0 ,"
				+ ChatFriend.LOCATION_FRIEND_DISTANCE
				+ " INTEGER DEFAULT 0 ,"
				+ ChatFriend.COMMON_FRIEND_NUM
				+ " INTEGER DEFAULT 0 ,"
				+ ChatFriend.COMMON_FRIEND_UIDS
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.LBS_INFO
				+ " TEXT DEFAULT \"\","
				+ ChatFriend.IS_BLACK
				+ " INTEGER DEFAULT 0,"
				// profile
				+ "birth INTEGER DEFAULT 0,"
				+ "nickName TEXT,"
				+ "school TEXT DEFAULT \"\","
				+ "gdtYear TEXT DEFAULT \"\","
				+ "modiyTime INTEGER DEFAULT 0 ,"
				+ "sex INTEGER DEFAULT 0 ,"
				+ "Constellation INTEGER DEFAULT 0 ,"
				+ "photoids TEXT DEFAULT \"\","
				+ "age INTEGER DEFAULT 0 ,"
				+ "job TEXT DEFAULT \"\","
				+ "weibo TEXT DEFAULT \"\","
				+ "desc TEXT DEFAULT \"\","
				+ "remarkName TEXT DEFAULT \"\","
				+ "email TEXT DEFAULT \"\","
				+ "email2 TEXT DEFAULT \"\","
				+ ChatFriend.COUNTER
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.ATTENTION
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.ATTENTION_TIME
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.CONCERNED
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.CONCERNED_TIME
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.LOCATION_TIME
				+ " INTEGER DEFAULT 0,"
				+ ChatFriend.FRIEND_TIME
				+ " INTEGER DEFAULT 0,"
				+ "weibo_bind INTEGER DEFAULT 0,"
				+ "more_photo INTEGER DEFAULT 0,"
				+ "show_flag INTEGER DEFAULT 0,"
				+ "weibo_uid INTEGER DEFAULT 0,"
				+ "weibo_vip INTEGER,"
				+ "vip INTEGER,"
				+ "vip_end INTEGER,"
				+ "renren_uid TEXT,"
				+ "account_id INTEGER DEFAULT 0,uplace TEXT DEFAULT \"\",hobby TEXT DEFAULT \"\",charm INTEGER DEFAULT 0);");
		// chat_friend end
		// chat_msg start
		db.execSQL("CREATE TABLE chat_msg ("
				+ "_id INTEGER NOT NULL PRIMARY KEY,"
				+ ChatMsg.CONTENT + " TEXT," + ChatMsg.TIME
				+ " INTEGER DEFAULT 0," + ChatMsg.CODE + " TEXT," + ChatMsg.TYPE
				+ " INTEGER," + ChatMsg.SEND_STATUS + " INTEGER,"
				+ ChatMsg.MEDIA_STATUS + " INTEGER DEFAULT 0,"
				+ ChatMsg.DELAY_TIME + " INTEGER DEFAULT 0,"
				+ ChatMsg.CHAT_MSG_TYPE + " INTEGER DEFAULT 0,"
				+ ChatMsg.FRIEND_UID + " INTEGER DEFAULT 0,"
				+ ChatMsg.GET_MAP_STATE + " INTEGER DEFAULT 0,"
				+ ChatMsg.COMMENTS_COUNT + " INTEGER DEFAULT 0,"
				+ ChatMsg.MSG_TYPE + " INTEGER ," + ChatMsg.MSG_ID
				+ " INTEGER DEFAULT 0);");
		// chat_msg end
		// chat gift
		db.execSQL("CREATE TABLE gift ("
				+ "_id INTEGER NOT NULL PRIMARY KEY,"
				+ Gift.GID + " INTEGER,"
				+ Gift.TYPE + " INTEGER,"
				+ Gift.TYPE_NAME_EN +" TEXT,"
				+ Gift.TYPE_NAME_ZH +" TEXT,"
				+ Gift.FILEID + " TEXT,"
				+ Gift.KKB + " INTEGER DEFAULT 0,"
				+ Gift.KKD + " INTEGER DEFAULT 0,"
				+ Gift.TIMEOUT + " INTEGER DEFAULT 0,"
				+ Gift.FROM_UID + " INTEGER DEFAULT 0,"
				+ Gift.GIFT_NAME_EN + " TEXT,"
				+ Gift.GIFT_NAME_ZH + " TEXT,"
				+ Gift.COUNT + " INTEGER);"
				);
		// notification start
		db.execSQL("CREATE TABLE notification_msg ("
				+ "_id INTEGER NOT NULL PRIMARY KEY," 
				+ NotificationMsg.TYPE + " INTEGER," 
				+ NotificationMsg.BACKPIC + " TEXT," 
				+ NotificationMsg.TXT + " TEXT," 
				+ NotificationMsg.PUSHTIME + " INTEGER," 
				+ NotificationMsg.FROMUID + " INTEGER,"
				+ NotificationMsg.MSGID + " INTEGER,"
				+ NotificationMsg.MSGTYPE + " INTEGER,"
				+ NotificationMsg.BUSINESSTYPE + " INTEGER,"
				+ NotificationMsg.READ + " INTEGER);");
		// notification end
		// ad message start
		db.execSQL("CREATE TABLE ad_msg ("
				+ "_id INTEGER NOT NULL PRIMARY KEY," 
				+ AdMessage.SHOWTYPE + " TEXT," 
				+ AdMessage.BTYPE + " TEXT," 
				+ AdMessage.PRIORITY + " INTEGER," 
				+ AdMessage.SHOWACTION + " TEXT," 
				+ AdMessage.ENTERACTION + " TEXT,"
				+ AdMessage.WEBLINK + " TEXT,"
				+ AdMessage.POPWINDOW+ " TEXT,"
				+ AdMessage.TIMEOUT + " INTEGER,"
				+ AdMessage.LOCALTIME + " INTEGER,"
				+ AdMessage.AWAYSECS + " INTEGER,"
				+ AdMessage.CLOSABLE + " INTEGER,"
				+ AdMessage.MSGID + " INTEGER," 
				+ AdMessage.MSGTYPE + " INTEGER," 
				+ AdMessage.BUSINESSTYPE + " INTEGER," 
				+ AdMessage.PUSHTIME+ " INTEGER," 
				+ AdMessage.DATA + " TEXT,"+
				AdMessage.CLEAR+" INTEGER DEFAULT 0,"+
				AdMessage.COVER_MID+" INTEGER DEFAULT 0"+");");
		// ad message table end
		
		//pass through info table
		createPassInfoTable(db);
		// Each table is created before its seeding call below, because initGiftData deletes from
		// gift and the initData helpers write into their tables.
		createPhotoTable(db);
		// The argument is raw SQL placed after DEFAULT, so the text columns of profile default to
		// an empty string.
		createProfileTable(db, "\"\"");
		//config table
		createConfigTable(db);
		//init passt through data
		initPassThroughInfoData(db);
		//init gift data
		initGiftData(db);
		//dynamic phiz
		createDynamicPhizTable(db);
		// Must follow createDynamicPhizTable, which creates the table this seeding writes into.
		initDynamicPhizData(db);
	}

	/**
	 * Unlike the other create helpers this one uses IF NOT EXISTS, so calling it again from
	 * onUpgrade case 29 does not throw when the table is already there.
	 */
	private void createDynamicPhizTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS dynamic_phiz (" 
			 + "_id INTEGER NOT NULL PRIMARY KEY," 
			 + "phiz_p_name INTEGER," 
			 + "face_image TEXT," 
			 + "price INTEGER DEFAULT 0," 
			 + "status INTEGER DEFAULT 0," 
			 + "download_url TEXT,"
			 + "is_buy INTEGER DEFAULT 0,"
			 + "downloaded_size INTEGER DEFAULT 0,"
			 + "size INTEGER,"
			 + "type INTEGER, "
			 + "update_time INTEGER );");
	}
	/**
	 * 初始化动态表情数据
	 */
	private void initDynamicPhizData(SQLiteDatabase db) {
		// Passes the open handle and the stored context to DynamicPhiz.initData; both callers
		// create dynamic_phiz just before this.
		DynamicPhiz.initData(db, mContext);
	}
	/**
	 * 初始化直通车数据
	 */
	private void initPassThroughInfoData(SQLiteDatabase db) {
		// An upgrade starting at version 24 or lower calls this three times (cases 24, 27 and 29),
		// and unlike initGiftData nothing is deleted here before the helper runs.
		PassThroughInfo.initData(db, mContext);
	}
	/**
	 * 初始化礼物数据
	 */
	private void initGiftData(SQLiteDatabase db) {
		// A null where clause removes every gift row, so each call (onCreate and upgrade case 25)
		// seeds into an empty table.
		db.delete("gift", null, null);
		Gift.initData(db, mContext);
	}
	

	/**
	 * Steps run in ascending version order; each case changes the schema from that version to the
	 * next, and a step may rely on columns or tables that an earlier case created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		// Cases fall through with no break, so every case from oldVersion down to default runs:
		// from 27 the steps for 27, 28 and 29 all run. Versions 1 to 4 instead drop chat_friend
		// and chat_msg, rebuild through onCreate and break; onCreate's other CREATE TABLE
		// statements have no IF NOT EXISTS, so this path needs those tables to be absent.
		switch (oldVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
			Log.i(TAG, "Switch server to dev.chatservice.example");
			Global.clearAllSystemParamsForUnregister();
			db.execSQL("DROP TABLE IF EXISTS chat_friend;");
			db.execSQL("DROP TABLE IF EXISTS chat_msg;");
			onCreate(db);
			break;
		// Each later case ends without a break, so a version-5 file gets this column and then
		// every change from case 6 onward.
		case 5: // change table(add unfinished_msg), and keep old data.
			Log.w(TAG,
					"old version is 5, will change table(add unfinished_msg), and keep old data");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.UNFINISHED_MSG + " TEXT DEFAULT \"\"");
		case 6: // change table(add delay_time), and keep old data.
			Log.w(TAG,
					"old version is 6, will change table(add delay_time), and keep old data");
			// The old delay column is TEXT; case 9 adds the INTEGER DELAY_TIME column beside it
			// and converts into it, so chat_msg keeps both.
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.DELAY_TIME_old + " TEXT DEFAULT \"\"");
		case 7: // change table(add avatar_hash to chat_friend table), and
				// keep old data.
			Log.w(TAG,
					"old version is 7, will change table(add avatar_hash to chat_friend), and keep old data");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.AVATAR_HASH + " TEXT DEFAULT \"\"");
		case 8: // change table(add media_finished and media_played to
				// chat_msg table), and keep old data.
			Log.w(TAG,
					"old version is 8, will change table(add media_finished and media_played to chat_msg), and keep old data");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.MEDIA_STATUS + " INTEGER DEFAULT 0");
		// The new INTEGER time columns must exist before changeTimeStr2Long writes into them.
		case 9: // 改某些表增加本地long表示的时间，并将就数据中表示时间的String转为long
			Log.w(TAG,
					"old version is 9,will change table(add long time column) andr change old data to new data");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.LAST_ONLINE_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.LAST_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.DELAY_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.TIME + " INTEGER DEFAULT 0");

			// The conversion runs on its own thread and onUpgrade does not wait for it, so later
			// cases and the return of onUpgrade can happen while rows are still being rewritten.
			changeTimeStr2Long(db);
		case 10:
			Log.w(TAG, "old version is 10,will create maybe_friend table");
			// SQLite's ADD COLUMN cannot declare UNIQUE, so upgraded files get uid without the
			// UNIQUE constraint that onCreate declares; the column starts at 0 for existing
			// friends.
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "uid INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "vid TEXT DEFAULT \"\"");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "friendType INTEGER DEFAULT 0 ");
			// This profile table already has desc, Constellation, photoids, age, job and weibo,
			// which is why cases 15 and 17 only add them when oldVersion is above 10.
			createProfileTable(db, "\"\"");
		case 11:
			Log.w(TAG, "old version is 11,add unique jid to chatFriend");
			// Creating the index throws if existing rows share a jid; SQLite unique indexes still
			// allow any number of NULL jids.
			db.execSQL("CREATE UNIQUE INDEX idx_jid on chat_friend"
					+ " (" + ChatFriend.JID + ");");
		case 12:
			// chatfriend 增加系统消息
			Log.w(TAG, "old version is 12,add SystemMsg to chatFriend");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.SYSTEM_MSG + " TEXT DEFAULT \"\"");
		case 13:
			// chatMsg 增加好友uid
			Log.w(TAG, "old version is 13,add uid to chatMsg");
			// If the ALTER throws, the error is only logged and the migration goes on to fill the
			// column.
			try {
				db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
						+ ChatMsg.FRIEND_UID + " INTEGER DEFAULT 0 ");
			} catch (Exception ex) {
				Log.e(TAG, "update db error:" + ex.getMessage());
			}
			// Depends on the uid column added in case 10; messages whose friend id matches no
			// chat_friend row get NULL from the subquery.
			changeFriendId2FriendUid(db);
		case 14:
			// 增加聊天消息大类
			Log.w(TAG, "old version is 14,add chat_msg_type to chatMsg ");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.CHAT_MSG_TYPE + " INTEGER DEFAULT 0 ");
		case 15:
			Log.w(TAG,
					"old version is 15,add common_friend_num,location_friend_distance,lbs_info to chatFriend and add desc to profile");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.COMMON_FRIEND_NUM + " INTEGER DEFAULT 0 ");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.LOCATION_FRIEND_DISTANCE
					+ " INTEGER DEFAULT 0 ");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.LBS_INFO + " TEXT DEFAULT \"\"");
			// case 10's profile already has desc
			if (oldVersion > 10) {
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "desc TEXT DEFAULT \"\"");
			}
			// Starts a background thread and returns at once; only the common friend count is
			// written by it.
			updateNumAndDistance(db);
			Global._isVersionInstalledForNewSpecialFriend = true;
		// Version 16 has no step of its own and falls straight into the step for 17.
		case 16:
		case 17:
			Log.w(TAG, "old version is 17, to 18. ");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.GET_MAP_STATE + " INTEGER DEFAULT 0 ");
			// case 10's profile already has these columns
			if (oldVersion > 10) {
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "Constellation INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "photoids TEXT DEFAULT \"\"");
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "age INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "job TEXT DEFAULT \"\"");
				db.execSQL("ALTER TABLE profile ADD COLUMN "
						+ "weibo TEXT DEFAULT \"\"");
			}
			// Needs the uid column from case 10, which every path reaching here has passed
			// through.
			updateRobotUid(db);
		case 18:
			// profile --> chatFriend 合并，以profile列内容为准
			Log.w(TAG,
					"old version is 18, to 19.  profile table unite to chatFriend table");
			// Adds the profile columns to chat_friend and copies their values across, so the
			// profile table must exist; every path reaching here created it in case 10 or earlier.
			profileUniteToChatFriend(db);
		case 19:
			Log.w(TAG, "old version is 19, to 20. add remarkName");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "remarkName TEXT DEFAULT \"\"");
		case 20:
			Log.w(TAG, "old version is 20, to 21. add emailbox");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "email TEXT DEFAULT \"\"");
		case 21:
			Log.w(TAG,
					"old version is 21, to 22.add emailbox2 and tow mailbox bind status");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "email2 TEXT DEFAULT \"\"");
		case 22:
			Log.w(TAG, "old version is 22, to 23. add table file_download_log");
			// These preference flags are set only on this upgrade path; onCreate sets the user
			// flag to false.
			KKPreferenceManager.setIsUpdateToVersion4User(true);
			KKPreferenceManager.setUpdateToVersion4Avatar(true);
			Global.putTodoProfileUpdateUidPref(Global.getCommonUidPref());
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.ATTENTION + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.ATTENTION_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "weibo_bind INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "more_photo INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "show_flag INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "weibo_uid INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "account_id INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "hobby TEXT DEFAULT \"\"");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "uplace TEXT DEFAULT \"\"");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.COMMON_FRIEND_UIDS + " TEXT DEFAULT \"\"");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.IS_BLACK + " INTEGER DEFAULT 0");

			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.COMMENTS_COUNT + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.MSG_TYPE + " INTEGER");
			db.execSQL("ALTER TABLE chat_msg ADD COLUMN "
					+ ChatMsg.MSG_ID + " INTEGER DEFAULT 0");
			// 礼物
			db.execSQL("CREATE TABLE gift ("
					+ "_id INTEGER NOT NULL PRIMARY KEY,"
					+ Gift.GID + " INTEGER,"
					+ Gift.TYPE + " INTEGER,"
					+ Gift.TYPE_NAME_EN + " TEXT,"
					+ Gift.TYPE_NAME_ZH + " TEXT,"
					+ Gift.FILEID + " TEXT,"
					+ Gift.KKB + " INTEGER DEFAULT 0,"
					+ Gift.TIMEOUT + " INTEGER DEFAULT 0,"
					+ Gift.FROM_UID + " INTEGER DEFAULT 0,"
					+ Gift.GIFT_NAME_EN + " TEXT,"
					+ Gift.GIFT_NAME_ZH + " TEXT);"
							);

			// The gift, notification_msg, ad_msg and passthrough_info tables built in this case
			// carry older column sets: later cases add gift KKD and COUNT (25), pass-through
			// order, time and TW columns (23, 24, 27), ad popwindow (27) and clear and cover_mid
			// (28).
			createPhotoTable(db);
			
			// notification start
			db.execSQL("CREATE TABLE notification_msg ("
					+ "_id INTEGER NOT NULL PRIMARY KEY," 
					+ NotificationMsg.TYPE + " INTEGER," 
					+ NotificationMsg.BACKPIC + " TEXT," 
					+ NotificationMsg.TXT + " TEXT," 
					+ NotificationMsg.PUSHTIME + " INTEGER," 
					+ NotificationMsg.FROMUID + " INTEGER,"
					+ NotificationMsg.MSGID + " INTEGER,"
					+ NotificationMsg.MSGTYPE + " INTEGER,"
					+ NotificationMsg.BUSINESSTYPE + " INTEGER,"
					+ NotificationMsg.READ + " INTEGER);");
			// notification end
			// ad message start
			db.execSQL("CREATE TABLE ad_msg ("
					+ "_id INTEGER NOT NULL PRIMARY KEY," 
					+ AdMessage.SHOWTYPE + " TEXT," 
					+ AdMessage.BTYPE + " TEXT," 
					+ AdMessage.PRIORITY + " INTEGER," 
					+ AdMessage.SHOWACTION + " TEXT," 
					+ AdMessage.ENTERACTION + " TEXT,"
					+ AdMessage.WEBLINK + " TEXT,"
					+ AdMessage.TIMEOUT + " INTEGER,"
					+ AdMessage.LOCALTIME + " INTEGER,"
					+ AdMessage.AWAYSECS + " INTEGER,"
					+ AdMessage.CLOSABLE + " INTEGER,"
					+ AdMessage.MSGID + " INTEGER," 
					+ AdMessage.MSGTYPE + " INTEGER," 
					+ AdMessage.BUSINESSTYPE + " INTEGER," 
					+ AdMessage.PUSHTIME+ " INTEGER," 
					+ AdMessage.DATA + " TEXT);");
			// ad message table end
			
			//pass through info table
			db.execSQL("CREATE TABLE passthrough_info ("
					+ "_id INTEGER NOT NULL PRIMARY KEY," 
					+ PassThroughInfo.SERVER_PASSTHROUGH_ID + " INTEGER," 
					+ PassThroughInfo.CITY_ZH + " TEXT," 
					+ PassThroughInfo.CITY_EN + " TEXT," 
					+ PassThroughInfo.ADDRESS_ZH + " TEXT," 
					+ PassThroughInfo.ADDRESS_EN + " TEXT," 
					+PassThroughInfo.PASS_LNG+ " TEXT,"
					+PassThroughInfo.PASS_LAT + " TEXT);");
		case 23:
			db.execSQL("ALTER TABLE passthrough_info ADD COLUMN "
					+ PassThroughInfo.CITY_ORDER + " INTEGER");
			db.execSQL("ALTER TABLE passthrough_info ADD COLUMN "
					+ PassThroughInfo.ADDRESS_ORDER + " INTEGER");
			db.execSQL("ALTER TABLE passthrough_info ADD COLUMN "
					+ PassThroughInfo.PUSH_TIME + " INTEGER DEFAULT 0 ");
		case 24:
			// Dropping and rebuilding gives the full current pass-through column set, including
			// TW, order, pay and push time, at the cost of every existing row; the seeding call
			// refills the table.
			db.execSQL("DROP TABLE IF EXISTS passthrough_info;");
			createPassInfoTable(db);
			//init passt through data
			initPassThroughInfoData(db);
		// photo is recreated with the current columns by createPhotoTable below; comment is only
		// dropped.
		case 25: //重建photo表，删除comment表
			db.execSQL("DROP TABLE IF EXISTS photo;");
			db.execSQL("DROP TABLE IF EXISTS comment ;");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "weibo_vip INTEGER");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "vip INTEGER");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "vip_end INTEGER");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "renren_uid TEXT");
			//gift KKD
			db.execSQL("ALTER TABLE gift ADD COLUMN "
					+ Gift.KKD + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE gift ADD COLUMN "
					+ Gift.COUNT + " INTEGER DEFAULT 0");
			// Runs after the two ALTERs, so the emptied and reseeded gift table already has KKD
			// and COUNT.
			initGiftData(db);			
			createPhotoTable(db);
			KKPreferenceManager.setDefaultBigFaceIsCopyToSdcard(false);
		case 26: //创建Config表
			// config is created here for any file that started at 26 or lower and did not take the
			// 1 to 4 path, so it exists when copyConfigData and the timestamp reset after the
			// switch run.
			createConfigTable(db);
			Global.copyConfigData(db);
		case 27:
			//pass through cd table ,add col "tw" (case 24's rebuild already has them)
			if (oldVersion > 24) {
				db.execSQL("ALTER TABLE passthrough_info ADD COLUMN "
						+ PassThroughInfo.CITY_TW + " TEXT");
				db.execSQL("ALTER TABLE passthrough_info ADD COLUMN "
						+ PassThroughInfo.ADDRESS_TW + " TEXT");
			}
			initPassThroughInfoData(db);
			//add chatfriend concerned col
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.CONCERNED + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.CONCERNED_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.LOCATION_TIME + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ ChatFriend.FRIEND_TIME + " INTEGER DEFAULT 0");
			
			//ad add col popwindow
			db.execSQL("ALTER TABLE ad_msg ADD COLUMN "
					+ AdMessage.POPWINDOW + " TEXT");
		// Unlike onCreate, COVER_MID is added here with no default, so existing ad rows hold NULL
		// in it while fresh installs get 0.
		case 28:
			//ad add col clear and cover_mid
			db.execSQL("ALTER TABLE ad_msg ADD COLUMN "
					+ AdMessage.CLEAR + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE ad_msg ADD COLUMN "
					+ AdMessage.COVER_MID + " INTEGER");
		case 29:
			// Safe to reach when dynamic_phiz already exists because the helper uses IF NOT
			// EXISTS.
			createDynamicPhizTable(db);
			initDynamicPhizData(db);
			initPassThroughInfoData(db);
			db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
					+ "charm INTEGER DEFAULT 0");
		// A version outside 1 to 29 takes no step at all but still reaches the timestamp reset
		// below.
		default:
			break;
		}
		// Runs after every upgrade path, including the 1 to 4 rebuild, and writes into config,
		// which each path has created by this point.
		reSetPlazzTimeStamp(db);
	}
	
	/**
	 * Full current column set for pass-through rows; there is no IF NOT EXISTS, so callers reach
	 * it only when the table is absent (fresh file, or right after case 24's DROP).
	 */
	private void createPassInfoTable(SQLiteDatabase db) {
		// passthrough info table
		db.execSQL("CREATE TABLE passthrough_info ("
						+ "_id INTEGER NOT NULL PRIMARY KEY,"
						+ PassThroughInfo.SERVER_PASSTHROUGH_ID + " INTEGER,"
						+ PassThroughInfo.CITY_ZH + " TEXT,"
						+ PassThroughInfo.CITY_EN + " TEXT,"
						+ PassThroughInfo.CITY_TW + " TEXT,"
						+ PassThroughInfo.ADDRESS_ZH + " TEXT,"
						+ PassThroughInfo.ADDRESS_EN + " TEXT,"
						+ PassThroughInfo.ADDRESS_TW + " TEXT,"
						+ PassThroughInfo.CITY_ORDER + " INTEGER,"
						+ PassThroughInfo.ADDRESS_ORDER + " INTEGER,"
						+ PassThroughInfo.PASS_LNG + " TEXT,"
						+ PassThroughInfo.PASS_LAT + " TEXT,"
						+ PassThroughInfo.PAY + "  INTEGER DEFAULT 0,"
						+ PassThroughInfo.PUSH_TIME + " INTEGER DEFAULT 0 );");
	}
	/**
	 * No IF NOT EXISTS: onCreate calls it on a fresh file and case 25 calls it after dropping
	 * photo; a file that started at 22 or lower creates photo in case 22 and rebuilds it in case
	 * 25.
	 */
	private void createPhotoTable(SQLiteDatabase db) {
		//photo table
		db.execSQL("CREATE TABLE photo ("
				+"_id INTEGER NOT NULL PRIMARY KEY," 
				+Photo.MSG_ID+" INTEGER," 
				+Photo.PHOTO_ID+" TEXT," 
				+Photo.TIME+" TEXT," 
				+Photo.GALLERY_ID+" INTEGER DEFAULT 0," 
				+Photo.PRAISE_COUNT+" INTEGER DEFAULT 0," 
				+Photo.COMMENT_COUNT+" INTEGER DEFAULT 0"+");");
	}
	
	/**
	 * Plain key and value rows with a level; reSetPlazzTimeStamp finds its row through the key
	 * column.
	 */
	private void createConfigTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config ("
				+"_id INTEGER NOT NULL PRIMARY KEY,"
				+"key TEXT,"
				+"value TEXT,"
				+"level INTEGER"
				+");");
	}
	/**
	 * profile 合并到chatFriend 表
	 */
	private void profileUniteToChatFriend(SQLiteDatabase db) {
		// The quotes are part of the SQL, so each DEFAULT below sets an empty string rather than a
		// NULL.
		String defaultStr = "\"\"";
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "birth INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "nickName TEXT");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "school TEXT DEFAULT " + defaultStr);
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "gdtYear TEXT DEFAULT " + defaultStr);
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "modiyTime INTEGER DEFAULT 0 ");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "sex INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "Constellation INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "photoids TEXT DEFAULT " + defaultStr);
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "age INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "job TEXT DEFAULT " + defaultStr);
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "weibo TEXT DEFAULT " + defaultStr);
		db.execSQL("ALTER TABLE chat_friend ADD COLUMN "
				+ "desc TEXT DEFAULT " + defaultStr);
		
		// The uid from Global is concatenated straight into the where clause; the query only
		// checks whether that uid already has a chat_friend row.
		Cursor cursor = db.query("chat_friend", new String[]{ChatFriend.FRIEND_ID},
				"uid=" +Global.getCommonUid(), null, null, null, null);
		// With no row for that uid, one is inserted with friendType 9 so the column copy below has
		// a row to receive that uid's profile values.
		if(!cursor.moveToNext()){
			ContentValues values = new ContentValues();
			values.put("uid",Global.getCommonUid());
			values.put("friendType", 9);
			db.insert("chat_friend", null, values);
		}
		cursor.close();
		
		//把profile表中的数据拷贝到cf
		db.execSQL(sumSqlUpdateDB18("birth"));
		// Each statement rewrites one column on every chat_friend row; a row whose uid has no
		// profile match gets NULL from the subquery, so a friend with uid 42 and no profile row
		// ends with nickName NULL.
		db.execSQL(sumSqlUpdateDB18("nickName"));
		db.execSQL(sumSqlUpdateDB18("school"));
		db.execSQL(sumSqlUpdateDB18("gdtYear"));
		db.execSQL(sumSqlUpdateDB18("modiyTime"));
		db.execSQL(sumSqlUpdateDB18("sex"));
		db.execSQL(sumSqlUpdateDB18("Constellation"));
		db.execSQL(sumSqlUpdateDB18("photoids"));
		db.execSQL(sumSqlUpdateDB18("age"));
		db.execSQL(sumSqlUpdateDB18("job"));
		db.execSQL(sumSqlUpdateDB18("weibo"));
		db.execSQL(sumSqlUpdateDB18("desc"));
		// vid is copied too, replacing the empty default that case 10 gave existing chat_friend
		// rows.
		db.execSQL(sumSqlUpdateDB18("vid"));
	}
	/**
	 * Builds a correlated UPDATE that pulls one column from the profile row with the same uid; the
	 * column name is inserted unquoted, so only the fixed names above are passed in.
	 */
	private String sumSqlUpdateDB18(String colName) {
		String sStrSql = "UPDATE chat_friend SET "
				+ colName + " = (SELECT " + colName 
				+ " FROM profile WHERE profile.uid = chat_friend.uid)";
		Log.w(TAG, "sumSqlUpdateDB18:" + sStrSql);
		return sStrSql;
	}
	/**
	 * 更新分享广场的时间戳
	 */
	private void reSetPlazzTimeStamp(SQLiteDatabase db) {
		// Only an existing PLAZA_TIMESTAMP row is set to 0; if config has no such row, the update
		// changes nothing and nothing is inserted.
		ContentValues cValues = new ContentValues();
		cValues.put("value", 0);
		db.update("config", cValues, "key=?", new String[]{"PLAZA_TIMESTAMP"} );
	}
	/**
	 * 更新机器人的uid
	 */
	private void updateRobotUid(SQLiteDatabase db) {
		ContentValues cValues = new ContentValues();
		int robotUid = 3615;
		String robotJid = "robot@chatservice.example";
		cValues.put("uid", robotUid);
		// Only rows whose jid equals the fixed string get the new uid; with no such friend row
		// nothing changes.
		db.update("chat_friend", cValues, ChatFriend.JID + "='" + robotJid +"'", null);
	}
	/**
	 * 更新共同好友数量
	 */
	private void updateNumAndDistance(final SQLiteDatabase db) {
		// Runs on a new thread against the upgrade's database handle, so onUpgrade returns without
		// waiting for these rows to be written.
		new Thread() {
			public void run() {
				Cursor cursor = db.query("chat_friend",
						new String[] { ChatFriend.FRIEND_ID, ChatFriend.SYSTEM_MSG },
						"friendType=3",
						null, null, null, null);
				// One ContentValues object is reused and cleared before each put, so every update
				// writes only the common friend count.
				ContentValues cValues = new ContentValues();
				// A null cursor is only logged and no rows change.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						String sysMsg = cursor.getString(1);
						// Short system messages hold the count itself, so "12" becomes 12;
						// anything that fails to parse skips that friend.
						if (sysMsg.length() < 5) {
							try {
								int friendNum = Integer.parseInt(sysMsg);
								cValues.clear();
								cValues.put(ChatFriend.COMMON_FRIEND_NUM, friendNum);
								db.update(
										"chat_friend",
										cValues,
										ChatFriend.FRIEND_ID + "=" + id, null);
							} catch (Exception e) {
								continue;
							}
						} else {
							// Longer messages are JSON whose SYSTEM_MSG_VALUE entry lists uids
							// separated by commas, so "7,9,15" gives a count of 3; a parse error
							// skips that friend.
							try {
								JSONObject jsonObject = new JSONObject(sysMsg);
								String common_friend_info = jsonObject.optString(ChatFriend.SYSTEM_MSG_VALUE);
								int friendNum = common_friend_info.split(",").length;
								cValues.clear();
								cValues.put(ChatFriend.COMMON_FRIEND_NUM, friendNum);
								db.update(
										"chat_friend",
										cValues,
										ChatFriend.FRIEND_ID + "=" + id, null);
							} catch (Exception e) {
								continue;
							}
						}
					}
					cursor.close();
				} else {
					Log.w(TAG, "ChatProvider updateNumAndDistance cursor is null");
				}
			}
		}.start();
	}

	/**
	 * uid is UNIQUE here, and defaultStr goes into the SQL unescaped as the DEFAULT expression, so
	 * callers must pass an SQL literal.
	 */
	private void createProfileTable(SQLiteDatabase db,String  defaultStr) {
		// profile start
		db.execSQL("CREATE TABLE profile ("
				+ "_id INTEGER PRIMARY KEY NOT NULL,"
				+ "friendId INTEGER,"
				+ "birth INTEGER DEFAULT 0," // 生日
				+ "nickName TEXT,"
				+ "school TEXT DEFAULT " + defaultStr + ","
				+ "gdtYear TEXT DEFAULT " + defaultStr + ","
				+ "jid TEXT DEFAULT " + defaultStr + ","
				+ "uid INTEGER DEFAULT 0 ,"
				+ "modiyTime INTEGER DEFAULT 0 ,"
				+ "vid TEXT DEFAULT " + defaultStr + ","
				+ "sex INTEGER DEFAULT 0 ,"
				+ "Constellation INTEGER DEFAULT 0 ,"
				+ "photoids TEXT DEFAULT " + defaultStr + ","
				+ "age INTEGER DEFAULT 0 ,"
				+ "job TEXT DEFAULT " + defaultStr + ","
				+ "weibo TEXT DEFAULT " + defaultStr + ","
				+ "desc TEXT DEFAULT " + defaultStr + "," 
				+ "UNIQUE (uid));");
		// profile end
	}

	/**
	 * A single correlated UPDATE fills the friend uid of every message from the chat_friend row
	 * whose id matches the message's friend id.
	 */
	private void changeFriendId2FriendUid(SQLiteDatabase db) {
		db.execSQL("UPDATE chat_msg SET "
				+ ChatMsg.FRIEND_UID + " = (SELECT uid FROM "
				+ "chat_friend WHERE chat_friend."+ChatFriend.FRIEND_ID+" = "
				+ "chat_msg."+ChatMsg.FRIEND_ID+")");
	}

	/**
	 * Copies the old text time columns into the new integer columns for both tables on one
	 * background thread, first chat_friend and then chat_msg.
	 */
	private void changeTimeStr2Long(final SQLiteDatabase db) {
		Thread thread = new Thread() {
			public void run() {
				Cursor cursor = db.rawQuery("select _id,"
						+ ChatFriend.LAST_TIME_old + ","
						+ ChatFriend.LAST_ONLINE_TIME_old + " from "
						+ "chat_friend", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// 获得源数据
						String lastTimeStr = cursor.getString(cursor
								.getColumnIndex(ChatFriend.LAST_TIME_old));
						String onlineTimeStr = cursor.getString(cursor
								.getColumnIndex(ChatFriend.LAST_ONLINE_TIME_old));
						// A row whose two text times are both empty is left with the 0 defaults
						// that case 9's ALTERs gave it.
						if (TextUtils.isEmpty(lastTimeStr)
								&& TextUtils.isEmpty(onlineTimeStr)) {
							continue;
						}
						int _id = cursor.getInt(cursor.getColumnIndex("_id"));
						// 转为毫秒时间戳
						long lastMillisSecond = SU
								.parseTimeStr2Long(lastTimeStr);
						long onlineMillisSecond = SU
								.parseTimeStr2Long(onlineTimeStr);
						// A parse result of 0 is treated as no value; only when both results are 0
						// is the row skipped, otherwise both columns are written, one of them
						// possibly 0.
						if (lastMillisSecond == 0 && onlineMillisSecond == 0)
							continue;
						// 存回数据库
						String sqlString = "UPDATE chat_friend"
								+ " SET " + ChatFriend.LAST_TIME + " = "
								+ lastMillisSecond + " ,"
								+ ChatFriend.LAST_ONLINE_TIME + " = "
								+ onlineMillisSecond + " WHERE _id = " + _id;
						db.execSQL(sqlString);
					}
					cursor.close();
				} else {
					Log.w(TAG,
							"ChatProvider changeTimeStr2Long cursor is null");
				}

				// Same pass for chat_msg; the cursor variable is reused after the chat_friend
				// cursor has been closed.
				cursor = db.rawQuery("select _id," + ChatMsg.TIME_old + ","
						+ ChatMsg.DELAY_TIME_old + " from chat_msg",
						null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// 获得源数据
						String timeStr = cursor.getString(cursor
								.getColumnIndex(ChatMsg.TIME_old));
						String delayTimeStr = cursor.getString(cursor
								.getColumnIndex(ChatMsg.DELAY_TIME_old));
						if (TextUtils.isEmpty(timeStr)
								&& TextUtils.isEmpty(delayTimeStr)) {
							continue;
						}
						int _id = cursor.getInt(cursor.getColumnIndex("_id"));
						// 转为毫秒时间戳
						long timeMillisSecond = SU
								.parseTimeStr2Long(timeStr);
						long delayMillisSecond = SU
								.parseTimeStr2Long(delayTimeStr);
						// Same rule as for friends: a message is rewritten unless both parsed
						// times are 0.
						if (timeMillisSecond == 0 && delayMillisSecond == 0)
							continue;
						// 存回数据库
						String sqlString = "UPDATE chat_msg"
								+ " SET " + ChatMsg.TIME + " = "
								+ timeMillisSecond + " ," + ChatMsg.DELAY_TIME
								+ " = " + delayMillisSecond + " WHERE _id = "
								+ _id;
						db.execSQL(sqlString);
					}
					cursor.close();
				} else {
					Log.w(TAG,
							"ChatProvider changeTimeStr2Long cursor is null");
				}
			};
		};
		thread.start();
	}
	
	
	/**
	 * A null name returns false; otherwise the trimmed name is bound as a parameter and matched
	 * against table entries in sqlite_master.
	 */
	public boolean tableIsExist(String tableName) { 
	      boolean result = false; 
	      if (tableName == null) { 
	       return false; 
	      } 
	      try{ 
	       // getReadableDatabase may open the file and so run onCreate or onUpgrade first; any
	       // exception from here on is swallowed and leaves the result false.
	       SQLiteDatabase db = this.getReadableDatabase(); 
	       String sql = "select count(*) as c from Sqlite_master  where type ='table' " +
	       		"and name =?"; 
	       Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() }); 
	       // count(*) always yields one row; any count above 0 means the table exists.
	       if(cursor.moveToNext()){ 
	       int count = cursor.getInt(0); 
	       if(count > 0){ 
	        result = true; 
	       } 
	      } 
	       cursor.close(); 
	     }catch (Exception e) { 
	     } 
	     return result; 
	    } 


}
