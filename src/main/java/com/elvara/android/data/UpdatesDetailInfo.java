/*
 * Builds display records for photo updates from server update entries, chat messages or a single
 * photo JSON object, and can turn one into a Profile or pick the name to show for its author. Each
 * filter walks its input list in order and keeps only the entries its type and source checks
 * accept. It parses the message text with MediaMessage to get the image file id and the full text.
 * Fields that a given path does not set keep Java defaults: zero, false or null.
 */
package com.elvara.android.data;

import android.content.ContentResolver;

import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

// This is the updates photo information
public class UpdatesDetailInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String TAG = "UpdatesDetailInfo";

	public int uid;
	public int msgId;
	public String fileId;
	public String nickName;
	public String content;
	public String txt;
	public int account;
	public int sex;
	public long time;
	public int praiseCount;
	public int commentCount;
	public boolean isPraise;
	
	/**
	 * Carries over only uid, nick name, sex, account and time; the message, file and count fields
	 * are not part of the Profile.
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

	@Override
	public String toString() {
		return "UpdatesDetailInfo - uid:" + uid + ",msgId:" + msgId + ",fileId:"
				+ fileId + ",nickName:" + nickName + ",content:" + content + ",txt:" + txt + ",praiseCount:" + 
				praiseCount + ",commentCount:" + commentCount + ",isPraise:" + isPraise;
	}
	
	/**
	 * return the possible name to be displayed
	 * 
	 * @param cr
	 * @return
	 * 	The actual alias name if found, or nick name by default
	 */
	public String getPossibleName(ContentResolver cr) {
		// Starts from the nick name, so that name is returned unchanged when the uid is not a
		// known friend or the friend lookup yields null.
		String name = nickName;
		
		if (ChatFriend.containsUid(cr, uid) > 0) {
			ChatFriend friend = ChatFriend.getChatFriendByUid(cr, uid);
			
			if (null != friend) {
				name = friend.getPossibleName();
			}
		}
		
		return name;
	}

	/**
	 * JSON keys read by parseGetPhoto2Json.
	 */
	public static final String KEY_PRAISE_COUNT = "praise_count";
	public static final String KEY_IS_PRAISE = "is_praise";
	public static final String KEY_COMMENT_COUNT = "comment_count";
	public static final String KEY_MSG_ID = "msg_id";
	public static final String KEY_PHOTO_ID = "photo_id";
	public static final String KEY_TIME = "time";
	
	/**
	 * Keeps entries whose source is 1, 2 or 4 and drops the rest, so sources [1, 3, 4] give two
	 * results, in input order.
	 */
	public static ArrayList<UpdatesDetailInfo> filterUpdatesInfo(ArrayList<UpdateInfo> list) {
		ArrayList<UpdatesDetailInfo> resultList = new ArrayList<UpdatesDetailInfo>();
		UpdateInfo info = null;
		UpdatesDetailInfo detailInfo = null;
		MediaMessage message = null;
		
		for (int i = 0; i < list.size(); i++) {
			info = list.get(i);
			
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Filter image update info with - " + info);
			}
			
			if (info.source == 1 || info.source == 2
					|| info.source == 4) {
				detailInfo = new UpdatesDetailInfo();
				
				detailInfo.uid = info.uid;
				detailInfo.msgId = info.id;
				detailInfo.nickName = info.nickName;
				// content keeps the raw update text, while txt below holds the full text that
				// MediaMessage extracts from it.
				detailInfo.content = info.txt;
				detailInfo.account = info.account;
				detailInfo.sex = info.sex;
				detailInfo.time = info.time;
				detailInfo.praiseCount = info.praiseCount;
				detailInfo.commentCount = info.commentCount;
				detailInfo.isPraise = info.isPraise;
				
				// check if it is picture content, and get the file id
				message = new MediaMessage(info.txt);
				detailInfo.fileId = message.getImgFileId();
				detailInfo.txt = message.getFullText();
				
				resultList.add(detailInfo);
			}
		}
		
		return resultList;
	}
	
	/**
	 * A message passes when chatMsgType is 3 or friendUid is 1000000002. Type 23 messages take
	 * their author from the embedded comment object; all others take the uid and nickName given
	 * here.
	 */
	public static ArrayList<UpdatesDetailInfo> filterUpdatesInfo(ArrayList<ChatMsg> list, int uid, String nickName)
	{
		ArrayList<UpdatesDetailInfo> resultList = new ArrayList<UpdatesDetailInfo>();
		ChatMsg chatMsg = null;
		UpdatesDetailInfo updatesInfo = null;
		MediaMessage mediaMessage = null;
		for(int i=0;i<list.size();i++)
		{
			chatMsg = list.get(i);
			if(chatMsg.chatMsgType == 3 ||chatMsg.friendUid == 1000000002)
			{
				if(chatMsg.msgType == 23)
				{
					mediaMessage = new MediaMessage(chatMsg.content);
					MediaMessage.MediaObject mediaObj = mediaMessage.getImgMediaObject();
					MediaMessage.MediaObject commentMediaObject = mediaMessage.getCommentMediaObj();
					// Both the image object and the comment object are required; with either one
					// missing, the message is only logged and skipped.
					if ((null != mediaObj)&& ( null !=commentMediaObject))
					{
						updatesInfo = new UpdatesDetailInfo();
						updatesInfo.uid = commentMediaObject.originUid;
						updatesInfo.msgId = commentMediaObject.originMsgId;
						updatesInfo.nickName = commentMediaObject.originname;
						updatesInfo.fileId = mediaObj.fileId;
						// The comment object is removed before serialising, so content holds the
						// message JSON without it.
						mediaMessage.removeCommentMediaObj();
						updatesInfo.content = mediaMessage.toJSON().toString();
						// Added only when a file id is present, unlike the other branch, which
						// adds its entry whatever getImgFileId returns.
						if (!SU.isEmpty(updatesInfo.fileId))
						{
							resultList.add(updatesInfo);
						}
					} else {
						Log.d(TAG, "Invalid comment update.");
					}
				}
				else
				{
					updatesInfo = new UpdatesDetailInfo();
					updatesInfo.uid =  uid;
					updatesInfo.msgId = chatMsg.msgId;
					updatesInfo.nickName = nickName;
					updatesInfo.content = chatMsg.content;
					updatesInfo.commentCount = chatMsg.comments_count;
					mediaMessage = new MediaMessage(chatMsg.content);
					updatesInfo.fileId = mediaMessage.getImgFileId();
					updatesInfo.txt = mediaMessage.getFullText();
					resultList.add(updatesInfo);
				}
			}
		}
		return resultList;
	}
	

	/**
	 * A null json gives an empty instance, and uid and nickname are not set either. Missing keys
	 * read as 0, or as an empty string for photo_id.
	 */
	public static UpdatesDetailInfo parseGetPhoto2Json(final JSONObject json,
			 int uid, String nickname) {
		UpdatesDetailInfo info = new UpdatesDetailInfo();
		if (null != json) {
			
			info.uid = uid;
			info.nickName = nickname;
			info.msgId =  json.optInt(KEY_MSG_ID);
			info.fileId = json.optString(KEY_PHOTO_ID);
			// The server time is in seconds and is scaled to milliseconds: 1500 becomes 1500000.
			info.time = ((long)json.optLong(KEY_TIME)) * 1000;
			info.praiseCount = json.optInt(KEY_PRAISE_COUNT);
			info.commentCount = json.optInt(KEY_COMMENT_COUNT);
			// Only 0 and 1 are mapped; any other value leaves isPraise at its default of false.
			if (json.optInt(KEY_IS_PRAISE) == 0) {
				info.isPraise = false;
			} else if (json.optInt(KEY_IS_PRAISE) == 1){
				info.isPraise = true;
			}
		}
		return info;
	}
	

}
