/*
 * Stores push notifications as rows of a content-provider table and reads them back as
 * NotificationMsg objects. Incoming pushes go through the typed wrappers into commonPush or
 * internalPush, which build an unread record and save it through updateOrAddNotification;
 * toContentValues and parserCursor map the public fields to and from the columns. The query
 * helpers filter rows by type and read flag, and every "checkout me" row with a positive fromUid
 * is also passed through Common.isNotNeedShowCheckoutMessage before it is listed or counted.
 * saveNewestHundredNotiMsg trims old rows, and the static JSON helpers pull single values out of a
 * raw push payload.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvara.android.storage.ChatProvider;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance mirrors one table row; id holds the provider's _id and stays 0 until
 * updateOrAddNotification inserts the row.
 */
public class NotificationMsg {
    public static final String TAG = "NotificationMsg";
    /**
     * Codes stored in the type column; the push wrappers below each pass one of them to
     * commonPush, and TYPE_COMMONINTERNAL is set by internalPush.
     */
    public static final int TYPE_COMMONINTERNAL = 0;
    public static final int TYPE_RECEIVE_GIFT = 1;
    public static final int TYPE_PUBLISH_COMMENT = 2;
    public static final int TYPE_CHECKOUTME = 3;
    public static final int TYPE_ATTENTION = 4;
    public static final int TYPE_KKBCHANGED = 5;
    public static final int TYPE_NEWUSER_TALK = 6; //新用户发言提醒
    public static final int TYPE_RECOMMAND_BINDWEIBO = 7;
    public static final int TYPE_OPEN_WEBAPP = 8;
    public static final int TYPE_VIP_CHANGED = 9;


    public int type;
    public String backpic;
    public long pushTime;
    public String txt;
    public int fromUid;
    /**
     * Row key; updateOrAddNotification updates when it is positive and inserts when it is 0 or
     * negative.
     */
    public int id;
    public int msgId;
    public int msgType;
    public int businessType;
    /**
     * Holds UNREAD or READED; initValue sets UNREAD before a new record is saved, and the markRead
     * methods write READED.
     */
    public int read;
    
    /**
     * Codes that share the "type" key with BIND_TYPE, so getBindType reads them from the same
     * field that TYPE names.
     */
    public static final int BIND_TYPE_WEIBO = 1; //微博绑定
    public static final int BIND_TYPE_EMAIL = 2; //邮箱绑定

    @Override
    public String toString() {
        return "NotificationMsg - type:" + type + ",backpic:" + backpic + ",txt:" + txt + ",fromUid:" + fromUid +
                ",msgId:" + msgId + ",msgType:" + msgType + ",businessType:" + businessType+ ",read:" + read;
    }

    public void initValue() {
        read = UNREAD;
    }

    /**
     * Writes every column except _id, so an insert lets the provider assign the key and an update
     * never changes it; the capacity of 6 is only a starting size, and the map grows to hold all
     * nine entries.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(6);

        values.put(TYPE, type);

        values.put(BACKPIC, backpic);

        values.put(TXT, txt);

        values.put(PUSHTIME, pushTime);

        values.put(FROMUID, fromUid);

        values.put(MSGID, msgId);

        values.put(MSGTYPE, msgType);
        
        values.put(BUSINESSTYPE, businessType);

        values.put(READ, read);

        return values;
    }

    /**
     * Same mapping as the instance method, but a null argument is logged and null is returned, so
     * callers must check the result before using it.
     */
    public static ContentValues toContentValues(NotificationMsg notification) {
        ContentValues values = null;

        if (notification == null) {
            Log.e(TAG, "Invalid param. notification: " + notification);
        } else {
            values  = new ContentValues(6);

            values.put(TYPE, notification.type);

            values.put(BACKPIC, notification.backpic);

            values.put(TXT, notification.txt);

            values.put(PUSHTIME, notification.pushTime);

            values.put(FROMUID, notification.fromUid);

            values.put(MSGID, notification.msgId);

            values.put(MSGTYPE, notification.msgType);

            values.put(BUSINESSTYPE, notification.businessType);

            values.put(READ, notification.read);
        }

        return values;
    }

