/*
 * AdMessage holds one pushed advert or notice message and moves it between three forms: push JSON,
 * rows of the adMsg table behind ChatProvider, and JSON again. Incoming push data goes through
 * parserJsonObject and then dealAdMessage. That method either records a NotificationMsg entry,
 * stores the row and tells the client to refresh the matching bar, or raises a system
 * notification. The static getters read rows for one show type, drop closed rows and skip expired
 * ones, deleting those older than thirty days. The display helpers then also check that background
 * pictures are ready. The row key in id ties an object to its row: updateAdmessage inserts while
 * id is 0 or less and updates otherwise.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvara.android.Global;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.service.TalkService;
import com.elvara.android.storage.ChatProvider;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMessage {
    public static final String TAG = "AdMessage";

    /**
     * Content URI of the advert table; every query, insert, update and delete in this class goes
     * through it.
     */
    public static final Uri URI_AD_MSG = Uri.withAppendedPath(ChatProvider.CONTENT_URI, "adMsg");

    /* database columns */
    public static String AD_MSG_ID = "_id";
    /**
     * Column names, which double as JSON keys in toJsonObject and parserJsonObject.
     */
    public static String SHOWTYPE = "type";
    public static String BTYPE = "btype";
    public static String PRIORITY = "priority";
    public static String SHOWACTION = "showaction";
    public static String ENTERACTION = "enteraction";
    public static String WEBLINK = "weblink";
    public static String POPWINDOW = "popwindow";
    public static String TIMEOUT = "timeout";
    public static String AWAYSECS = "awaysecs";
    public static String CLOSABLE = "closeable";
    public static String DATA = "data";
    public static String MSGID = "msgId";
    public static String MSGTYPE = "msgType";
    public static String BUSINESSTYPE = "businessType";
    public static String LOCALTIME = "localtime";
    public static String PUSHTIME = "push_time";
    public static String SYSNOTIFY = "sysnotify";
    public static String MSGRING = "msgring";
    public static String CLEAR = "clear";
    public static String COVER_MID = "cover_mid";

    /**
     * Values of the closeable column; queries exclude rows equal to ADMESSAGE_IS_CLOSED, so
     * setting it hides a message without deleting the row.
     */
    public static final int ADMESSAGE_CANNOT_CLOSE = 0;
    public static final int ADMESSAGE_CAN_CLOSE = 1;
    public static final int ADMESSAGE_IS_CLOSED = 2;

    public static final int CLICK_DIMISSON = 0;
    public static final int CLICK_NOT_DIMISSON = 1;

    /* 无系统通知 */
    public static final int SYSNOTIFY_WITHOUT = 0;
    /* 加入系统通知 */
    public static final int SYSNOTIFY_JOIN = 1;

    public static final int BIND_WEIBO = 1;
    public static final int BIND_EMAIL = 2;

    public static final int TYPE_PUSHBAR = 0;
    public static final int TYPE_MSG = 1;

    /**
     * Values stored in the type column; each getter filters on one of them and
     * sendRefreshAdvertCode maps four of them to client codes.
     */
    public static String TYPE_UP_BAR = "upbar";
    public static String TYPE_DOWN_BAR = "downbar";
    public static String TYPE_POP_BAR = "popbar";
    public static String TYPE_KK_MSG = "kkmsg";
    public static String TYPE_SQUARE_BAR = "squarebar";

    /* btype */
    public static String BTYPE_GIFT = "gift";
    public static String BTYPE_COMMENT = "comment";
    public static String BTYPE_FOCUS = "focus";
    public static String BTYPE_CHECKOUT = "checkout";
    public static String BTYPE_CROSS = "cross";
    public static String BTYPE_COMMONINTERNAL = "internal";
    public static String BTYPE_KKBCHANGED = "kkb";
    public static String BTYPE_NEWUSER_HAIL = "hail";
    public static String BTYPE_BIND_WEIBO_EMAIL = "bind";
    public static String BTYPE_APK_UPGRADE = "apkupgrade";
    public static String BTYPE_QUIT = "quit";
    public static String BTYPE_OPEN_WEBAPP = "openwebapp";

    /* showAction */
    public static String CURRENT_ACTION = "current";

    /* interal type */
    public static String INTERNAL_TYPE = "internal_type";
    public static String INTERNAL_PRESENCE = "presence";

    public static int CLOSABLED = 1;
    public static int UNCLOSABLED = 0;

    /**
     * Queries sort priority descending, so HIGHT_PRIORITY rows come before MIDDLE and LOW rows.
     */
    public static int LOW_PRIORITY = 0;
    public static int MIDDLE_PRIORITY = 1;
    public static int HIGHT_PRIORITY = 2;

    /* parse json params */
    public static String DATA_BACKPIC_URL = "backpic_url";
    public static String DATA_TXT = "txt";
    public static String DATA_PAGE = "page";
    public static String DATA_APP_ID = "appid";
    public static String DATA_PARAM = "param";
    public static String DATA_BACKPIC = "backpic";

    // app params
    public static String DATA_PARAM_APPID = "appid";
    public static String DATA_PARAM_APPNAME = "appname";
    public static String DATA_PARAM_FULLSCREEN = "is_full_screen";
    public static String DATA_PARAM_APPPATH = "apppath";

    /** 通知记录的id */
    public int id;

    /** 通知显示方式 **/
    public String type;

    /** 通知业务类型 **/
    public String btype;

    /** 通知优先级 **/
    public int priority;

    /** 通知显示规则 **/
    public String showAction;

    /** 进入动作规则 **/
    public String enterAction;

    /** 网页链接 **/
    public String weblink;

    public String popWindow;

    /** 毫秒为单位 **/
    public long timeout;

    /** 停留秒数 **/
    public int awaysecs;

    /**
     * Message id from the push, distinct from the row key id; cover, lookup and delete-by-msgId
     * operations match on it.
     */
    public int msgId;

    /** 是否可关闭 :不可关闭，可关闭，已关闭 **/
    public int closeable;

    /**
     * msgType and businessType are persisted and handed unchanged to the NotificationMsg push
     * methods in dealAdMessage.
     */
    public int msgType;

    public int businessType;

    /** 消息关键数据，根据type内容而定 **/
    public String data;

    /**
     * Wall-clock milliseconds, set by initValue only when the row is first inserted.
     */
    public long localTime;

    /**
     * Held only in memory: toContentValues does not write these and parserCursor does not read
     * them.
     */
    public long startShowTime;
    public long endShowTime;

    /** 消息推送时间戳,毫秒 **/
    public long pushTime;

    /** 系统通知 ：0不加、1加入系统通知，默认为0 **/
    public int sysnotify;

    /** 消息响铃提示, 0 没有、1有, 默认为0 **/
    public int msgring;

    /**
     * Persisted and restored as an int; the two default square messages set it to 1.
     */
    public int clear;

    /** 被覆盖消息的msgId **/
    public int cover_mid;

    /**
     * Builds a one-line summary for logging; id, btype, popWindow and the type counters are not
     * included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AdMessage - showType:").append(type);
        sb.append(",priority:").append(priority);
        sb.append(",showAction:").append(showAction);
        sb.append(",messId: ").append(msgId);
        sb.append(",enterAction:").append(enterAction);
        sb.append(",weblink:").append(weblink);
        sb.append(",timeout:").append(timeout);
        sb.append(",awaysecs:").append(awaysecs);
        sb.append(",closeable:").append(closeable);
        sb.append(",sysnotify:").append(sysnotify);
        sb.append(",msgring:").append(msgring);
        sb.append(",clear:").append(clear);
        sb.append(",cover_mid:").append(cover_mid);
        sb.append(",data:").append(data);
        return sb.toString();
    }

    /**
     * Called only on the insert path of updateAdmessage, so localTime records the first save and
     * later updates keep the value read back from the cursor.
     */
    private void initValue() {
        localTime = new Date().getTime();
    }

    /**
     * Maps every persisted column except _id. sysnotify and msgring are not written, so a reloaded
     * message has them at 0.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(6);
        values.put(SHOWTYPE, type);
        values.put(BTYPE, btype);
        values.put(PRIORITY, priority);
        // A null showAction is stored as the empty string because the query in getShowCommonAdMsg
        // treats showaction = '' as "show on any action".
        if (showAction == null) {
            values.put(SHOWACTION, "");
        } else {
            values.put(SHOWACTION, showAction);
        }
        values.put(ENTERACTION, enterAction);
        values.put(WEBLINK, weblink);
        values.put(POPWINDOW, popWindow);
        values.put(TIMEOUT, timeout);
        values.put(PUSHTIME, pushTime);
        values.put(AWAYSECS, awaysecs);
        values.put(CLOSABLE, closeable);
        values.put(DATA, data);
        values.put(MSGID, msgId);
        values.put(MSGTYPE, msgType);
        values.put(BUSINESSTYPE, businessType);
        values.put(LOCALTIME, localTime);
        values.put(CLEAR, clear);
        values.put(COVER_MID, cover_mid);
        return values;
    }

    /**
     * Static variant taking the message as a parameter; for a null message it logs and returns
     * null instead of throwing.
     */
    public static ContentValues toContentValues(AdMessage notification) {
        ContentValues values = null;
        if (notification == null) {
            Log.e(TAG, "Invalid param. notification: " + notification);
        } else {
            values = new ContentValues(6);
            values.put(SHOWTYPE, notification.type);
            values.put(PRIORITY, notification.priority);
            if (notification.showAction == null) {
                values.put(SHOWACTION, "");
            } else {
                values.put(SHOWACTION, notification.showAction);
            }
            values.put(ENTERACTION, notification.enterAction);
            values.put(WEBLINK, notification.weblink);
            values.put(POPWINDOW, notification.popWindow);
            values.put(TIMEOUT, notification.timeout);
            values.put(PUSHTIME, notification.pushTime);
            values.put(AWAYSECS, notification.awaysecs);
            values.put(CLOSABLE, notification.closeable);
            values.put(MSGID, notification.msgId);
            values.put(MSGTYPE, notification.msgType);
            values.put(BUSINESSTYPE, notification.businessType);
            values.put(DATA, notification.data);
            values.put(LOCALTIME, notification.localTime);
            values.put(CLEAR, notification.clear);
            values.put(COVER_MID, notification.cover_mid);
        }
        return values;
    }

    /**
     * Reads one row at the cursor's current position; the cursor must include all listed columns,
     * as the null-projection queries here do. Fields without a column (sysnotify, msgring,
     * startShowTime, endShowTime) stay 0.
     */
    public static AdMessage parserCursor(Cursor c) {
        AdMessage notification = new AdMessage();

        notification.id = c.getInt(c.getColumnIndex(AD_MSG_ID));
        notification.type = c.getString(c.getColumnIndex(SHOWTYPE));
        notification.btype = c.getString(c.getColumnIndex(BTYPE));
        notification.priority = c.getInt(c.getColumnIndex(PRIORITY));
        notification.showAction = c.getString(c.getColumnIndex(SHOWACTION));
        notification.enterAction = c.getString(c.getColumnIndex(ENTERACTION));
        notification.weblink = c.getString(c.getColumnIndex(WEBLINK));
        notification.popWindow = c.getString(c.getColumnIndex(POPWINDOW));
        notification.timeout = c.getLong(c.getColumnIndex(TIMEOUT));
        notification.awaysecs = c.getInt(c.getColumnIndex(AWAYSECS));
        notification.closeable = c.getInt(c.getColumnIndex(CLOSABLE));
        notification.data = c.getString(c.getColumnIndex(DATA));
        notification.msgId = c.getInt(c.getColumnIndex(MSGID));
        notification.msgType = c.getInt(c.getColumnIndex(MSGTYPE));
        notification.businessType = c.getInt(c.getColumnIndex(BUSINESSTYPE));
        notification.localTime = c.getLong(c.getColumnIndex(LOCALTIME));
        notification.pushTime = c.getLong(c.getColumnIndex(PUSHTIME));
        notification.clear = c.getInt(c.getColumnIndex(CLEAR));
        notification.cover_mid = c.getInt(c.getColumnIndex(COVER_MID));
        return notification;
    }

    /**
     * Uses the column names as keys; timeout and pushTime are written as the milliseconds held in
     * the object. A JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(SHOWTYPE, type);
            obj.put(PRIORITY, priority);
            obj.put(SHOWACTION, showAction);
            obj.put(ENTERACTION, enterAction);
            obj.put(WEBLINK, weblink);
            obj.put(POPWINDOW, popWindow);
            obj.put(TIMEOUT, timeout);
            obj.put(PUSHTIME, pushTime);
            obj.put(AWAYSECS, awaysecs);
            obj.put(CLOSABLE, closeable);
            obj.put(DATA, data);
            obj.put(CLEAR, clear);
            obj.put(COVER_MID, cover_mid);
        } catch (JSONException e) {
            Log.e(TAG, "toJsonObject error", e);
        }
        return obj;
    }

    /**
     * 按json字符串生成admsg对象
     * @param strAdMsg json字符串
     * @return admsg对象，解析失败时返回null
     */
    public static AdMessage getAdMsgFromJsonStr(String strAdMsg) {
         // Any exception from parsing, including a null or malformed string, is logged and leaves
         // the result null.
         AdMessage admsg = null;
        try {
            JSONObject json = new JSONObject(strAdMsg);
            admsg = parserJsonObject(json);
        } catch (JSONException e) {
            Log.d(TAG, "admsg json is error", e);
        } catch (Exception e) {
            Log.d(TAG, "admsg json parse error", e);
        }
        return admsg;
    }

    /**
     * 解析广告消息
     * @param jsonObject Json格式的消息对象
     * @return 广告消息对象
     */
    public static AdMessage parserJsonObject(JSONObject jsonObject) {
        // Always returns an object; for a null jsonObject every field keeps its default. optString
        // gives "" for a missing key, so showAction and the other strings are never null here.
        AdMessage adMessage = new AdMessage();
        if (jsonObject != null) {
            adMessage.type = jsonObject.optString(SHOWTYPE);
            adMessage.btype = jsonObject.optString(BTYPE);
            adMessage.priority = jsonObject.optInt(PRIORITY);
            adMessage.showAction = jsonObject.optString(SHOWACTION);
            adMessage.enterAction = jsonObject.optString(ENTERACTION);
            adMessage.sysnotify = jsonObject.optInt(SYSNOTIFY);
            adMessage.msgring = jsonObject.optInt(MSGRING);
            adMessage.weblink = jsonObject.optString(WEBLINK);
            adMessage.popWindow = jsonObject.optString(POPWINDOW);
            // The push sends seconds; multiplying by 1000L widens to long before the product, so
            // 60 becomes 60000 and a ten-digit seconds value does not overflow int.
            adMessage.timeout = jsonObject.optInt(TIMEOUT) * 1000L;
            adMessage.awaysecs = jsonObject.optInt(AWAYSECS);
            adMessage.closeable = jsonObject.optInt(CLOSABLE);
            adMessage.data = jsonObject.optString(DATA);
            adMessage.pushTime = jsonObject.optInt(PUSHTIME) * 1000L;
            adMessage.clear = jsonObject.optInt(CLEAR);
            adMessage.cover_mid = jsonObject.optInt(COVER_MID);
        }
        return adMessage;
    }

    /**
     * 获取现在满足条件从上方弹出的所有广告消息
     *
     * @param showAction
     * @return array
     */
    public static ArrayList<AdMessage> getShowUpbarAdMsg(ContentResolver cr, String showAction) {
        return getShowCommonAdMsg(cr, TYPE_UP_BAR, showAction);
    }

    /**
     * 获取现在满足条件从下方弹出的所有广告消息
     *
     * @param showAction
     * @return array
     */
    public static ArrayList<AdMessage> getShowDownbarAdMsg(ContentResolver cr, String showAction) {
        return getShowCommonAdMsg(cr, TYPE_DOWN_BAR, showAction);
    }

    /**
     * 获取弹框消息，按优先级和推送时间倒序排列
     */
    public static ArrayList<AdMessage> getShowPopbarAdMsg(ContentResolver cr) {
        // Pop and square messages are not filtered by action; both go through
        // getSquareOrPopBarAdMsg.
        return getSquareOrPopBarAdMsg(cr, TYPE_POP_BAR);
    }

    /**
     * 获取广场消息
     */
    public static ArrayList<AdMessage> getShowSquarebarMsg(ContentResolver cr) {
        return getSquareOrPopBarAdMsg(cr, TYPE_SQUARE_BAR);
    }

    /**
     * Selects rows of showType whose showaction contains showAction as a substring or is empty,
     * excluding closed rows. Example: action "current" matches stored "current" and "main,current"
     * and any row with "". The order is priority descending, then push time, then row id
     * descending. A null or empty showAction returns an empty list without querying.
     */
    public static ArrayList<AdMessage> getShowCommonAdMsg(ContentResolver cr, String showType, String showAction) {
        ArrayList<AdMessage> messages = new ArrayList<AdMessage>();

        // Both timestamps are passed with each row's timeout to DataUtils.isTimeout to decide
        // expiry.
        final long loginServerTime = Global.getServerTimestampe();
        final long loginLocalTime = Global.getLocalTimestampe();
        if (showAction == null || "".equals(showAction)) {
            return messages;
        }
        String where = new StringBuilder().append(SHOWTYPE).append(" = '").append(showType).append(
                "' and (").append(SHOWACTION).append(" like ?").append(
                " or ").append(SHOWACTION).append(" = ''").append(")").append(
                " and ").append(CLOSABLE).append(" != ").append(ADMESSAGE_IS_CLOSED).toString();
        String desc = "DESC";
        // Up bars show the oldest push first among equal priorities; every other type shows the
        // newest first.
        if (TYPE_UP_BAR.equals(showType)) {
            desc = "ASC";
        }
        Cursor c = cr.query(URI_AD_MSG, null, where, new String[] { "%" + showAction + "%" }, new StringBuilder().append(PRIORITY).append(" DESC ,").append(PUSHTIME).append(" ").append(desc).append(",").append(AD_MSG_ID).append(" DESC").toString());
        while (c.moveToNext()) {
            AdMessage m = parserCursor(c);
            // A timeout of 0 means the row never expires. An expired row is left out of the
            // result; it is deleted only if it is also a month old.
            if (m.timeout != 0 && DataUtils.isTimeout(loginServerTime, m.timeout, loginLocalTime)) {
                dealTimeoutAndoutOfMonthStorageTime(cr, m);
            } else {
                messages.add(m);
            }
        }
        c.close();
        return messages;
    }

    /**
     * Deletes m only when its push time is at least 30 days before the local clock, 30*86400*1000
     * = 2592000000 ms. Rows carrying the msgIds used by the two default square messages are kept.
     * Expired rows younger than that stay in the table and are merely skipped by callers.
     */
    public static void dealTimeoutAndoutOfMonthStorageTime(ContentResolver cr, AdMessage m) {
        final long monthOfTime = 30 * 86400L * 1000L;
        long admsgExistTime = new Date().getTime() - m.pushTime;

        // 删除推送超过一个月的消息，两条默认广场消息除外
        if (admsgExistTime >= monthOfTime && m.msgId != 1000000000 && m.msgId != 1000000001) {
            deleteAdMsg(cr, m.id);
            Log.d(TAG, "delete timeout of month admsg: " + m.msgId);
        }
    }

    /**
     * Same filtering as getShowCommonAdMsg without the action condition and with push time always
     * descending. For the square type it first seeds the two default messages when neither is
     * stored.
     */
    public static ArrayList<AdMessage> getSquareOrPopBarAdMsg(ContentResolver cr, String showType) {
        ArrayList<AdMessage> messages = new ArrayList<AdMessage>();

        final long loginServerTime = Global.getServerTimestampe();
        final long loginLocalTime = Global.getLocalTimestampe();
        String where = new StringBuilder().append(SHOWTYPE).append(" = '").append(showType).append(
                "'").append(" and ").append(CLOSABLE).append(" != ").append(
                ADMESSAGE_IS_CLOSED).toString();

        Cursor c = cr.query(URI_AD_MSG, null, where, null, new StringBuilder().append(PRIORITY).append(" DESC ,").append(PUSHTIME).append(" DESC,").append(AD_MSG_ID).append(" DESC").toString());

        // 本地没有默认广场消息时，插入两条默认消息
        if (needInsertDefaultSquareAdvert(cr, showType)) {
            insertDefaultCrossSquareAdMsg(cr);
            insertDefaultCharmgListAdMsg(cr);
            Log.d(TAG, "insert two default square advert msg !!!!");
            c.requery();
        }

        while (c.moveToNext()) {
            AdMessage m = parserCursor(c);
            if (m.timeout != 0 && DataUtils.isTimeout(loginServerTime, m.timeout, loginLocalTime)) {
                dealTimeoutAndoutOfMonthStorageTime(cr, m);
            } else {
                messages.add(m);
            }
        }
        c.close();
        return messages;
    }

    /**
     * True only for the square type when neither default msgId is present; if just one of them
     * exists, nothing is reinserted.
     */
    private static boolean needInsertDefaultSquareAdvert(ContentResolver cr, String adMsgType) {
        return adMsgType.equals(TYPE_SQUARE_BAR) && containAdMsgId(cr, 1000000001) < 0 && containAdMsgId(cr, 1000000000) < 0;
    }

    /**
     * Returns the _id of the first row with that msgId, or -1 when there is none; callers test for
     * a negative result.
     */
    public static int containAdMsgId(ContentResolver cr, int adMessageId) {
        Cursor c = cr.query(URI_AD_MSG, new String[] { AD_MSG_ID }, new StringBuilder().append(MSGID).append("=").append(adMessageId).toString(), null, null);
        int admsgId = -1;
        if (c.moveToNext()) {
            admsgId = c.getInt(0);
        }
        c.close();
        return admsgId;
    }

    /**
     * Builds the default cross square message with fixed msgId, push time and timeout, marked not
     * closable; id is 0, so updateAdmessage inserts it.
     */
    public static void insertDefaultCrossSquareAdMsg(ContentResolver cr) {
        AdMessage crossAdMessage = new AdMessage();
        crossAdMessage.type = AdMessage.TYPE_SQUARE_BAR;
        crossAdMessage.priority = 0;
        crossAdMessage.pushTime = 1500000000000L;
        crossAdMessage.timeout = 1600000000000L;
        crossAdMessage.msgId = 1000000000;
        crossAdMessage.closeable = AdMessage.ADMESSAGE_CANNOT_CLOSE;
        crossAdMessage.clear = 1;
        crossAdMessage.businessType = 8;
        crossAdMessage.btype = AdMessage.BTYPE_CROSS;
        crossAdMessage.awaysecs = 20;
        crossAdMessage.data = "{\"backpic\":\"adInlinePic1\"}";

        crossAdMessage.updateAdmessage(cr);
    }

    /**
     * Same pattern as the cross default, with an open-webapp btype whose data carries param
     * (apppath, appname, appid, is_full_screen) and a backpic key.
     */
    public static void insertDefaultCharmgListAdMsg(ContentResolver cr) {
        AdMessage charmRankAdMessage = new AdMessage();
        charmRankAdMessage.type = AdMessage.TYPE_SQUARE_BAR;
        charmRankAdMessage.priority = 0;
        charmRankAdMessage.pushTime = 1500000000000L;
        charmRankAdMessage.timeout = 1600000000000L;
        charmRankAdMessage.msgId = 1000000001;
        charmRankAdMessage.closeable = AdMessage.ADMESSAGE_CANNOT_CLOSE;
        charmRankAdMessage.clear = 1;
        charmRankAdMessage.businessType = 8;
        charmRankAdMessage.btype = AdMessage.BTYPE_OPEN_WEBAPP;
        charmRankAdMessage.awaysecs = 20;
        charmRankAdMessage.data = "{\"param\":{\"apppath\":\"\\/ranking.do\",\"appname\":\"\u9b45\u529b\u6392\u884c\",\"appid\":113,\"is_full_screen\":true},\"txt\":\"\",\"backpic\":\"adInlinePic2\"}";

        charmRankAdMessage.updateAdmessage(cr);
    }

    /**
     * Removes every pop-bar row of the quit business type, whatever its closed state.
     */
    public static void deleteQuitAdMsg(ContentResolver cr) {
        String where = new StringBuilder().append(SHOWTYPE).append(" = '").append(TYPE_POP_BAR).append("' and ").append(BTYPE).append(" = '").append(BTYPE_QUIT).append("'").toString();
        cr.delete(URI_AD_MSG, where, null);
    }

    /**
     * Only existence matters here; the sort order does not change the result.
     */
    public static boolean existQuitAdMsg(ContentResolver cr) {
        String where = new StringBuilder().append(SHOWTYPE).append(" = '").append(TYPE_POP_BAR).append("' and ").append(BTYPE).append(" = '").append(BTYPE_QUIT).append("'").toString();
        Cursor c = cr.query(URI_AD_MSG, null, where, null,
                        new StringBuilder().append(PRIORITY).append(" DESC ,").append(
                                        PUSHTIME).append(" DESC,").append(AD_MSG_ID).append(" DESC")
                                .toString());
        if (c.moveToNext()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Returns every row, including closed and expired ones, in provider order.
     */
    public static ArrayList<AdMessage> getAllAdMsg(ContentResolver cr) {
        ArrayList<AdMessage> messages = new ArrayList<AdMessage>();

        Cursor c = cr.query(URI_AD_MSG, null, null, null, null);
        while (c.moveToNext()) {
            AdMessage m = parserCursor(c);
            messages.add(m);
        }

        c.close();
        return messages;
    }

    /**
     * Returns checkout rows of any show type, without closed or timeout filtering.
     */
    public static ArrayList<AdMessage> getCheckoutAdMsg(ContentResolver cr) {
        ArrayList<AdMessage> messages = new ArrayList<AdMessage>();

        String where = new StringBuilder().append(BTYPE).append(" = '").append(BTYPE_CHECKOUT).append("'").toString();
        Cursor c = cr.query(URI_AD_MSG, null, where, null, null);
        while (c.moveToNext()) {
            AdMessage m = parserCursor(c);
            messages.add(m);
        }

        c.close();
        return messages;
    }

    /**
     * Returns the row key. Update path: rewrites the row whose _id equals id. Insert path: stamps
     * localTime, inserts, and takes the new key from the last segment of the returned URI. If
     * insert returns null, id stays at its old value and that is returned. Calling it twice on a
     * new object inserts once and then updates.
     */
    public int updateAdmessage(ContentResolver cr) {
        int id;
        if (this.id > 0) {
            cr.update(URI_AD_MSG, toContentValues(), new StringBuilder().append(AD_MSG_ID).append("=").append(this.id).toString(), null);
            id = this.id;
        } else {
            initValue();
            Uri uri = cr.insert(URI_AD_MSG, toContentValues());
            if (uri != null) {
                this.id = Integer.parseInt(uri.getLastPathSegment());
            }
            id = this.id;
        }
        return id;
    }

    /**
     * Deletes by row key (_id), not by msgId.
     */
    public static void deleteAdMsg(ContentResolver cr, int id) {
        String where = new StringBuilder().append(AD_MSG_ID).append(" = ").append(id).toString();
        cr.delete(URI_AD_MSG, where, null);
    }

    /**
     * Builds an unsaved down-bar message that stays 3 seconds. data holds the text from textId,
     * plus internal_type and param only when both are non-empty. On a JSONException data stays
     * null.
     */
    public static AdMessage getTxtCommentInternalAdmessage(Context context, int textId, String internalType, String param) {
        AdMessage adMessage = new AdMessage();
        adMessage.type = AdMessage.TYPE_DOWN_BAR;
        adMessage.btype = AdMessage.BTYPE_COMMONINTERNAL;
        adMessage.showAction = "";
        adMessage.enterAction = "";
        adMessage.awaysecs = 3;
        adMessage.closeable = AdMessage.ADMESSAGE_CANNOT_CLOSE;
        JSONObject data = new JSONObject();
        try {
            if (!SU.isEmpty(internalType) && !SU.isEmpty(param)) {
                data.put(AdMessage.DATA_TXT, context.getString(textId));
                data.put(AdMessage.INTERNAL_TYPE, internalType);
                data.put(AdMessage.DATA_PARAM, param);
            } else {
                data.put(AdMessage.DATA_TXT, context.getString(textId));
            }
            adMessage.data = data.toString();
        } catch (JSONException e) {
            Log.d(TAG, "build internal message json data error", e);
        }
        return adMessage;
    }

    /**
     * 当本地没有该类型消息才插入
     */
    public static boolean sendQuitInternalAdMessage(Context context, int uid, String desc) {
        // Inserts at most one pending quit pop message. For desc "bye" and uid 7 the data is
        // {"txt":"bye","param":{"uid":7,"locktime":0}}. It returns true whenever no quit row
        // existed beforehand, even if building the JSON failed.
        if (!existQuitAdMsg(context.getContentResolver())) {
            AdMessage adMessage = new AdMessage();
            adMessage.type = AdMessage.TYPE_POP_BAR;
            adMessage.btype = AdMessage.BTYPE_QUIT;
            adMessage.showAction = "";
            adMessage.enterAction = "";
            JSONObject data = new JSONObject();
            JSONObject param = new JSONObject();
            try {
                data.put(AdMessage.DATA_TXT, desc);
                param.put("uid", uid);
                param.put("locktime", 0);
                data.put(AdMessage.DATA_PARAM, param);
                adMessage.data = data.toString();
                adMessage.updateAdmessage(context.getContentResolver());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * True when at least one row carries msgId; only the count is read.
     */
    public static boolean haveCommonAdMsgId(ContentResolver cr, int msgId) {
        String where = new StringBuilder().append(AdMessage.MSGID).append(" = '").append(msgId).append("'").toString();
        Cursor c = cr.query(URI_AD_MSG, new String[] { AdMessage.MSGID }, where, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * 根据admsgid获取adMessage
     */
    public static AdMessage getAdMessageByAdMsgId(ContentResolver cr, int adMsgId) {
        AdMessage messages = null;
        Cursor c = cr.query(URI_AD_MSG, null, new StringBuilder().append(MSGID).append("=").append(adMsgId).toString(), null, null);
        // With several matching rows, the last one read wins; with none, null is returned.
        while (c.moveToNext()) {
            messages = parserCursor(c);
        }
        c.close();
        return messages;
    }

    /**
     * 当有广告消息覆盖另一广告消息时，在旧有消息中找到msgId为cover_mid的消息并覆盖
     */
    public static boolean dealCoverAdMessage(TalkService talkService, ContentResolver cr, AdMessage adMessage) {
        boolean dealFlag = false;
        Cursor c = cr.query(URI_AD_MSG, null, new StringBuilder().append(MSGID).append("=").append(adMessage.cover_mid).toString(), null, null);
        while (c.moveToNext()) {
            AdMessage item = parserCursor(c);
            if (adMessage != null) {
                int originBaseId = item.id;
                String originType = item.type;
                item = adMessage;
                item.msgId = adMessage.cover_mid;
                item.id = originBaseId;
                item.updateAdmessage(cr);

                dealFlag = true;

                sendRefreshAdvertCode(talkService, adMessage.type);
                if (!originType.equals(item.type))
                    sendRefreshAdvertCode(talkService, originType);

                continue;
            }
            dealFlag = false;
        }

        c.close();
        return dealFlag;
    }

    /**
     * Sends the client code for the four bar types; kkmsg and any other type send nothing.
     */
    private static void sendRefreshAdvertCode(TalkService talkService, String adMsgType) {
        if (AdMessage.TYPE_DOWN_BAR.equals(adMsgType)) {
            talkService.sendMessage2Client(1294, 0, null);
        } else if (AdMessage.TYPE_UP_BAR.equals(adMsgType)) {
            talkService.sendMessage2Client(1293, 0, null);
        } else if (AdMessage.TYPE_POP_BAR.equals(adMsgType)) {
            talkService.sendMessage2Client(1295, 0, null);
        } else if (AdMessage.TYPE_SQUARE_BAR.equals(adMsgType)) {
            talkService.sendMessage2Client(1296, 0, null);
        }
    }

    /**
     * Deletes all checkout rows so a newly received checkout message is the only one stored.
     */
    private static void filterReceiveCheckoutAdMsg(ContentResolver cr) {
        cr.delete(URI_AD_MSG, new StringBuilder().append(AdMessage.BTYPE).append("=?").toString(), new String[] { AdMessage.BTYPE_CHECKOUT });
    }

    /**
     * coverSameAdMessage(ContentResolver cr, int msgId) 删除旧的广告消息
     *
     * @param cr
     *                消息数据库
     * @param msgId
     * @return 是否删除成功
     */
    public static boolean coverSameAdMessage(ContentResolver cr, int msgId) {
        // msgId 0 or negative never deletes; the result is true only when the provider reports at
        // least one deleted row.
        boolean flag = false;
        int code = -1;
        if (msgId > 0) {
            code = cr.delete(URI_AD_MSG, new StringBuilder().append(MSGID).append("=?").toString(),
                    new String[] { String.valueOf(msgId) });

        }
        if (code > 0)
            flag = true;
        return flag;
    }

    /**
     * 获取要展现的下方广告消息，背景图未就绪的消息跳过
     */
    public static AdMessage getDownbarAdMessage(ContentResolver cr, String action) {
        // Walks the query order and returns the first message whose background is ready. Each
        // message not yet ready starts a download, so a later call may return it. Returns null
        // when none is ready.
        ArrayList<AdMessage> adMsgList = getShowDownbarAdMsg(cr, action);
        AdMessage adMessage = null;
        for (int i = 0; i < adMsgList.size(); i++) {
            adMessage = adMsgList.get(i);
            if (downloadAdBackpic(adMessage))
                return adMessage;
        }
        adMessage = null;
        return adMessage;
    }

    /**
     * Unlike the down bar, keeps every ready message in query order; unready ones start downloads
     * and are left out.
     */
    public static ArrayList<AdMessage> getUpbarAdMessage(ContentResolver cr, String action) {
        ArrayList<AdMessage> adMsgList = getShowUpbarAdMsg(cr, action);

        ArrayList<AdMessage> ava = new ArrayList<AdMessage>();
        for (int i = 0; i < adMsgList.size(); i++) {
            AdMessage m = adMsgList.get(i);
            if (downloadAdBackpic(m))
                ava.add(m);
        }
        return ava;
    }

    /**
     * Takes the top pop message by priority and push time without checking its background; null
     * when none qualify.
     */
    public static AdMessage getPopbarAdMessage(ContentResolver cr) {
        AdMessage adMessage = null;
        ArrayList<AdMessage> adMsgList = getShowPopbarAdMsg(cr);
        if (adMsgList != null && adMsgList.size() > 0)
            adMessage = adMsgList.get(0);
        return adMessage;
    }

    /**
     * Only down and pop bars are marked closed here, which removes them from later queries while
     * keeping their rows.
     */
    public static void setDownAndPopAdMsgInvalid(AdMessage adMessage, ContentResolver cr) {
        if (adMessage != null && (adMessage.type.equals(AdMessage.TYPE_DOWN_BAR) || adMessage.type.equals(AdMessage.TYPE_POP_BAR))) {
            adMessage.closeable = AdMessage.ADMESSAGE_IS_CLOSED;
            adMessage.updateAdmessage(cr);
        }
    }

    /**
     * Same closing step for a message of any type.
     */
    public static void setAllAdMsgInvalid(AdMessage adMessage, ContentResolver cr) {
        if (adMessage != null) {
            adMessage.closeable = AdMessage.ADMESSAGE_IS_CLOSED;
            adMessage.updateAdmessage(cr);
        }
    }

    /**
     * 背景图不存在时开始下载并返回false，否则返回true
     */
    private static boolean downloadAdBackpic(AdMessage adMessage) {
        JSONObject json;
        try {
            json = new JSONObject(adMessage.data);
            String backpic = json.optString(AdMessage.DATA_BACKPIC);
            String backpicUrl = json.optString(AdMessage.DATA_BACKPIC_URL);
            if (!SU.isEmpty(backpic)) {
                if (!UserPhotoManager.isTypePhotoExist(backpic, 4, false)) {
                    UserPhotoManager.downloadAdPic(backpicUrl, backpic, null);
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 根据接收到广播的不同做相应的业务处理
     * @param backpicid 当前广告消息的背景图片id
     * @param backpicurl 当前广告消息的背景图片地址
     */
    public static void dealAdMessage(final TalkService talkService, final AdMessage adMessage, final String backpicid, final String backpicurl) {
        // Two independent stages run in order. First, when sysnotify is SYSNOTIFY_JOIN, param is
        // routed by btype into a NotificationMsg record. Second, msgring picks between storing the
        // row with a client refresh and raising a system notification.
        final ContentResolver cr = talkService.getContentResolver();
        if (adMessage.sysnotify == AdMessage.SYSNOTIFY_JOIN) {
            try {
                JSONObject data = new JSONObject(adMessage.data);
                final String param = data.optString(AdMessage.DATA_PARAM);
                String txt = data.optString(AdMessage.DATA_TXT);
                if (AdMessage.BTYPE_CHECKOUT.equals(adMessage.btype)) {
                    // The returns in this stage leave dealAdMessage entirely, so a message whose
                    // param fails to parse is neither stored nor notified.
                    Profile profile = Profile.fromPushJson(param);
                    if (profile == null) {
                        return;
                    }
                    NotificationMsg.checkoutMePush(cr, profile.uid, adMessage.msgId, adMessage.msgType,
                            adMessage.businessType, adMessage.pushTime, param);
                } else if (AdMessage.BTYPE_COMMENT.equals(adMessage.btype)) {
                    Comment comment = Comment.getCommentFromJsonStr(param);
                    if (comment == null) {
                        return;
                    } else {
                        MediaMessage message = new MediaMessage(comment.commentContent);
                        MediaMessage.MediaObject post = message.getCommentMediaObj();
                        if (post == null) {
                            return;
                        }
                        NotificationMsg.publishCommentPush(cr, 0,
                                adMessage.msgId, adMessage.msgType, adMessage.businessType,
                                adMessage.pushTime, param);
                        // The comment count is added to the message the comment refers to, taken
                        // from the comment media object.
                        ChatMsg.addCommentCount(post.originMsgId, cr);
                    }
                } else if (AdMessage.BTYPE_BIND_WEIBO_EMAIL.equals(adMessage.btype)) {
                    // The bind push is recorded only when txt is non-empty; txt is merged into the
                    // param JSON before storing.
                    if (!SU.isEmpty(txt)) {
                        JSONObject bindJson = new JSONObject(param);
                        bindJson.put(AdMessage.DATA_TXT, txt);
                        NotificationMsg.recommandBindWeiboPush(cr, 0,
                                adMessage.msgId, adMessage.msgType, adMessage.businessType,
                                adMessage.pushTime, bindJson.toString());
                    }
                } else if (AdMessage.BTYPE_FOCUS.equals(adMessage.btype)) {
                    NotificationMsg.attentionPush(cr, 0, adMessage.msgId,
                            adMessage.msgType, adMessage.businessType, adMessage.pushTime, param);
                } else if (AdMessage.BTYPE_GIFT.equals(adMessage.btype)) {
                    Gift gift = Gift.getGiftFromJsonStr(param);
                    if (gift != null) {
                        // 礼物有图片id时先下载图片
                        if (!SU.isEmpty(gift.fileId)) {
                            UserPhotoManager.downloadWithNewThread(gift.fileId, 0, null);
                        }
                        gift.updateOrAddReceiveGift(cr);
                        NotificationMsg.receiveGiftPush(cr, 0, adMessage.msgId,
                                adMessage.msgType, adMessage.businessType, adMessage.pushTime, param);
                    }
                } else if (AdMessage.BTYPE_KKBCHANGED.equals(adMessage.btype)) {
                    // Only the text is kept for the kkb push; param is ignored.
                    if (!SU.isEmpty(txt)) {
                        JSONObject kkbJson = new JSONObject();
                        kkbJson.put(AdMessage.DATA_TXT, txt);
                        NotificationMsg.kkbChangedPush(cr, 0,
                                adMessage.msgId, adMessage.msgType, adMessage.businessType,
                                adMessage.pushTime, kkbJson.toString());
                    }
                } else if (AdMessage.BTYPE_NEWUSER_HAIL.equals(adMessage.btype)) {
                    // param must be a JSON object here; otherwise the JSONException below is
                    // logged and this stage ends.
                    JSONObject hailJson = new JSONObject(param);
                    hailJson.put(AdMessage.DATA_TXT, txt);
                    NotificationMsg.newUserTalkPush(cr, 0,
                            adMessage.msgId, adMessage.msgType, adMessage.businessType,
                            adMessage.pushTime, hailJson.toString());
                }
            } catch (JSONException e) {
                // After a parse failure the method still continues to the msgring handling below.
                Log.d(TAG, "parse admsg data error");
            } catch (Exception e) {
                Log.d(TAG, "parse admsg data exception");
            }
        }
        // msgring is compared with the sysnotify constants, 0 and 1; any other value does nothing
        // further.
        if (adMessage.msgring == AdMessage.SYSNOTIFY_WITHOUT) { // 没有响铃
            // A non-positive stay time falls back to 20 seconds before the row is saved.
            if (adMessage.awaysecs <= 0) {
                adMessage.awaysecs = 20;
            }
            // An upgrade message is stored only if the update check reports an update; no refresh
            // code is sent for it.
            if (AdMessage.BTYPE_APK_UPGRADE.equals(adMessage.btype)) {
                UpdateManager.check(talkService, 2,
                        Global.getWifiConnection(), new UpdateManager.RequestCallback() {

                            @Override
                            public void onResult(boolean updateInfo) {
                                if (updateInfo) {
                                    adMessage.updateAdmessage(cr);
                                } else {
                                    if (Log.isVerboseEnabled()) {
                                        Log.d(TAG, "check apk version is false");
                                    }
                                }
                            }

                            @Override
                            public void onNetWorkErr(boolean isErr) {
                            }

                        });
            } else {
                if (AdMessage.BTYPE_CHECKOUT.equals(adMessage.btype)) {
                    // 先删除本地已有的查看消息
                    filterReceiveCheckoutAdMsg(cr);
                }
                // A message fresh from parserJsonObject has id 0, so this inserts a new row.
                adMessage.updateAdmessage(cr);
                // The client is told to refresh only once the background is ready: at once when
                // there is none or it is stored, otherwise after a successful download. A failed
                // download sends nothing.
                if (!SU.isEmpty(backpicid)) {
                    if (!UserPhotoManager.isTypePhotoExist(backpicid, 4, false)) {
                        UserPhotoManager.downloadAdPic(backpicurl, backpicid,
                                new UserPhotoManager.DownloadCallback() {
                                    @Override
                                    public void onSucceed(String fileId) {
                                        sendRefreshAdvertCode(talkService, adMessage.type);
                                    }

                                    @Override
                                    public void onFailed(String fileId) {
                                    }
                                });
                    } else {
                        sendRefreshAdvertCode(talkService, adMessage.type);
                    }
                } else {
                    sendRefreshAdvertCode(talkService, adMessage.type);
                }
            }
        } else if (adMessage.msgring == AdMessage.SYSNOTIFY_JOIN) { // 有响铃提示
            // With ringing, the message is shown as a system notification and is not saved here;
            // upgrades are shown only when the check finds an update.
            if (AdMessage.BTYPE_APK_UPGRADE.equals(adMessage.btype)) {
                UpdateManager.check(talkService, 2,
                        Global.getWifiConnection(), new UpdateManager.RequestCallback() {

                    @Override
                    public void onResult(boolean updateInfo) {
                        if (updateInfo) {
                            NotificationHelper.showAdMessageNotification(talkService, adMessage);
                        } else {
                            if (Log.isVerboseEnabled()) {
                                Log.d(TAG, "check apk version is false");
                            }
                        }
                    }

                    @Override
                    public void onNetWorkErr(boolean isErr) {
                    }
                });
            } else {
                NotificationHelper.showAdMessageNotification(talkService, adMessage);
            }
        }
    }

}
