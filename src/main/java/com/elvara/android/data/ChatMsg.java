/*
 * Maps one row of the chat message table to a plain object and wraps the ContentResolver reads,
 * writes, counts and deletes on that table, all through URI_CHAT_MSG apart from the batch insert.
 * Rows come in through parserCursor or parserCursorForUnsent and go out through toContentValues
 * and DBHelper.insertChatMsg. toJsonObject and the two JSON parsers use the same column-name
 * constants as keys, so a rename changes storage and JSON at once. An outgoing message is saved
 * first with status SEND_STATUS_NEW, and its code becomes the MessageRequestCommand id;
 * updateSendState later changes that status by msgId. The same table also holds update rows
 * (chatMsgType 3) and gift rows (chatMsgType 5), whose comment counts are read, changed and
 * written back by msg_id.
 */
package com.elvara.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.elvara.android.Global;
import com.elvara.android.storage.ChatProvider;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.MessageRequestCommand;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息
 */
public class ChatMsg {

    public static final String TAG = "ChatMsg";

    /**
     * 该消息处于正在获取图片状态
     */
    public static final int GET_MAP_STATE_GETING_IMAGE = 2;

    /**
     * 该消息处于获取图片结束并且获取图片成功状态
     */
    public static final int GET_MAP_STATE_GET_IMAGE_OVER_SUCCESS = 5;

    /**
     * 该消息处于获取图片结束并且获取图片失败状态
     */
    public static final int GET_MAP_STATE_GET_IMAGE_OVER_FAIL = 6;

    // 多媒体类型
    public static final int KIND_MULTIMEDIA = 1;
    // 文字消息
    public static final int KIND_TEXT = 0;
    // 添加好友的验证消息
    public static final int KIND_SEND_ASK = 2;
    // 同意好友请求
    public static final int KIND_AGREE_ASK = 3;
    // 拒绝好友请求
    public static final int KIND_REJECT_ASK = 4;
    // 交换手机号-请求
    public static final int KIND_EXCHANGED_MOBLIE_ASK = 5;
    // 交换手机号-同意
    public static final int KIND_EXCHANGED_MOBLIE_AGREE = 6;
    // 交换手机号-拒绝
    public static final int KIND_EXCHANGED_MOBLIE_REJECT = 7;
    // 头像类型
    public static final int KIND_AVATAR = 8;
    // 壁纸类型
    public static final int KIND_WALL_PAPER = 9;
    // 表情类型
    public static final int KIND_BIG_FACE = 10;
    // 机器人行为
    public static final int KIND_ROBOT_ACTION = 11;

    // 主题更新提示消息
    public static final int KIND_TOP_TEXT = 12;

    // 动态表情类型
    public static final int KIND_DYNAMIC_PHIZ = 13;

    /**
     * isMediaKind counts 1, 21, 22, 31 and 32 as media. The text kinds 20 and 30 and the comment
     * kind 23 in this group are not media.
     */
    public static final int KIND_MEDIA_VOICE = 22;

    public static final int KIND_MEDIA_TEXT = 20;
    public static final int KIND_MEDIA_IMG = 21;
    /**
     * prepareSendMessage switches a KIND_TEXT message to friendUid 1000000002 over to
     * KIND_MEDIA_TEXT_WEIBO and wraps its text as MediaMessage JSON.
     */
    public static final int KIND_MEDIA_TEXT_WEIBO = 30;
    public static final int KIND_MEDIA_IMG_WEIBO = 31;
    public static final int KIND_MEDIA_VOICE_WEIBO = 32;
    /**
     * Rows with this msgType and chatMsgType MSG_TYPE_UPDATES are what getCommentUpdatesInfo
     * returns. getSendFailUpdatesInfo and getSendFailCount exclude them with the literal 23.
     */
    public static final int KIND_MEDIA_COMMENT = 23;

    /**
     * 消息无效
     */
    public static final int MEDIA_INVLIAD = -1;

    /**
     * 可以选择加载多媒体资源
     */
    public static final int MEDIA_UNLOAD = 1;

    /**
     * 多媒体资源已加载完毕
     */
    public static final int MEDIA_LOADED = 2;

    /**
     * 多媒体资源已经阅读过
     */
    public static final int MEDIA_READED = 3;

    // 这里分为发送和接受
    /**
     * 表示该条消息是我方发送
     */
    public static final int TYPE_SEND = 0;
    /**
     * 表示该条消息是我方接收
     */
    public static final int TYPE_RECEIVE = 1;

    /**
     * 未发送
     */
    public static final int SEND_STATUS_NEW = 0;

    /**
     * 已发送
     */
    public static final int SEND_STATUS_SENT = 1;
    /**
     * 服务器已收到
     */
    public static final int SEND_STATUS_SERVER_RECEIVED = 2;
    /**
     * 对方已收到
     */
    public static final int SEND_STATUS_FRIEND_RECEIVED = 3;
    /**
     * 接收到的消息
     */
    public static final int SEND_STATUS_RECEIVE = -1;

    /**
     * 聊天消息
     */
    public static final int MSG_TYPE_NORMAL = 0;
    /**
     * 自动同意加好友消息
     */
    public static final int MSG_TYPE_AUTO_AGREE_FRIEND_ASK = 1;
    /**
     * 拒绝加好友消息
     */
    public static final int MSG_TYPE_REJECT_FRIEND_ASK = 2;
    /**
     * 动态更新消息
     */
    public static final int MSG_TYPE_UPDATES = 3;
    /**
     * 赠送礼物
     */
    public static final int MSG_TYPE_GIFT = 5;

    public static final int DEL_TYPE_UPDATES_MSG = 0;
    public static final int DEL_TYPE_UPDATES_COMMENT = 1;
    public static final int DEL_TYPE_COMMENT = 2;

