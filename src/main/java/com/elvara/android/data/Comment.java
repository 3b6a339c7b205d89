/*
 * Holds one comment or reply and converts it to and from the server's text forms. Two static
 * parsers each fill a different subset of fields from a JSON object and turn second timestamps
 * into milliseconds. getCommentFromJsonStr wraps the first parser and yields null on any failure.
 * The build methods produce the "@account:text" and "//@account:text" markers. The uid helpers
 * read an "account:uid,..." list, either whole or filtered to the accounts marked in sent text.
 * getPossibleName prefers a friend's name, found through the content resolver, over nickName.
 */
package com.elvara.android.data;

import android.content.ContentResolver;

import com.elvara.common.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Comment.
 */
public class Comment implements Serializable {

    /**
     * Instantiates a new comment.
     */
    public Comment() {
        // Do nothing.
    }

    public static final String TAG = "Comment";
    
    @Override
    public String toString() {
        // Omits age, constellation, distance and locTime, so those never appear in output built
        // from it.
        return "Comment - commentUid:" + commentUid
                + ",account:" + accountId
                + ",sex:" + sex
                + ",nickName:" + nickName 
                + " ,remarkName:" + remarkName
                + ",photoId:" + photoId 
                + ",commentId:" + commentId
                + ",commentContent:" + commentContent 
                + ",commentTime:" + commentTime
                + ",pushTime:" + pushTime
                + ",level:" + level 
                + ",sourceCommentId:" + sourceCommentId
                + ",sourceCommentUid:" + sourceCommentUid
                + ",sourceMsgId:" + sourceMsgId
                + ",sourceUid:" + sourceUid
                + ",sourceMsgIds:" + sourceMsgIds
                + ",replyUids:" + replyUids
                + ",replyKKUids:" + replyKKUids
                + ",sourceMsgType:" + sourceMsgType
                + ",replyContent:" + replyContent;
    }
    
    private static final long serialVersionUID = -2342165499948236765L;
    
    /** 联系人的id */
    public int commentUid;

	/**
	 * Plain mutable statics that no method in this class reads.
	 */
	public static String COMMENT_TOTAL = "total";
	public static String COMMENT_PAGE = "page";
	public static String COMMENT_COUNT = "count";
	public static String COMMENT_VALUES = "values";

	/** 联系人的微街号 */
	public int accountId;
	/** 联系人的性别 */
	public int sex;
	/** 联系人的昵称，默认值为""（空字符串） */
	public String nickName;
    /** 联系人的备注名称 */
    public String remarkName;
	/**头像的标识号*/
	public String photoId;

	/** 每条评论/回复的id */
	public int commentId;
	/** 评论/回复的内容 */
	public String commentContent;
	/** 评论/回复的显示时间(最后更新时间) */
	public long commentTime;
	/** 评论/回复的消息详情获取时间 */
	public long pushTime;

	/** 评论的级别常量 */
	public static final int LEVEL_COMMENT = 1;
	/**
	 * No parser in this class sets level, so a parsed comment keeps 0 until a caller assigns one
	 * of these.
	 */
	public static final int LEVEL_REPLY = 2;
	/** 评论的级别(1:评论 2:回复) */
	public int level;
	/** 回复消息的评论id */
	public int sourceCommentId;
    /** 回复消息的评论uid */
    public int sourceCommentUid;
	/** 评论的消息id */
	public int sourceMsgId;
	/** 根uid */
	public int sourceUid;

	/** 评论/回复的微博id(多个"," 分隔) */
	public String sourceMsgIds;
	/** 被回复的用户id集合 */
	public String replyUids;
	/** 对应的微街的回复的微街id */
	public String replyKKUids;
	
	/**评论的业务类型*/
	public int sourceMsgType;

	/** 回复的内容 */
	public String replyContent;

	/** 评论对象的年龄 */
	public int age;
	/** 评论对象的星座 */
	public int constellation;
	/** 评论对象距离当前用户距离 */
	public int distance;
	/** 获取vcard的时间(毫秒) */
	public long locTime;
	
	public static String ACTION_COMMENT = "comment";
	public static String ACTION_REPLY = "reply";

    /** ==================服务器字段============== */
    /** 评论对象的年龄 */
    public static String AGE = "age";
    
    /**评论对象的星座*/
    public static String CONSTELLATION = "constellation";
    
    /** 评论对象距离当前用户距离 */
    public static String DISTANCE = "distance";
    
    /** 获取vcard的时间，secs */
    public static String SF_LOC_TIME = "loc_time";
    
    /** 评论开始标志 */
    public static final String AT = "@";
    
    /** 回复分隔标识 */
    public static final String SLASH = "//";
    /** 回复分隔标识 */
    public static final String AT_SEPARATOR = ":";
    
    /** 用户id */
    public static String SF_COMMENT_UID = "uid";
    
    /** 用户微街号 */
    public static String SF_ACCOUNT = "account";
    
    /** 昵称 */
    public static String SF_NICK_NAME = "nick_name";
    
    /** 备注名称 */
    public static String SF_REMARK_NAME = "remark_name";
    
