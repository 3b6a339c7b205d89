/*
 * A clickable text span bound to one user id: it draws its text underlined in a fixed color and,
 * when tapped, opens the user profile screen for that id. The click looks up a stored chat friend
 * by uid. If one exists, a missing profile is filled in from the friend's jid, uid and display
 * name. Otherwise the intent carries a fetch action and a profile holding only the uid.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.elvara.android.activity.UserProfileActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.common.log.Log;

/** class 点击跳转到个人资料
 */
public class CommentClickSpan extends ClickableSpan{
	private static final String TAG ="CommentClickSpan";
	private Context mContext;
	private int mUid;
	public CommentClickSpan(Context context,int uid){
		mContext = context;
		mUid =uid;
	}
	/* (non-Javadoc)
	 * @see android.text.style.ClickableSpan#onClick(android.view.View)
	 */
	@Override
	public void onClick(View widget) {
		Log.d(TAG, "onClick ,uid:" + mUid);
		goFriendProfile(mUid);
	}
	/* (non-Javadoc)
	 * @see android.text.style.ClickableSpan#updateDrawState(android.text.TextPaint)
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.rgb(0x39, 0x97, 0xdf));
		ds.setUnderlineText(true);
	}
	/** 跳转到用户详情
	 * @param uid int
	 */
	private void goFriendProfile(int uid) {
		// The lookup uses the content resolver of the context given at construction, and that same
		// context starts the activity.
		ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mContext.getContentResolver(), uid);
		Intent intent = new Intent();
		intent.setClass(mContext, UserProfileActivity.class);
		// SINGLE_TOP reuses the profile screen when it is already on top instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("uid", uid);
		if (chatFriend != null) {
			// The built profile is attached only to the looked-up friend object; this branch puts
			// nothing but the uid into the intent.
			if (chatFriend.profile == null) {
				chatFriend.profile = new Profile();
				chatFriend.profile.jid = chatFriend.jid;
				chatFriend.profile.uid = chatFriend.uid;
				chatFriend.profile.nickName = chatFriend.displayName;
			}
		} else {
			intent.setAction("android.elvara.action.fetchprofile");
			Profile profile = new Profile();
			profile.uid = uid;
			intent.putExtra("profile", profile);
		}
		mContext.startActivity(intent);
	}
	
	
}