    /**
     * Every query, update and delete in this class uses this URI. batchInsertChatMsg instead
     * builds its insert URI with DBHelper.mkChatMsgUri(null).
     */
    public static final Uri URI_CHAT_MSG = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
            "message");

    /**
     * Row _id. Only the two cursor parsers fill it. toContentValues does not write it, and the
     * object returned by saveChatMsgBeforeSend or saveReceiveGift keeps 0 here.
     */
    public int id;

    public int account;
    /**
     * 好友id
     */
    public int friendId;
    /**
     * 好友uid
     */
    public int friendUid;
    /**
     * 好友的jid
     */
    public String friendJid;
    /**
     * 消息内容
     */
    public String content;
    /**
     * 消息时间
     */
    public long time;
    /**
     * 消息编码
     */
    public String code;
    /**
     * 消息方向：发送或接收
     */
    public int type;
    /**
     * 消息发送状况；0：未发送；1：已发送；2：服务器已收到；3：对方已收到
     */
    public int sendStatus;
    /**
     * 来自某个资源的消息
     */
    public String fromResource;

    /**
     * No method here stores, reads or serialises this field. It lives only in memory.
     */
    public String nickName;
    /**
     * 消息延时时间
     * */
    public long delayTime;
    /**
     * 多媒体资源状态
     */
    public int mediaStatus;

    /**
     * 消息类型，目前有一般消息和自动同意添加好来消息和动态消息和赠送
     */
    public int chatMsgType;

    /**
     * Key used by updateSendState, addCommentCount, the delete helpers and existChatMsg. For saved
     * messages it is the number after "_" in code. For saved updates it is UpdateInfo.id.
     */
    public int msgId;

    /**
     * Changed by a read-then-write. addCommentCount adds one and deleteCommentUpdatesInfo
     * subtracts one from the value stored for a msg_id.
     */
    public int comments_count = 0;

    /**
     * Holds 0 or one of the GET_MAP_STATE_* values. saveChatMsgBeforeSend copies its argument only
     * when it is greater than 0. toJsonObject and the JSON parsers do not carry it.
     */
    public int getMapState = 0;

    /**
     * Set from the integer before "_" in code by the two save methods, or from UpdateInfo.type for
     * updates. Queries compare it with KIND_TOP_TEXT and KIND_MEDIA_COMMENT (23).
     */
    public int msgType;

    public int source;

    public static String MEDIA_STATUS = "media_status";

    /**
     * These names serve as ContentValues keys, cursor column lookups, raw selection text and JSON
     * keys. Each must match the table's column exactly.
     */
    public static String ID = "_id";
    public static String FRIEND_ID = "friend_id";
    public static String CONTENT = "content";
    /**
     * old db field:time
     */

    public static String TIME_old = "time";
    /**
     * new db field:time2
     */
    public static String TIME = "time2";
    public static String CODE = "code";
    public static String SEND_STATUS = "send_status";
    public static String TYPE = "type";
    public static String DELAY_TIME_old = "delay_time";
    /**
     * All reads and writes in this class use the "2" columns, time2 and delay_time2, for the
     * timestamp and the delay.
     */
    public static String DELAY_TIME = "delay_time2";
    /**
     * The friend uid lives in the column and JSON key "uid". FRIEND_ID ("friend_id") appears only
     * in JSON.
     */
    public static String FRIEND_UID = "uid";
    public static String CHAT_MSG_TYPE = "chatMag_type";
    public static String GET_MAP_STATE = "get_map_state";
    public static String COMMENTS_COUNT = "comments_count";
    public static String MSG_TYPE = "msg_type";
    public static String MSG_ID = "msg_id";

    /**
     * 判断是否是多媒体消息
     * 
     * @return true则是多媒体消息，否则非多媒体消息
     */
    public static boolean isMediaKind(int kind) {
        // Worked case: kind 21 (KIND_MEDIA_IMG) gives true. Kinds 20 (KIND_MEDIA_TEXT) and 23
        // (KIND_MEDIA_COMMENT) give false. KIND_TEXT (0) gives false.
        return kind == KIND_MULTIMEDIA || kind == KIND_MEDIA_IMG || kind == KIND_MEDIA_VOICE
                || kind == KIND_MEDIA_IMG_WEIBO || kind == KIND_MEDIA_VOICE_WEIBO;
    }

    @Override
    public String toString() {
        // Only for logging. It leaves out id and msgId and prints content in full, so long JSON
        // content makes long lines.
        StringBuilder sb = new StringBuilder();
        sb.append("ChatMsg").append(" - ");
        sb.append("friendUid:").append(friendUid).append(",");
        sb.append("code:").append(code).append(",");
        sb.append("sendStatus:").append(sendStatus).append(",");
        sb.append("mediaStatus:").append(mediaStatus).append(",");
        sb.append("getMapState:").append(getMapState).append(",");
        sb.append("content:").append(content).append(",");
        sb.append("time:").append(time);
        return sb.toString();
    }

    /**
     * A null argument is logged and returns null. Otherwise the result holds 13 columns. _id,
     * friendId, friendJid, nickName, account and source are not written, so the provider or column
     * defaults decide them on insert.
     */
    public static ContentValues toContentValues(ChatMsg chatMsgItem) {
        if (null == chatMsgItem) {
            Log.e(TAG, "Invalid param. ChatMsgItem: " + chatMsgItem);
            return null;
        }
        int capacity = 6;
        // The capacity is only the starting size of the backing map. The 13 puts below still fit
        // because it grows.
        ContentValues values = new ContentValues(capacity);

        values.put(ChatMsg.CONTENT, chatMsgItem.content);// 内容
        values.put(ChatMsg.TIME, chatMsgItem.time);// 发送时间
        values.put(ChatMsg.FRIEND_UID, chatMsgItem.friendUid);
        values.put(ChatMsg.CODE, chatMsgItem.code);
        values.put(ChatMsg.TYPE, chatMsgItem.type);
        values.put(ChatMsg.SEND_STATUS, chatMsgItem.sendStatus);
        values.put(ChatMsg.DELAY_TIME, chatMsgItem.delayTime);
        values.put(ChatMsg.COMMENTS_COUNT, chatMsgItem.comments_count);
        values.put(ChatMsg.MEDIA_STATUS, chatMsgItem.mediaStatus);
        values.put(ChatMsg.CHAT_MSG_TYPE, chatMsgItem.chatMsgType);
        values.put(ChatMsg.GET_MAP_STATE, chatMsgItem.getMapState);
        values.put(ChatMsg.MSG_TYPE, chatMsgItem.msgType);
        values.put(ChatMsg.MSG_ID, chatMsgItem.msgId);

        return values;
    }

    /**
     * The cursor must already sit on a row and must include all 14 named columns. Each value is
     * looked up by name through getColumnIndex, so column order in the projection does not matter.
     * friendJid, friendId and nickName stay unset.
     */
    public static ChatMsg parserCursor(Cursor cursor) {
        ChatMsg chatMag = new ChatMsg();

        chatMag.id = cursor.getInt(cursor.getColumnIndex(ChatMsg.ID));
        chatMag.sendStatus = cursor.getInt(cursor.getColumnIndex(ChatMsg.SEND_STATUS));
        chatMag.code = cursor.getString(cursor.getColumnIndex(ChatMsg.CODE));
        chatMag.friendUid = cursor.getInt(cursor.getColumnIndex(ChatMsg.FRIEND_UID));
        chatMag.type = cursor.getInt(cursor.getColumnIndex(ChatMsg.TYPE));
        chatMag.content = cursor.getString(cursor.getColumnIndex(ChatMsg.CONTENT));
        chatMag.time = cursor.getLong(cursor.getColumnIndex(ChatMsg.TIME));
        chatMag.delayTime = cursor.getLong(cursor.getColumnIndex(ChatMsg.DELAY_TIME));
        chatMag.comments_count = cursor.getInt(cursor.getColumnIndex(ChatMsg.COMMENTS_COUNT));
        chatMag.mediaStatus = cursor.getInt(cursor.getColumnIndex(ChatMsg.MEDIA_STATUS));
        chatMag.chatMsgType = cursor.getInt(cursor.getColumnIndex(ChatMsg.CHAT_MSG_TYPE));
        chatMag.getMapState = cursor.getInt(cursor.getColumnIndex(ChatMsg.GET_MAP_STATE));
        chatMag.msgType = cursor.getInt(cursor.getColumnIndex(ChatMsg.MSG_TYPE));
        chatMag.msgId = cursor.getInt(cursor.getColumnIndex(ChatMsg.MSG_ID));
        return chatMag;
    }

    /**
     * This parser reads the same columns except delay_time2, which stays 0. It also needs
     * ChatFriend.JID in the cursor, so the query feeding it must return friend columns alongside
     * the message columns.
     */
    public static ChatMsg parserCursorForUnsent(Cursor cursor) {
        ChatMsg chatMag = new ChatMsg();

        chatMag.id = cursor.getInt(cursor.getColumnIndex(ChatMsg.ID));
        chatMag.sendStatus = cursor.getInt(cursor.getColumnIndex(ChatMsg.SEND_STATUS));
        chatMag.code = cursor.getString(cursor.getColumnIndex(ChatMsg.CODE));
        chatMag.friendUid = cursor.getInt(cursor.getColumnIndex(ChatMsg.FRIEND_UID));
        chatMag.type = cursor.getInt(cursor.getColumnIndex(ChatMsg.TYPE));
        chatMag.content = cursor.getString(cursor.getColumnIndex(ChatMsg.CONTENT));
        chatMag.time = cursor.getLong(cursor.getColumnIndex(ChatMsg.TIME));
        chatMag.mediaStatus = cursor.getInt(cursor.getColumnIndex(ChatMsg.MEDIA_STATUS));
        chatMag.comments_count = cursor.getInt(cursor.getColumnIndex(ChatMsg.COMMENTS_COUNT));

        // This column comes from the friend side of the cursor, not from the message table itself.
        chatMag.friendJid = cursor.getString(cursor.getColumnIndex(ChatFriend.JID));

        chatMag.chatMsgType = cursor.getInt(cursor.getColumnIndex(ChatMsg.CHAT_MSG_TYPE));
        chatMag.getMapState = cursor.getInt(cursor.getColumnIndex(ChatMsg.GET_MAP_STATE));
        chatMag.msgType = cursor.getInt(cursor.getColumnIndex(ChatMsg.MSG_TYPE));
        chatMag.msgId = cursor.getInt(cursor.getColumnIndex(ChatMsg.MSG_ID));
        return chatMag;

    }

    /**
     * The message is stored locally before the command is built. The returned command's id equals
     * the stored row's code, which ties later status changes back to that row. msgKind is a KIND_*
     * value, and sendType becomes the row's chatMsgType.
     */
    public static MessageRequestCommand prepareSendMessage(int msgKind, String msgContent,
            int friendUid, ContentResolver resolver, int sendType) {
        // msgType may be replaced below, and from then on it drives the code, the stored row and
        // the image check. Example: text to uid 1000000002 saves and codes as 30.
        int msgType = msgKind;
        // 发给微博好友的文字消息转为微博多媒体文字消息
        if (friendUid == 1000000002) {
            if (msgKind == KIND_TEXT) {
                msgType = KIND_MEDIA_TEXT_WEIBO;
                // From here the raw text is replaced by MediaMessage JSON, so both the stored
                // content and the sent content are that JSON string.
                MediaMessage mediaMessage = MediaMessage.newTextMessage(msgContent);
                msgContent = mediaMessage.toJSON().toString();
            }
        }
        // The code is generated after the possible switch of msgType, so it is based on the final
        // kind.
        String msgCode = Global.generateMessageId(msgType);
        // The getMapState argument of 0 leaves the default. The row starts as TYPE_SEND with
        // status SEND_STATUS_NEW and the current local time.
        ChatMsg chatMsgItem = ChatMsg.saveChatMsgBeforeSend(msgType, msgCode, msgContent,
                friendUid, resolver, sendType, 0);

        // Image messages also get a Photo row. It is linked by the saved row's msgId and time, and
        // its photoId is read from the image JSON in msgContent.
        if (msgType == ChatMsg.KIND_MEDIA_IMG || msgType == ChatMsg.KIND_MEDIA_IMG_WEIBO) {
            MediaMessage imgMsg = new MediaMessage(msgContent);

            Photo photo = new Photo();
            // msgId comes from the code split in saveChatMsgBeforeSend. If the code has no single
            // "_", this is 0.
            photo.msgId = chatMsgItem.msgId;
            photo.time = chatMsgItem.time;
            photo.photoId = imgMsg.getImgFileId();
            photo.addPhoto(resolver);
        }

        MessageRequestCommand msg = new MessageRequestCommand(friendUid, false);// 创建一个消息
        msg.id = msgCode;
        msg.msgContent = msgContent;
        return msg;
    }

    /**
     * Builds and inserts a TYPE_SEND, SEND_STATUS_NEW row and returns the same object. Worked
     * example: msgCode "21_345" splits into ["21", "345"], giving msgType 21 and msgId 345.
     */
    public static ChatMsg saveChatMsgBeforeSend(int msgType, String msgCode, String msgContent,
            int friendUid, ContentResolver resolver, int sendType, int getMapState) {
        String[] strs = null;
        // A code without "_" leaves strs null, so msgType and msgId stay 0.
        if (msgCode.contains("_")) {
            strs = msgCode.split("_");
        }
        ChatMsg chatMSg = new ChatMsg();
        if (getMapState > 0) {
            chatMSg.getMapState = getMapState;
        }
        chatMSg.friendUid = friendUid;
        chatMSg.type = ChatMsg.TYPE_SEND;
        chatMSg.sendStatus = ChatMsg.SEND_STATUS_NEW;
        chatMSg.code = msgCode;
        chatMSg.content = msgContent;
        chatMSg.time = SU.getLocalTimeLong();
        chatMSg.chatMsgType = sendType;

        // Only an exact two-part split is parsed. A code with two or more underscores keeps 0 for
        // both. A non-numeric part makes Integer.parseInt throw NumberFormatException before the
        // insert.
        if ((null != strs) && (strs.length == 2)) {
            chatMSg.msgId = Integer.parseInt(strs[1]);
            chatMSg.msgType = Integer.parseInt(strs[0]);
        }
        // The insert happens after every field is set. The returned object's id is not updated
        // from the insert.
        DBHelper.insertChatMsg(resolver, chatMSg);

        return chatMSg;
    }

    /**
     * 把对象转换成json对象
     */
    public JSONObject toJsonObject() {
        // Keys are the column-name constants, and friend_id is included. id, getMapState,
        // friendJid and nickName are omitted. A JSONException is only logged, and the object built
        // so far is returned.
        JSONObject json = new JSONObject();
        try {
            json.put(ChatMsg.FRIEND_UID, this.friendUid);// 好友ID
            json.put(ChatMsg.CONTENT, this.content);
            json.put(ChatMsg.TIME, this.time);
            json.put(ChatMsg.FRIEND_ID, this.friendId);
            json.put(ChatMsg.CODE, this.code);
            json.put(ChatMsg.TYPE, this.type);
            json.put(ChatMsg.COMMENTS_COUNT, this.comments_count);
            json.put(ChatMsg.SEND_STATUS, this.sendStatus);
            json.put(ChatMsg.DELAY_TIME, this.delayTime);// 延迟时间
            json.put(ChatMsg.MEDIA_STATUS, this.mediaStatus);
            json.put(ChatMsg.CHAT_MSG_TYPE, this.chatMsgType);
            json.put(ChatMsg.MSG_ID, this.msgId);
            json.put(ChatMsg.MSG_TYPE, this.msgType);
        } catch (JSONException e) {
            Log.e(TAG, "toJsonObject error", e);
        }

        return json;
    }

    /**
     * Uses no field of this instance and returns a new ChatMsg; the receiver is not modified.
     * Unparsable text gives a ChatMsg with default fields rather than null.
     */
    public ChatMsg getUpdatesInfoFromJsonStr(String resultStr) {
        JSONObject json = null;
        try {
            // If the string does not parse, json stays null and parserUpdatesJsonObject then
            // gives a ChatMsg with every field at its default value.
            json = new JSONObject(resultStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatMsg updatesInfo = null;
        updatesInfo = parserUpdatesJsonObject(json);
        return updatesInfo;
    }

    /**
     * A null json yields an all-default ChatMsg. Missing keys take the opt* fallbacks. It reads
     * the same keys toJsonObject writes, so getMapState does not round-trip.
     */
    public static ChatMsg parserUpdatesJsonObject(JSONObject json) {
        ChatMsg updatesInfo = new ChatMsg();
        if (json != null) {
            updatesInfo.friendUid = json.optInt(ChatMsg.FRIEND_UID);// 好友ID
            updatesInfo.content = json.optString(ChatMsg.CONTENT);
            updatesInfo.time = json.optLong(ChatMsg.TIME);
            updatesInfo.friendId = json.optInt(ChatMsg.FRIEND_ID);
            updatesInfo.code = json.optString(ChatMsg.CODE);
            updatesInfo.type = json.optInt(ChatMsg.TYPE);
            updatesInfo.comments_count = json.optInt(ChatMsg.COMMENTS_COUNT);
            updatesInfo.sendStatus = json.optInt(ChatMsg.SEND_STATUS);// 发送状态
            updatesInfo.delayTime = json.optLong(ChatMsg.DELAY_TIME);// 延迟时间
            updatesInfo.mediaStatus = json.optInt(ChatMsg.MEDIA_STATUS);
            updatesInfo.chatMsgType = json.optInt(ChatMsg.CHAT_MSG_TYPE);
            updatesInfo.msgType = json.optInt(ChatMsg.MSG_TYPE);
            updatesInfo.msgId = json.optInt(ChatMsg.MSG_ID);
        }
        return updatesInfo;
    }

    /**
     * json 对象转换为对象
     * 
     * @param json json对象
     * @return 聊天消息
     */
    public static ChatMsg parserJsonObject(JSONObject json) {
        // Same mapping as parserUpdatesJsonObject, but json must not be null because there is no
        // null check before the optInt calls.
        ChatMsg updatesInfo = new ChatMsg();
        updatesInfo.friendUid = json.optInt(ChatMsg.FRIEND_UID);// 好友UID
        updatesInfo.content = json.optString(ChatMsg.CONTENT);
        updatesInfo.time = json.optLong(ChatMsg.TIME);
        updatesInfo.friendId = json.optInt(ChatMsg.FRIEND_ID);
        updatesInfo.code = json.optString(ChatMsg.CODE);
        updatesInfo.type = json.optInt(ChatMsg.TYPE);
        updatesInfo.comments_count = json.optInt(ChatMsg.COMMENTS_COUNT);
        updatesInfo.sendStatus = json.optInt(ChatMsg.SEND_STATUS);// 发送状态
        updatesInfo.delayTime = json.optLong(ChatMsg.DELAY_TIME);// 延迟时间
        updatesInfo.mediaStatus = json.optInt(ChatMsg.MEDIA_STATUS);
        updatesInfo.chatMsgType = json.optInt(ChatMsg.CHAT_MSG_TYPE);
        updatesInfo.msgType = json.optInt(ChatMsg.MSG_TYPE);
        updatesInfo.msgId = json.optInt(ChatMsg.MSG_ID);

        return updatesInfo;
    }

    public MessageRequestCommand toMessageRequest() {
        // Rebuilds the same kind of command prepareSendMessage returns, from the stored code and
        // content. It neither creates a new code nor inserts a row.
        MessageRequestCommand msg = new MessageRequestCommand(friendUid, false);// 创建一个消息
        msg.id = code;
        msg.msgContent = content;
        return msg;
    }

    /**
     * 获取最近的聊天记录列表
     * 
     * @param specifiedTime 指定的时间点
     * @return 指定时间点前20秒以后的聊天记录列表
     */
    public static ArrayList<ChatMsg> getRecentChatMsgList(ContentResolver resolver, int friendUid,
            long specifiedTime) {

        ArrayList<ChatMsg> chatMsgs = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        // The selection is built as literal SQL text. Example: friendUid 7 and specifiedTime
        // 100000 give "uid = 7 AND time2 > 80000", that is, anything newer than 20 s before the
        // given time.
        selection.append(ChatMsg.FRIEND_UID).append(" = ").append(friendUid);
        selection.append(" AND ").append(ChatMsg.TIME).append(" > ")
                .append(specifiedTime - 20000L);

        // No sort order is passed, so rows come back in whatever order the provider uses by
        // default. The loop below assumes the query does not return null.
        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null, null);

        while (cursor.moveToNext()) {
            chatMsgs.add(parserCursor(cursor));
        }
        cursor.close();
        return chatMsgs;
    }

    public static ArrayList<ChatMsg> getAllSpaceUpdatesInfo(ContentResolver resolver) {
        ArrayList<ChatMsg> updatesInfoList = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        // Matches chatMsgType 3 (MSG_TYPE_UPDATES) or 5 (MSG_TYPE_GIFT).
        selection.append("(" + ChatMsg.CHAT_MSG_TYPE + "=3) or " + ChatMsg.CHAT_MSG_TYPE + " = 5");

        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null,
                ChatMsg.TIME + " DESC ");
        while (cursor.moveToNext()) {
            updatesInfoList.add(parserCursor(cursor));
        }
        cursor.close();
        return updatesInfoList;
    }

    public static int getUpdatesInfoCount(ContentResolver resolver) {
        int spaceMsgNumber = 0;
        StringBuilder selection = new StringBuilder();
        selection.append("(" + ChatMsg.CHAT_MSG_TYPE + "=3) or " + ChatMsg.CHAT_MSG_TYPE + " = 5");

        // The projection asks the database for a count, so the single returned row holds the total
        // in column 0.
        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, new String[] {
            "count(1)"
        }, selection.toString(), null, null);

        // The cursor is closed on both branches. The result is 0 when the query returns no row.
        if (cursor.moveToNext()) {
            spaceMsgNumber = cursor.getInt(0);
            cursor.close();
        } else {
            cursor.close();
        }
        return spaceMsgNumber;
    }

    public static ArrayList<ChatMsg> getNSpaceUpdatesInfo(ContentResolver resolver, int n) {
        ArrayList<ChatMsg> updatesInfoList = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        // Besides updates (3) and gifts (5), this also matches rows of friend uid 1000000002 whose
        // msg_id is above 0. AND binds tighter than OR, so the three alternatives stay separate.
        selection.append("(").append(ChatMsg.CHAT_MSG_TYPE).append("=3) or ")
                .append(ChatMsg.CHAT_MSG_TYPE)
                .append(" = 5 or (").append(ChatMsg.FRIEND_UID)
                .append("=").append(1000000002)
                .append(" and ").append(MSG_ID).append(">0").append(")");

        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null,
                ChatMsg.TIME + " DESC LIMIT " + n);
        while (cursor.moveToNext()) {
            updatesInfoList.add(parserCursor(cursor));
        }
        cursor.close();
        return updatesInfoList;
    }

    public static ArrayList<ChatMsg> getSendFailUpdatesInfo(ContentResolver resolver) {
        ArrayList<ChatMsg> updatesInfoList = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        StringBuilder btw = new StringBuilder();
        // Picks update rows (chatMsgType 3) still at send_status 0 (SEND_STATUS_NEW), except
        // comment rows (msg_type 23).
        btw.append(" ( ")
                .append(ChatMsg.SEND_STATUS).append(" = 0 and ")
                .append(ChatMsg.CHAT_MSG_TYPE).append(" = 3 and ")
                .append(ChatMsg.MSG_TYPE).append(" != 23")
                .append(" ) ");
        selection.append(btw.toString());
        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null,
                ChatMsg.TIME + " DESC");
        while (cursor.moveToNext()) {
            updatesInfoList.add(parserCursor(cursor));
        }
        cursor.close();
        return updatesInfoList;
    }

    public static int getSendFailCount(ContentResolver resolver) {
        int count = 0;
        StringBuilder selection = new StringBuilder();
        StringBuilder btw = new StringBuilder();
        // Same filter as getSendFailUpdatesInfo, so the count always matches that list's size.
        btw.append(" ( ")
                .append(ChatMsg.SEND_STATUS).append(" = 0 and ")
                .append(ChatMsg.CHAT_MSG_TYPE).append(" = 3 and ")
                .append(ChatMsg.MSG_TYPE).append(" != 23")
                .append(" ) ");
        selection.append(btw.toString());

        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, new String[] {
            "count(1)"
        }, selection.toString(), null, null);
        // The count query returns one row, so the loop body runs once. If no row comes back, the
        // count stays 0.
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public static ArrayList<ChatMsg> getReceiveGiftList(ContentResolver resolver) {
        ArrayList<ChatMsg> chatsMsgList = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        // Gift rows are those with chatMsgType MSG_TYPE_GIFT (5), whether received here or saved
        // from updates.
        selection.append(ChatMsg.CHAT_MSG_TYPE).append("=")
                .append(ChatMsg.MSG_TYPE_GIFT);
        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null,
                ChatMsg.TIME + " DESC");
        while (cursor.moveToNext()) {
            chatsMsgList.add(parserCursor(cursor));
        }
        cursor.close();

        return chatsMsgList;
    }

    /**
     * Stores an incoming gift as a TYPE_RECEIVE row with chatMsgType MSG_TYPE_GIFT. Its code and
     * its msgType and msgId come from a new KIND_TEXT message id, split as in
     * saveChatMsgBeforeSend.
     */
    public static ChatMsg saveReceiveGift(int friendUid, String msgContent,
            ContentResolver resolver) {
        String msgCode = Global.generateMessageId(KIND_TEXT);
        String[] strs = null;
        if (msgCode.contains("_")) {
            strs = msgCode.split("_");
        }
        ChatMsg chatMSg = new ChatMsg();

        chatMSg.friendUid = friendUid;
        chatMSg.type = ChatMsg.TYPE_RECEIVE;
        // The status is SEND_STATUS_NEW (0), not SEND_STATUS_RECEIVE. getSendFailUpdatesInfo skips
        // these rows only because it filters on chatMsgType 3.
        chatMSg.sendStatus = ChatMsg.SEND_STATUS_NEW;
        chatMSg.code = msgCode;
        chatMSg.content = msgContent;
        chatMSg.time = SU.getLocalTimeLong();
        chatMSg.chatMsgType = ChatMsg.MSG_TYPE_GIFT;

        if ((null != strs) && (strs.length == 2)) {
            chatMSg.msgId = Integer.parseInt(strs[1]);
            chatMSg.msgType = Integer.parseInt(strs[0]);
        }
        DBHelper.insertChatMsg(resolver, chatMSg);
        return chatMSg;
    }

    public static void addCommentCount(int msg_id, ContentResolver resolver) {
        Log.v(TAG, "add comment id " + msg_id);
        StringBuilder selection = new StringBuilder();
        // The update below reuses this exact selection. It therefore writes the new count to every
        // row with that msg_id, whatever its chatMsgType.
        selection.append(MSG_ID).append("=").append(msg_id);

        Cursor cursor = resolver
                .query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null, null);
        if (cursor.moveToFirst()) {

            // Only the first matching row's count is read. Example: a stored count of 4 is written
            // back as 5. With no matching row, nothing is written and the miss is only logged.
            int count = cursor.getInt(cursor.getColumnIndex(COMMENTS_COUNT));
            count++;
            ContentValues values = new ContentValues();
            values.put(COMMENTS_COUNT, count);
            resolver.update(ChatMsg.URI_CHAT_MSG, values, selection.toString(), null);
        } else {
            Log.d(TAG, "data base not have id -- " + msg_id);
        }
        cursor.close();

    }

    /**
     * First deletes every row with this msg_id. Then it scans all comment rows, and for each
     * comment whose MediaMessage originMsgId equals msgid, it sets rmCmtOriginCnt to 1. That
     * comment's content is rewritten as the re-serialised JSON.
     */
    public static void deleteMsgUpdatesInfo(ContentResolver resolver, int msgid) {
        deleteCommonUpdatesInfo(resolver, msgid);
        ArrayList<ChatMsg> commentList = getCommentUpdatesInfo(resolver);
        if (commentList != null) {
            for (int i = 0; i < commentList.size(); i++) {
                MediaMessage mMediaMsg = new MediaMessage(commentList.get(i).content);
                MediaMessage.MediaObject mMediaObject = mMediaMsg.getCommentMediaObj();
                if (mMediaObject.originMsgId == msgid) {
                    mMediaObject.rmCmtOriginCnt = 1;
                    // The rewrite is keyed by the comment's own msgId, not by the deleted msgid.
                    updateCommentUpdatesInfoContent(resolver, commentList.get(i).msgId, mMediaMsg
                            .toJSON().toString());
                }
            }
        }
    }

    /**
     * Replaces only the content column, on every row whose msg_id equals msgid.
     */
    public static void updateCommentUpdatesInfoContent(ContentResolver resolver, int msgid,
            String content) {
        StringBuilder selection = new StringBuilder();
        selection.append(MSG_ID).append("=").append(msgid);
        ContentValues cv = new ContentValues();
        cv.put(CONTENT, content);
        resolver.update(ChatMsg.URI_CHAT_MSG, cv, selection.toString(), null);
    }

    /**
     * Deletes every row with this msg_id regardless of chatMsgType or friend, so a normal chat row
     * sharing the number is removed too.
     */
    public static void deleteCommonUpdatesInfo(ContentResolver resolver, int msgid) {
        StringBuilder selection = new StringBuilder();
        selection.append(MSG_ID).append("=").append(msgid);
        resolver.delete(ChatMsg.URI_CHAT_MSG, selection.toString(), null);
    }

    /**
     * Despite the name, it returns the whole first row whose code equals the argument, parsed by
     * parserCursor, or null when none matches. The code is passed as a bound argument, not spliced
     * into the SQL.
     */
    public static ChatMsg getChatMsgMediaStatusByMsgCode(ContentResolver mResolver, String code) {
        ChatMsg chatMsg = null;
        StringBuilder selection = new StringBuilder();
        selection.append(CODE).append("=?");
        Cursor cursor = mResolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(),
                new String[] {
                    code
                }, null);
        if (cursor.moveToNext()) {
            chatMsg = parserCursor(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return chatMsg;
    }

    /**
     * msgid is the comment row to delete, and msg_id is the message whose comment count drops. The
     * delete runs first, then the count is read and written back less one. Example: 3 becomes 2.
     * With no row for msg_id, only a log line is written.
     */
    public static void deleteCommentUpdatesInfo(ContentResolver resolver, int msgid, int msg_id) {
        StringBuilder selection = new StringBuilder();
        selection.append(MSG_ID).append("=").append(msg_id);
        deleteCommonUpdatesInfo(resolver, msgid);
        Cursor cursor = resolver
                .query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null, null);
        if (cursor.moveToFirst()) {

            int count = cursor.getInt(cursor.getColumnIndex(COMMENTS_COUNT));
            count--;
            ContentValues values = new ContentValues();
            values.put(COMMENTS_COUNT, count);
            resolver.update(ChatMsg.URI_CHAT_MSG, values, selection.toString(), null);
        } else {
            Log.d(TAG, "data base not have id -- " + msg_id);
        }
        cursor.close();
    }

    public static ArrayList<ChatMsg> getCommentUpdatesInfo(ContentResolver resolver) {
        ArrayList<ChatMsg> updatesInfoList = new ArrayList<ChatMsg>();
        StringBuilder selection = new StringBuilder();
        // Comment rows are update rows (chatMsgType 3) with msgType KIND_MEDIA_COMMENT (23),
        // newest first. The result is an empty list, never null, when none exist.
        selection.append(ChatMsg.CHAT_MSG_TYPE).append("=")
                .append(ChatMsg.MSG_TYPE_UPDATES)
                .append(" and ")
                .append(ChatMsg.MSG_TYPE).append("=")
                .append(ChatMsg.KIND_MEDIA_COMMENT);

        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, null, selection.toString(), null,
                ChatMsg.TIME + " DESC");
        while (cursor.moveToNext()) {
            updatesInfoList.add(parserCursor(cursor));
        }
        cursor.close();
        return updatesInfoList;
    }

    /**
     * 更新消息发送状态
     */
    public static boolean updateSendState(ContentResolver cr, int msgId, int sendState) {
        // A null resolver returns false without touching the database. Otherwise every row with
        // this msg_id gets the new status, and the result is true when at least one row changed.
        // Example: msgId 345 with SEND_STATUS_SERVER_RECEIVED.
        boolean isUpdateSuccess = false;
        if (null == cr) {
            Log.e(TAG, "Invalid param. cr: " + cr);
            return isUpdateSuccess;
        }
        ContentValues cv = new ContentValues();
        cv.put(ChatMsg.SEND_STATUS, sendState);
        StringBuilder selection = new StringBuilder();
        selection.append(ChatMsg.MSG_ID).append("=?");
        int res = cr.update(
                ChatMsg.URI_CHAT_MSG, cv, selection.toString(), new String[] {
                    String.valueOf(msgId)
                });
        isUpdateSuccess = (res >= 1);

        return isUpdateSuccess;
    }

    public static boolean existChatMsg(ContentResolver resolver, int msg_id) {
        boolean isExist = false;
        StringBuilder selection = new StringBuilder();
        // Only rows that are updates (3), gifts (5) or belong to friend uid 1000000002 count here.
        // The brackets keep the msg_id test applied to all three alternatives.
        selection.append("(" + ChatMsg.CHAT_MSG_TYPE + "=3 or " + ChatMsg.CHAT_MSG_TYPE
                + "=5 or " + ChatMsg.FRIEND_UID + "=" + 1000000002 + ") and "
                + ChatMsg.MSG_ID + " = " + msg_id);
        Cursor cursor = resolver.query(ChatMsg.URI_CHAT_MSG, new String[] {
            "count(1)"
        }, selection.toString(), null, null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            isExist = (count > 0 ? true : false);
            cursor.close();
        } else {
            cursor.close();
        }
        return isExist;
    }

    public static void saveUpdatesInfo(ContentResolver resolver, UpdateInfo updatesInfo) {
        // Inserts only when existChatMsg finds no matching row for this id, so saving the same
        // update twice stores it once.
        if (!existChatMsg(resolver, updatesInfo.id)) {
            ChatMsg update = new ChatMsg();
            update.friendUid = 0;
            update.type = ChatMsg.TYPE_SEND;
            update.sendStatus = SEND_STATUS_FRIEND_RECEIVED;
            update.content = updatesInfo.txt;
            update.time = updatesInfo.time;
            update.comments_count = updatesInfo.commentCount;
            // Sources 1, 2 and 4 become update rows and source 3 becomes a gift row. Any other
            // source keeps chatMsgType MSG_TYPE_NORMAL (0), and such a row falls outside
            // existChatMsg's filter.
            if (updatesInfo.source == 1
                    || updatesInfo.source == 2
                    || updatesInfo.source == 4) {
                update.chatMsgType = MSG_TYPE_UPDATES;
            } else if (updatesInfo.source == 3) {
                update.chatMsgType = MSG_TYPE_GIFT;
            }
            update.msgId = updatesInfo.id;
            update.msgType = updatesInfo.type;
            DBHelper.insertChatMsg(resolver, update);
        }
    }

    /**
     * Builds the same object saveUpdatesInfo would insert, but does not insert it. It returns null
     * when existChatMsg already finds the id. The field mapping here and in saveUpdatesInfo must
     * be kept the same.
     */
    public static ChatMsg convertFrom(ContentResolver resolver, UpdateInfo updatesInfo) {
        ChatMsg update = null;
        if (!existChatMsg(resolver, updatesInfo.id)) {
            update = new ChatMsg();
            update.friendUid = 0;
            update.type = ChatMsg.TYPE_SEND;
            update.sendStatus = SEND_STATUS_FRIEND_RECEIVED;
            update.content = updatesInfo.txt;
            update.time = updatesInfo.time;
            update.comments_count = updatesInfo.commentCount;
            if (updatesInfo.source == 1
                    || updatesInfo.source == 2
                    || updatesInfo.source == 4) {
                update.chatMsgType = MSG_TYPE_UPDATES;
            } else if (updatesInfo.source == 3) {
                update.chatMsgType = MSG_TYPE_GIFT;
            }
            update.msgId = updatesInfo.id;
            update.msgType = updatesInfo.type;
        }
        return update;
    }

    /**
     * 把尚未保存的动态转换为聊天消息
     */
    public static ArrayList<ChatMsg> convertFrom(ContentResolver resolver,
            ArrayList<UpdateInfo> updateInfoList) {
        ArrayList<ChatMsg> updateList = new ArrayList<ChatMsg>();
        ChatMsg update = null;
        UpdateInfo updatesInfo = null;
        // Each item is checked against the database on its own, with one query per item. Two items
        // with the same id in one list both pass, because nothing is inserted between checks.
        for (int i = 0; i < updateInfoList.size(); i++) {
            updatesInfo = updateInfoList.get(i);
            update = convertFrom(resolver, updatesInfo);
            if (update != null) {
                updateList.add(update);
            }
        }
        return updateList;
    }

    /**
     * 批量插入chat msg 数据
     */
    public static void batchInsertChatMsg(ContentResolver resolver, ArrayList<ChatMsg> updateList) {
        // An empty list still calls applyBatch with no operations. Each insert's columns are
        // exactly those toContentValues writes.
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();
        for (ChatMsg chatMsg : updateList) {
            // All inserts are sent as one batch to the "com.elvara.android" authority. A
            // failure is only logged, so the caller is not told about it.
            batchOperation.add(ContentProviderOperation.newInsert(DBHelper.mkChatMsgUri(null))
                    .withValues(ChatMsg.toContentValues(chatMsg)).build());
        }
        try {
            resolver.applyBatch("com.elvara.android", batchOperation);
        } catch (RemoteException e) {
            Log.d(TAG, "batchInsertChatMsg,RemoteException", e);
        } catch (OperationApplicationException e) {
            Log.d(TAG, "batchInsertChatMsg,OperationApplicationException", e);
        }
    }

    /**
     * 处理旧版本的主题消息
     * @param mResolver
     *            the content resolver;
     * @param cursor
     *            the query cursor;
     * @param friendUid
     *            the friend uid;
     */
    public static void dealWithOldThemeMsg(Cursor cursor, ContentResolver mResolver, int friendUid) {
        // Walks forward from the cursor's current position. Each row whose msgType is
        // KIND_TOP_TEXT (12) is deleted by friend uid and code, and the other rows are only
        // logged. The cursor is not closed here, so the caller keeps ownership of it.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMsg msg = ChatMsg.parserCursor(cursor);
                if (msg.msgType == ChatMsg.KIND_TOP_TEXT) {
                    Log.d(TAG, "deal theme msg code is: " + msg.code);
                    // Deletion is by code within the given friendUid, not by _id, so every row of
                    // that friend sharing the code goes.
                    DBHelper.deleteChatMsg(mResolver, String.valueOf(friendUid), msg.code);
                } else {
                    Log.d(TAG, "not find kind is theme noti msg !!!");
                }
            }
        } else {
            Log.d(TAG, "the query cursor is null ");
        }
    }

}
