/*
 * Turns a raw push payload string into a NotificationObject, choosing the parse by an integer type
 * code. Each case parses the content with a type-specific parser (comment, profile, gift, web app,
 * or the NotificationMsg helpers), builds display text from string resources, and copies the
 * sender fields the notification needs. Cases 1, 2, 3 and 9 fill both the inner desc and an
 * outerDesc carrying the sender's name, while the others fill only desc and data.
 */
package com.elvara.android.data;

import android.content.Context;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.utils.SU;

public class NotificationMsgResolver {
	public static final String TAG = "NotificationMsgResolver";
    /**
     * Null or empty content returns a blank object whose type stays 0 and desc stays null. An
     * unknown type code gives the same blank object, so callers cannot tell these apart by type
     * alone.
     */
    public static NotificationObject contentResolve(Context context, int type, String content){
		NotificationObject mo = new NotificationObject();
		if(content == null || TextUtils.isEmpty(content)){
			return mo;
		}
		switch (type) {
		case 0:
			mo.type = 0;
			mo.desc = content;
			break;
		case 2:
			Comment comment = Comment.getCommentFromJsonStr(content);
			String commentStr = null;
			String outerCommentStr = null;
			// 将评论的图片和音频转换成文字
			MediaMessage mm = new MediaMessage(comment.commentContent);
			MediaMessage.MediaObject mediaObj = mm.getCommentMediaObj();
			commentStr = context.getString(R.string.notification_comment, mediaObj.fullText);
			// The outer text is the only one that carries the commenter's name, resolved through
			// getPossibleName with the app's content resolver.
			outerCommentStr = context.getString(R.string.notification_outer_comment,
					comment.getPossibleName(context.getContentResolver()), mediaObj.fullText);
			mo.type = 2;
			mo.desc = commentStr;
			mo.outerDesc = outerCommentStr;
			// data keeps the raw comment content, not the media-converted text used in desc.
			mo.data = comment.commentContent;
			mo.uid = comment.commentUid;
			mo.photoId = comment.photoId;
			mo.sex = comment.sex;
			mo.age = comment.age;
			mo.constellation = comment.constellation;
			mo.nickName = comment.nickName;
			mo.remarkName = comment.remarkName;
			mo.distance = comment.distance;
			mo.updateTime = comment.locTime;
			break;
		case 4:
			Profile profile = Profile.fromPushJson(content);
			String attenStr = context.getString(R.string.notification_focus, profile.nickName);
			mo.type = 4;
			mo.desc = attenStr;
			mo.data = profile;
			break;
		case 5:
			String sysStr = NotificationMsg.getDescInfo(content);
			mo.type = 5;
			mo.desc = sysStr;
			break;
		case 7:
			String bindStr = NotificationMsg.getDescInfo(content);
			int bind_type = NotificationMsg.getBindType(content);
			mo.type = 7;
			mo.desc = bindStr;
			// data holds the bind type as a boxed Integer, so readers must cast it back to
			// Integer.
			mo.data = bind_type;
			break;
		case 3:
			Profile profileCheckout = Profile.fromPushJson(content);
			// desc comes straight from the payload's own desc field rather than a string resource,
			// unlike the other sender cases.
			String checkoutStr = profileCheckout.desc;
			String outerCheckoutStr = context.getString(R.string.notification_checkout,
					profileCheckout.getPossibleName(context.getContentResolver()));
			mo.type = 3;
			mo.desc = checkoutStr;
			mo.outerDesc = outerCheckoutStr;
			mo.data = profileCheckout;
			mo.uid = profileCheckout.uid;
			mo.photoId = profileCheckout.avatarFileId;
			mo.sex = profileCheckout.sex;
			mo.age = profileCheckout.age;
			mo.constellation = profileCheckout.starSign;
			mo.nickName = profileCheckout.nickName;
			mo.remarkName = profileCheckout.remarkName;
			mo.distance = profileCheckout.distance;
			
			mo.updateTime = profileCheckout.locTime;
			break;
		case 1:
			Gift gift = Gift.getGiftFromJsonStr(content);
			String giftStr = context.getString(R.string.notification_gift, gift.giftNameZh);
			String outerGiftStr = context.getString(R.string.notification_outer_gift,
					gift.getPossibleName(context.getContentResolver()), gift.giftNameZh);
			mo.type = 1;
			mo.desc = giftStr;
			mo.outerDesc = outerGiftStr;
			// data is an empty string rather than the Gift, so consumers get no gift object from
			// this case.
			mo.data = "";
			mo.uid = gift.uid;
			mo.photoId = gift.photoId;
			mo.sex = gift.sex;
			mo.age = gift.age;
			mo.constellation = gift.constellation;
			mo.nickName = gift.nickName;
			mo.remarkName = gift.remarkName;
			mo.distance = gift.distance;
			mo.updateTime = gift.locTime;
			break;
		case 8:
			WebApp newWebApp = WebApp.fromPushJson(content);
			String webApp = NotificationMsg.getDescInfo(content);
			mo.type = 8;
			mo.desc = webApp;
			mo.data = newWebApp;
			break;
		case 6:
			Profile newUserProfile = Profile.fromPushJson(content);
			String newUserStr = NotificationMsg.getDescInfo(content);
			mo.type = 6;
			mo.desc = newUserStr;
			mo.data = newUserProfile;
			break;
		case 9:
			// The sender is not taken from the payload here. Details come from the locally stored
			// chat friend for Global.getCommonUid(), and the payload supplies only the text, used
			// for both desc and outerDesc.
			ChatFriend hotFriend = ChatFriend.getChatFriendByUid(context.getContentResolver(), Global.getCommonUid());
			Profile hotProfile = hotFriend.profile;
			String hotchat = NotificationMsg.getDescInfo(content);
			mo.type = 9;
			mo.desc = hotchat;
			mo.outerDesc = hotchat;
			mo.photoId = SU.getFirstAvatarFileId(hotProfile.avatarFileId);
			mo.sex = hotProfile.sex;
			mo.age = hotProfile.age;
			mo.uid = hotProfile.uid;
			mo.constellation = hotProfile.starSign;
			mo.nickName = hotProfile.nickName;
			mo.distance = hotFriend.location_friend_distance;
			// Distance and time come from the friend record's location fields, not from its
			// profile.
			mo.updateTime = hotFriend.locationTime;
			break;
		default:
			break;
		}
		return mo;
	}
}