    /** 用户头像*/
    public static String SF_PHOTO_ID = "photo_id";
    
    /** 性别 */
    public static String SF_SEX = "sex";
    
    /** 评论id */
    public static String SF_COMMENT_ID = "msg_id";
    
    /** 评论内容 */
    public static String SF_COMMENT_CONTENT = "txt";
    
    /** 评论/回复时间(最后更新时间) */
    public static String SF_COMMENT_TIME = "time";
    
    /** 评论/回复的消息详情获取时间 */
    public static String SF_PUSH_TIME = "push_time";
    
    /** sourceCommentId 回复消息的评论id */
    public static String SF_SOURCE_COMMENT_ID = "parent_id";

    /** sourceCommentUid 回复消息的评论uid */
    public static String SF_SOURCE_COMMENT_UID = "parent_uid";
    
    /** sourceMsgId 评论的消息id */
    public static String SF_SOURCE_MSG_ID = "source_msg_id";
    
    /** replyUids 被回复用户列表 */
    public static String SF_REPLY_UIDS = "reply_uids";
    
    /**
     * Returns null when the string is not valid JSON or parsing throws anything else. Both cases
     * only log, so callers must check for null.
     */
    public static Comment getCommentFromJsonStr(String jsonStr) {
        Comment comment = null;
        try {
            JSONObject obj = new JSONObject(jsonStr);
            comment = Comment.parserServerJsonObject(obj);
        } catch (JSONException e) {
            Log.d(TAG, "parse comment json error");
        } catch (Exception e) {
            Log.d(TAG, "parse comment json error");                
        }
        return comment;
    }
    
    /**
     * Fills identity, profile, content and time fields only; level and the source and reply fields
     * stay at their defaults. Missing keys become 0 or an empty string through optInt and
     * optString, so no key is required.
     */
    public static Comment parserServerJsonObject(JSONObject obj) {
        Comment comment = new Comment();
        comment.age = obj.optInt(AGE);
        comment.distance = obj.optInt(Comment.DISTANCE);
        comment.constellation = obj.optInt(Comment.CONSTELLATION);
        
        comment.commentUid = obj.optInt(SF_COMMENT_UID);
        comment.accountId = obj.optInt(SF_ACCOUNT);
        comment.nickName = obj.optString(SF_NICK_NAME);
        comment.remarkName = obj.optString(SF_REMARK_NAME);
        comment.photoId = obj.optString(SF_PHOTO_ID);
        comment.sex = obj.optInt(SF_SEX);
        comment.commentId = obj.optInt(SF_COMMENT_ID);
        comment.commentContent = obj.optString(SF_COMMENT_CONTENT);
        // loc_time is read with optLong, while time and push_time below use optInt. Each is
        // multiplied by 1000L, and the long operand keeps the product from overflowing int. For
        // example, time 1500 gives commentTime 1500000 milliseconds.
        comment.locTime = obj.optLong(Comment.SF_LOC_TIME) * 1000L;
        // 评论/回复时间(最后更新时间) 以秒为单位
        comment.commentTime = obj.optInt(SF_COMMENT_TIME) * 1000L;
        // 评论/回复的消息详情获取时间
        comment.pushTime = obj.optInt(SF_PUSH_TIME) * 1000L;
        return comment;
    }
    
    /**
     * Reads the reply-query shape: reply_uids goes into replyKKUids and source_msg_id into the
     * string sourceMsgIds, fields that parserServerJsonObject does not touch. Profile fields,
     * level and pushTime are left at their defaults.
     */
    public static Comment parserCommentQueryJson(JSONObject obj) {
        Comment comment = new Comment();
        comment.replyKKUids = obj.optString(SF_REPLY_UIDS);
        comment.sourceMsgIds = obj.optString(SF_SOURCE_MSG_ID);
        // 评论发布者的ID
        comment.commentUid = obj.optInt(SF_COMMENT_UID);
        comment.commentId = obj.optInt(SF_COMMENT_ID);
        comment.sourceCommentId = obj.optInt(SF_SOURCE_COMMENT_ID);
        comment.sourceCommentUid = obj.optInt(SF_SOURCE_COMMENT_UID);
        comment.commentContent = obj.optString(SF_COMMENT_CONTENT);
        // 评论时间(秒)
        comment.commentTime = obj.optInt(SF_COMMENT_TIME) * 1000L;
        return comment;

    }

    /**
     * 获取联系人可显示的名称.
     * 
     * @param resolver 
     *     Android 内容解析器
     * @return 如果是好友返回好友的名称，否则返回nickName
     */
    public String getPossibleName(ContentResolver resolver) {
        // The friend lookup runs only when containsUid reports a positive count. A null friend,
        // like a zero count, falls back to nickName, which is empty after parsing a missing key
        // and null on a clone.
        int friendCount = ChatFriend.containsUid(resolver, commentUid);
        if (friendCount > 0) {
            ChatFriend friend = ChatFriend.getChatFriendByUid(resolver, commentUid);
            if(friend != null){
                return friend.getPossibleName();
            }
        }
        return nickName;
    }