    /**
     * Reads the row the cursor currently points at, by column name, so the cursor must already be
     * on a row and its projection must include every column read here; id comes from _id.
     */
    public static NotificationMsg parserCursor(Cursor cursor) {
        NotificationMsg notification = new NotificationMsg();

        notification.id = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_MSG_ID));

        notification.type = cursor.getInt(cursor.getColumnIndex(TYPE));

        notification.backpic = cursor.getString(cursor.getColumnIndex(BACKPIC));

        notification.pushTime = cursor.getLong(cursor.getColumnIndex(PUSHTIME));

        notification.txt = cursor.getString(cursor.getColumnIndex(TXT));

        notification.fromUid = cursor.getInt(cursor.getColumnIndex(FROMUID));

        notification.msgId = cursor.getInt(cursor.getColumnIndex(MSGID));

        notification.msgType = cursor.getInt(cursor.getColumnIndex(MSGTYPE));

        notification.businessType = cursor.getInt(cursor.getColumnIndex(BUSINESSTYPE));

        notification.read = cursor.getInt(cursor.getColumnIndex(READ));

        return notification;
    }

    /**
     * Writes only six fields; id, msgId, msgType and businessType are left out of the JSON.
     */
    public JSONObject toJsonObject() {
        JSONObject values = new JSONObject();
        try {
            values.put(TYPE, type);
            values.put(BACKPIC, backpic);
            values.put(PUSHTIME, pushTime);
            values.put(TXT, txt);
            values.put(FROMUID, fromUid);
            values.put(READ, read);
        } catch (JSONException e) {
            Log.e(TAG, "toJsonObject error", e);
        }

        return values;
    }

    /**
     * optInt and optString return 0 and an empty string for missing keys, so a sparse payload
     * still yields a record instead of throwing.
     */
    public static NotificationMsg parserJsonObject(JSONObject jsonObject) {
        NotificationMsg notification = new NotificationMsg();

        notification.type = jsonObject.optInt(TYPE);

        notification.backpic = jsonObject.optString(BACKPIC);

        // push_time is read as an int and multiplied by 1000L, so the product is computed as a
        // long: 1700000000 becomes 1700000000000 instead of overflowing int.
        notification.pushTime = jsonObject.optInt(PUSHTIME) * 1000L;

        notification.txt = jsonObject.optString(TXT);

        notification.fromUid = jsonObject.optInt(FROMUID);

        notification.read = jsonObject.optInt(READ);


        return notification;
    }

    /**
     * The raw table name is needed for the hand-written subqueries below, which name the table
     * directly instead of going through the URI.
     */
    public static final String NOTIFICATION_MSG_TABLE_NAME = "notification_msg";

    public static final Uri URI_NOTIFICATION_MSG = Uri.withAppendedPath(ChatProvider.CONTENT_URI, "notificationMsg");

    /**
     * These names serve as provider column names and also as JSON keys in toJsonObject and
     * parserJsonObject.
     */
    public static String NOTIFICATION_MSG_ID = "_id";

    public static String TYPE = "type";

    public static String BACKPIC = "backpic";

    public static String TXT = "txt";

    public static String FROMUID = "fromUid";

    public static String MSGID = "msgId";

    public static String MSGTYPE = "msgType";

    public static String BUSINESSTYPE = "businessType";

    public static String READ = "read";

    /**
     * The column is "push_time", not the field name; the sort orders and the trimming subquery all
     * refer to it through this constant.
     */
    public static String PUSHTIME = "push_time";

    /**
     * DESC and BIND_TYPE reuse the "txt" and "type" keys when values are read from a raw payload
     * string.
     */
    public static String DESC = "txt"; //描述信息字段

    public static String BIND_TYPE = "type";  //绑定类型

    public static String CLIENT_ACTION = "action"; //客户端行为字段
    public static String CLIENT_PARAM = "param"; //客户端参数字段

    public static String ACTION_REFRESH_PROFILE = "refreshprofile";
    public static String ACTION_REFRESH_PLAZA = "refreshplaza";

    public static String PLAZA_URL = "plaza_url";
    public static String PLAZA_TIMESTAMP = "plaza_timestamp";



    /**
     * The where clauses concatenate these values into SQL text, so they must stay in step with
     * what markRead writes.
     */
    public static int UNREAD = 0;

    public static int READED = 1;

    /**
     * Rows come back newest push_time first; the caller owns the cursor and must close it.
     */
    public static Cursor getAllNotificationCursor(ContentResolver cr) {
        Cursor cursor = cr.query(URI_NOTIFICATION_MSG, null, null, null, PUSHTIME + " DESC");

        return cursor;
    }

    /**
     * Counts rows by running a full query and reading getCount, then closes the cursor.
     */
    public static int getAllNotificationNum(ContentResolver cr) {
        Cursor cursor = cr.query(URI_NOTIFICATION_MSG, null, null, null, null);
        int countNum = cursor.getCount();
        cursor.close();
        return countNum;
    }

    /**
     * 按类型获取通知消息列表
     * @return
     */
    public static ArrayList<NotificationMsg> getTypeOfNotiMsgList(ContentResolver cr, int NotiMsgType,Context mContext,boolean isVipValid) {
        // Builds the list newest first; a TYPE_CHECKOUTME row with a positive fromUid is kept only
        // when Common.isNotNeedShowCheckoutMessage returns false, and every other row is always
        // kept.
        ArrayList<NotificationMsg> dataList = new ArrayList<NotificationMsg>();
        NotificationMsg myNotiMsg = null;
        // The type number is concatenated into the clause, e.g. type 3 gives "type = 3".
        String where = TYPE + " = " + NotiMsgType;
        Cursor cursor = cr.query(URI_NOTIFICATION_MSG, null, where, null, PUSHTIME + " DESC");
        while (cursor.moveToNext()) {
        	myNotiMsg = NotificationMsg.parserCursor(cursor);
        	if (myNotiMsg.fromUid > 0 && myNotiMsg.type == TYPE_CHECKOUTME) { //看了我的提示
        		boolean needShow = Common.isNotNeedShowCheckoutMessage(cr, myNotiMsg.fromUid,isVipValid); //判断是否要屏蔽该条推送
        		if (!needShow) {
        			dataList.add(myNotiMsg);
        		}
        	} else {
        		dataList.add(myNotiMsg);
        	}
        }
        cursor.close();
        return dataList;
    }
    
    /**
     * 获取按type分类的最新一条通知消息，包括这些类型：礼物，评论，vip变化，看了我
     * @param cr
     * @return
     */
    public static ArrayList<NotificationMsg> getSomeTypeOfNewestNotiMsgList(ContentResolver cr, Context mContext, boolean isVipValid) {
    	ArrayList<NotificationMsg> dataList = new ArrayList<NotificationMsg>();
    	// Prepared here for the second query, which fetches the checkout rows.
    	String where = TYPE + " = " + NotificationMsg.TYPE_CHECKOUTME;
    	// The subquery takes the largest _id of each type across the whole table, and the outer
    	// filter keeps only the gift, comment and VIP ones, so at most one row per type is
    	// returned: the one inserted last, not necessarily the one with the latest push_time.
    	Cursor mAllNewestCursor = cr.query(URI_NOTIFICATION_MSG, 
    			null,
    			TYPE + " IN(?,?,?) "
    			+ " and "
    			+ NOTIFICATION_MSG_ID + " in("
    			+ "select max(" + NOTIFICATION_MSG_ID + ")"
    			+ " from " + NOTIFICATION_MSG_TABLE_NAME 
    			+ " group by " + TYPE + " ) ",
    			new String[] {TYPE_RECEIVE_GIFT + "",      //礼物
    						  TYPE_PUBLISH_COMMENT + "",   //评论
    						  TYPE_VIP_CHANGED + ""},      //vip变化
    			PUSHTIME + " DESC"); 
    	while (mAllNewestCursor.moveToNext()) {
    		NotificationMsg notiMsg = parserCursor(mAllNewestCursor);
    		dataList.add(notiMsg);
    	}
    	
    	
    	// Scans checkout rows newest first and adds only the first one whose fromUid is positive
    	// and that passes the filter, then stops; rows with fromUid of 0 or less are skipped here,
    	// and the checkout entry always lands after the other three.
    	Cursor mCursor = cr.query(URI_NOTIFICATION_MSG, null, where, null, PUSHTIME + " DESC");
    	while (mCursor.moveToNext()) { //获取最新看了我消息
    		NotificationMsg notiMsg = parserCursor(mCursor);
    		if (notiMsg.fromUid > 0) {
    			boolean needShow = Common.isNotNeedShowCheckoutMessage(cr, notiMsg.fromUid, isVipValid);  //判断是否要屏蔽该条推送
        		if (!needShow) {
        			dataList.add(notiMsg);
        			break;
        		}
    		}
    	}
    	// Both cursors stay open until both loops finish and are closed only here.
    	mAllNewestCursor.close();
    	mCursor.close();
    	return dataList;
    }

    /**
     * 按类型获取未读通知消息列表的条数
     * @param cr
     * @param NotiMsgType
     * @return
     */
    public static int getTypeOfUnreadCount(ContentResolver cr, int NotiMsgType, boolean isVipValid) {
    	int unreadNum = 0;
        // Counting is done row by row in Java because the checkout filter calls Common and cannot
        // be expressed in the SQL.
        String where = TYPE + " = " + NotiMsgType + " and " + READ + " = " + UNREAD;
        Cursor cursor = cr.query(URI_NOTIFICATION_MSG,  new String[]{FROMUID,TYPE}, where, null, null);
        int type = 0;
        int formUid = 0;
        while (cursor.moveToNext()) {
        	// Indexes follow the projection order: 0 is fromUid and 1 is type.
        	formUid = cursor.getInt(0);
        	type = cursor.getInt(1);
        	if (formUid > 0 && type == TYPE_CHECKOUTME) { //看了我的提示
        		boolean needShow = Common.isNotNeedShowCheckoutMessage(cr, formUid, isVipValid); //判断是否要屏蔽该条推送
        		if (!needShow) {
        			unreadNum ++;
        		}
        	}else {
        		unreadNum ++;
        	}
        }
        cursor.close();
        return unreadNum;
    }
    
    /**
     * 获取未读的礼物、评论、vip变化、看了我通知消息条数
     * @param cr
     * @return
     */
    public static int getSomeTypeUnReadNotiMsgCount(ContentResolver cr, boolean isVipValid) {
    	int unreadCount = 0;
    	// A count(1) aggregate returns exactly one row, so moving to it once and reading column 0
    	// gives the unread total for gift, comment and VIP rows.
    	Cursor mAllUnReadSomeTypeCursor = cr.query(URI_NOTIFICATION_MSG,
    			new String[]{"count(1)"},
    			READ + " = " + UNREAD
    			+ " and "
    			+ TYPE + " IN(?,?,?) ",
    			new String[]{TYPE_RECEIVE_GIFT + "",    //礼物
						  TYPE_PUBLISH_COMMENT + "",    //收评论
						  TYPE_VIP_CHANGED + ""},       //vip变化
				null);
    	mAllUnReadSomeTypeCursor.moveToNext();
    	unreadCount = mAllUnReadSomeTypeCursor.getInt(0);
    	
    	String where = TYPE + " = " + NotificationMsg.TYPE_CHECKOUTME + " and " + READ + " = " + UNREAD;
    	Cursor mCursor = cr.query(URI_NOTIFICATION_MSG,  new String[]{FROMUID}, where, null, null);
    	// Adds unread checkout rows one by one, and only those with a positive fromUid that pass
    	// the Common filter, e.g. 4 aggregate rows plus 2 visible checkout rows give 6.
    	while (mCursor.moveToNext()) { //获取未读看了我消息
    		int fromUid = mCursor.getInt(0);
    		if (fromUid > 0){
    			boolean needShow = Common.isNotNeedShowCheckoutMessage(cr, fromUid, isVipValid);  //判断是否要屏蔽该条推送
        		if (!needShow) {
        			unreadCount++;
        		}
    		}
    	}
    	mAllUnReadSomeTypeCursor.close();
    	mCursor.close();
    	return unreadCount;
    }
    
    /**
     * When several rows share the msgId, the loop leaves whichever one the cursor returns last;
     * with no match, null is returned.
     */
    public static NotificationMsg getNotificationMsgByMsgId (ContentResolver cr,int notiMsgId) {
    	NotificationMsg notiMsg = null;
    	Cursor cursor = cr.query(URI_NOTIFICATION_MSG, null, MSGID + "=" + notiMsgId, null, null);
    	while (cursor.moveToNext()) {
            notiMsg = parserCursor(cursor);
        }
    	cursor.close();
    	return notiMsg;
    }

    /**
     * A null where clause updates every row in the table.
     */
    public static void markRead(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(NotificationMsg.READ, READED);

        cr.update(URI_NOTIFICATION_MSG, values, null, null);
    }

    /**
     * Targets one row by its _id, which is the id field, not msgId.
     */
    public static void markReadOne(ContentResolver cr, int id) {
        ContentValues values = new ContentValues();

        String where = NOTIFICATION_MSG_ID + " = " + id;

        values.put(NotificationMsg.READ, READED);

        cr.update(URI_NOTIFICATION_MSG, values, where, null);
    }
    
    /**
     * Marks every row of the given type, whether read or not.
     */
    public static void markTypeMsgRead(ContentResolver cr, int NotiMsgType) {
    	ContentValues values = new ContentValues();
    	String where = TYPE + " = " + NotiMsgType;
    	values.put(READ, READED);
    	cr.update(URI_NOTIFICATION_MSG, values, where, null);
    }

    /**
     * Returns the row id: the existing one after an update, the new one after an insert, or 0 if
     * the insert returned no URI.
     */
    public int updateOrAddNotification(ContentResolver cr) {
        if (id > 0) {
            cr.update(URI_NOTIFICATION_MSG, toContentValues(),  NOTIFICATION_MSG_ID + "=" + id, null);

        } else {
            Uri uri = cr.insert(URI_NOTIFICATION_MSG, toContentValues());

            if (uri != null) {
                // Takes the last path segment of the returned URI as the new key; a non-numeric
                // segment makes parseInt throw NumberFormatException.
                id = Integer.parseInt(uri.getLastPathSegment());
            }
        }

        return id;
    }

    public static void deleteAllNotification(ContentResolver cr) {
        cr.delete(URI_NOTIFICATION_MSG, null, null);
    }

    public static void deleteNotification(ContentResolver cr, int id) {
        String where = NOTIFICATION_MSG_ID + " = " + id;

        cr.delete(URI_NOTIFICATION_MSG, where, null);
    }



    /**
     * Counts rows through a full cursor first, so no delete runs while there are 100 rows or
     * fewer.
     */
    public static void saveNewestHundredNotiMsg(ContentResolver cr) {
        Cursor allNotiMsg = getAllNotificationCursor(cr);

        int count = allNotiMsg.getCount();
        allNotiMsg.close();

        if (count > 100) {
            // Deletes rows whose push_time is below the 100th newest push_time; with 120 rows and
            // distinct times, 20 are removed, but rows that tie at the boundary are kept, so more
            // than 100 can remain.
            cr.delete(URI_NOTIFICATION_MSG, PUSHTIME + " < (select min(" + PUSHTIME + ") from (select * from " + NOTIFICATION_MSG_TABLE_NAME +
                    " order by " + PUSHTIME + " desc limit 100))", null);
        }
    }

    
    /**
     * 礼物提醒
     * @param cr
     * @param fromUid
     * @param msgId  消息ID 
     * @param msgType
     * @param businessType
     * @param pushTime  时间
     * @param txt
     */
    public static void receiveGiftPush(ContentResolver cr, int fromUid,  int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	// Each of these wrappers differs only in the TYPE_ constant it passes to commonPush; all
    	// other arguments are stored unchanged.
    	commonPush(cr, fromUid, NotificationMsg.TYPE_RECEIVE_GIFT, msgId, msgType, businessType, pushTime, txt);
    }

    /**
     * 评论推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void publishCommentPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_PUBLISH_COMMENT, msgId, msgType, businessType, pushTime, txt);
    }

    /**
     * 看了我推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void checkoutMePush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_CHECKOUTME, msgId, msgType, businessType, pushTime, txt);
    }
    
    /**
     * vip变化推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void vipChangedPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_VIP_CHANGED, msgId, msgType, businessType, pushTime, txt);
    }
    
    
    /**
     * 关注推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void attentionPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_ATTENTION, msgId, msgType, businessType, pushTime, txt);
    }

    /**
     * KKB推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void kkbChangedPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_KKBCHANGED, msgId, msgType, businessType, pushTime, txt);
    }
    
    /**
     * 新用户第一次发言提醒
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void newUserTalkPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_NEWUSER_TALK, msgId, msgType, businessType, pushTime, txt);
    }
    
    /**
     * 推荐用户绑定微博提醒
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void recommandBindWeiboPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_RECOMMAND_BINDWEIBO, msgId, msgType, businessType, pushTime, txt);
    }
    
    
    /**
     * web应用推送
     * @param cr
     * @param fromUid
     * @param msgId
     * @param msgType
     * @param businessType
     * @param pushTime
     * @param txt
     */
    public static void openWebappPush(ContentResolver cr, int fromUid, int msgId, int msgType, int businessType, long pushTime ,String txt) {
    	commonPush(cr, fromUid, NotificationMsg.TYPE_OPEN_WEBAPP, msgId, msgType, businessType, pushTime, txt);
    }
    
    

    /**
     * 获取推送时间
     * @param jsonStr
     * @return
     */
    public static long getPushTime (String jsonStr) {
        // Returns 0 when the payload is malformed or has no push_time; any other exception is also
        // caught and gives 0.
        long pushTime = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Scaled by 1000 as a long, the same way as in parserJsonObject.
            pushTime = jsonObject.optInt(PUSHTIME) * 1000L;
        } catch (JSONException e) {
            Log.d(TAG, "parse pushtime is error", e);
        } catch (Exception e) {
            Log.d(TAG, "parse pushtime is exception", e);
        }
        return pushTime;
    }

    /**
     * 获取描述信息
     * @param jsonStr
     * @return
     */
    public static String getDescInfo(String jsonStr) {
    	// Returns an empty string when the key is missing or the JSON is malformed; only
    	// JSONException is caught here, unlike in getPushTime.
    	String desc = "";
    	try {
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		desc = jsonObject.optString(DESC);
    	} catch (JSONException e) {
    		e.printStackTrace();
		}
    	return desc;
    }


    /**
     * 获取绑定类型
     * @param jsonStr
     * @return
     */
    public static int getBindType(String jsonStr) {
    	// Gives 0 when parsing fails or the key is missing, which matches neither BIND_TYPE_WEIBO
    	// nor BIND_TYPE_EMAIL.
    	int bindType = 0;
    	try {
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		bindType = jsonObject.optInt(BIND_TYPE);
    	} catch (JSONException e) {
    		e.printStackTrace();
		}
    	return bindType;
    }

    /**
     * 判断通知表中是否已经有该消息
     * @param cr
     * @param msgId
     * @return
     */
    public static boolean haveCommonNotiMsgId (ContentResolver cr, int msgId) {
    	boolean haveNotiMsgId = false;
    	// The id is quoted as text, e.g. msgId = '42', and only the msgId column is projected
    	// because only the row count is needed.
    	String where = MSGID + " = " + "'" + msgId + "'";
    	Cursor cursor = cr.query(URI_NOTIFICATION_MSG, new String[]{MSGID}, where, null, null);
		// Any matching row makes the result true, and the cursor is closed on both paths.
		if (cursor.getCount() > 0) {
			haveNotiMsgId = true;
			cursor.close();
		} else {
			cursor.close();
			haveNotiMsgId = false;
		}
    	return haveNotiMsgId;
    }


    /**
     * msgId, msgType and businessType stay at 0, and since id is 0 the record is always inserted
     * as a new unread row.
     */
    public static void internalPush(ContentResolver cr, int fromUid, long pushTime ,String txt) {
        NotificationMsg notiMsg = new NotificationMsg();
        notiMsg.initValue();
        notiMsg.type = TYPE_COMMONINTERNAL;
        notiMsg.txt = txt;
        notiMsg.pushTime = pushTime;
        notiMsg.fromUid = fromUid;
        notiMsg.updateOrAddNotification(cr);
    }
    
    /**
     * A new instance has id 0, so updateOrAddNotification always inserts here; this method runs no
     * msgId check, and haveCommonNotiMsgId performs that test separately.
     */
    public static void commonPush(ContentResolver cr, int fromUid, int type, int msgId, int msgType, int businessType, long pushTime ,String txt) {
        NotificationMsg notiMsg = new NotificationMsg();
        notiMsg.initValue();
        notiMsg.type = type;
        notiMsg.txt = txt;
        notiMsg.msgId = msgId;
        notiMsg.msgType = msgType;
        notiMsg.businessType = businessType;
        notiMsg.pushTime = pushTime;
        notiMsg.fromUid = fromUid;
        notiMsg.updateOrAddNotification(cr);
    }


}