    /**
     * 构建回复Data
     * @param replyContent 回复的内容
     * @param accountId 回复的微街号
     * @return 形如 //@微街号:回复内容
     */
    public static String buildReplyData(String replyContent, int accountId) {
        // For example, "ok" and 102 give "//@102:ok", the marker that
        // getReplyUidsByAccoutUidsAndSendConte later scans for.
        return Comment.SLASH + Comment.AT + accountId + Comment.AT_SEPARATOR + replyContent;
    }

    /**
     * 构建评论Data
     * @param sourceCommentContent 评论的内容
     * @param accountId 评论的微街号
     * @return 形如 @微街号:评论内容
     */
    public static String buildSourceCommentData(String sourceCommentContent, int accountId) {
        // For example, "nice" and 101 give "@101:nice". Without the leading "//", this form is not
        // matched by the reply-uid scan.
        return Comment.AT + accountId + Comment.AT_SEPARATOR + sourceCommentContent;
    }
    
    /**
     * 取出发送内容中被回复的用户的uid
     * @param kkuids 形如 微街号:uid,微街号:uid,...
     * @param sendContent 发送的内容，被回复的用户以 //@微街号: 标出
     * @return 被回复用户的uid，以","分隔；格式错误时返回空字符串
     */
    public static String getReplyUidsByAccoutUidsAndSendConte(String kkuids, String sendContent) {
        // Builds the account-to-uid map first, so a repeated account keeps its last uid. It then
        // reports uids in the order their markers appear in sendContent.
        HashMap<Integer, Integer> accountUidMap = new HashMap<Integer, Integer>();
        StringBuffer replyUids = new StringBuffer();
        String[] kkuidArray = kkuids.split(",");
        for (int i = 0; i < kkuidArray.length; i++) {
            String[] paramaArray = kkuidArray[i].split(":");
            // Any entry without exactly one colon aborts with "". An empty kkuids splits into one
            // empty entry and also returns "". Non-numeric parts make parseInt throw, and that is
            // not caught here.
            if(paramaArray.length != 2) {
                Log.d(Comment.TAG, "the kkuidsContent invalid !!!");
                return ""; 
            }
            int accountId = Integer.parseInt(paramaArray[0]);
            int uid = Integer.parseInt(paramaArray[1]);
            accountUidMap.put(accountId, uid);
        }

        // The lookbehind and lookahead keep only the digits between "//@" and ":". For example,
        // "a//@102:x//@999:y//@101:z" with kkuids "101:7,102:8" matches 102, 999 and 101, skips
        // the unmapped 999 and yields "8,7". A marker repeated in the text repeats its uid.
        String patternStr = "(?<=//@)\\d+(?=:)";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(sendContent);
        while (matcher.find()) {
            int accountId = Integer.parseInt(matcher.group());
            if(accountUidMap.containsKey(accountId)) {
                replyUids.append(accountUidMap.get(accountId));
                replyUids.append(",");
            }
        }
        String finalReplyUids = replyUids.toString();
        // Drops the comma added after the last uid; with no match the buffer is empty and "" is
        // returned.
        if(finalReplyUids.endsWith(",")) {
            finalReplyUids = finalReplyUids.substring(0, finalReplyUids.length() - 1);
        }
        return finalReplyUids;
    }
    
    /**
     * 取出所有的uid
     * @param kkuids 形如 微街号:uid,微街号:uid,...
     * @return uid列表，以","分隔；格式错误时返回空字符串
     */
    public static String getReplyUidsByAccoutUids(String kkuids) {
        // Keeps every uid in list order without removing duplicates, so "101:7,102:8,103:7" gives
        // "7,8,7". Each uid passes through parseInt, so "007" comes out as "7". A malformed entry
        // returns "", as in the method above.
        StringBuffer replyUidsBuffer = new StringBuffer();
        String[] kkuidArray = kkuids.split(",");
        for (int i = 0; i < kkuidArray.length; i++) {
            String[] paramaArray = kkuidArray[i].split(":");
            if(paramaArray.length != 2) {
                Log.d(Comment.TAG, "the kkuidsContent invalid !!!");
                return ""; 
            }
            int uid = Integer.parseInt(paramaArray[1]);
            replyUidsBuffer.append(uid);
            replyUidsBuffer.append(",");
        }
        String replyUids= replyUidsBuffer.toString();
        if(replyUids.endsWith(",")) {
            replyUids = replyUids.substring(0, replyUids.length() - 1);
        }
        return replyUids;
    }

    /**
     * Copies only eight id, content, time and reply fields; profile, level, source message and
     * location fields stay at constructor defaults. String references are shared with the
     * original.
     */
    @Override
    public Comment clone() {
        Comment commentClone = new Comment();
        commentClone.commentUid = commentUid;
        commentClone.commentId = commentId;
        commentClone.sourceCommentId = sourceCommentId;
        commentClone.sourceCommentUid = sourceCommentUid;
        commentClone.commentContent = commentContent;
        commentClone.commentTime = commentTime;
        commentClone.replyUids = replyUids;
        commentClone.replyKKUids = replyKKUids;
        return commentClone;
    }
}
