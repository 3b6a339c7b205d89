/*
 * Handles a launch that carries a positive "uid" extra by routing the user elsewhere and then
 * closing itself. A user who is not logged in goes to registration. A logged-in user with an
 * incomplete profile goes to the first registration step still missing. Otherwise the user sees a
 * one-time feature screen, or opens a pair chat with that uid if the uid is a stored friend.
 * Without such an extra, the activity simply shows the chat list layout.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

public class ChatListActivity extends BaseActivity {
	
	private static final String TAG = "ChatListActivity";
	
	private static final int REQUEST_PAIRCHAT_CODE = 102;

	private ContentResolver mResolver;
	private Context mContext;
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			Log.v(TAG, "onCreate");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.chats_list);
			// Uses the parent activity when embedded in one, otherwise itself, as the context for
			// building the background.
			mContext = getParent() != null ? getParent() : this;
			RelativeLayout top = (RelativeLayout)findViewById(R.id.recent_chat_top_layout);
			top.setBackgroundDrawable(Common.setModeREPEAT(mContext, R.drawable.all_bg_repeat_icon, 1));
			mResolver = getContentResolver();
			checkFromShortCut();
	}
	
	private void checkFromShortCut(){

		Intent oldIntent = getIntent();
		if (oldIntent != null) {
			// A missing or non-positive uid skips all routing and leaves this activity open.
			int uid = oldIntent.getIntExtra("uid", 0);
			if (uid > 0) {
				if (Global.isUserLogin()) {// 已登录
					sendMessage2Service(4001, 0, null);
					Profile profile = Profile.getMyProfile(getContentResolver());
					if (null == profile) {
						Log.e(TAG, "Unexpected: user profile is NULL");
						return;
					}
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "User Profile - " + profile.toString());
					}
					// Checks run in order (nickname and sex, then age and star sign, then avatar),
					// and the first gap decides which registration screen opens.
					if (TextUtils.isEmpty(profile.nickName) || profile.sex <= 0) {
						Intent intent = new Intent(this, RegisterUsernameActivity.class);
						startActivity(intent);
					} else if(profile.age <= 0 || profile.starSign <= 0) {
						Intent intent = new Intent(this, RegisterAgeAndStarActivity.class);
						startActivity(intent);
					} else if (SU.isEmpty(profile.avatarFileId)) {
						Intent intent = new Intent(this, RegisterAvatarActivity.class);
						startActivity(intent);
					} else {// 到聊天活动
						// The flag is cleared before the feature screen opens, so it is shown only
						// once.
						if (Global._isNeedStartNewFewtureSplash) {
							Global._isNeedStartNewFewtureSplash = false;
							Common.goAboutKKTalkDetailFace(this);
						} else {
							if (ChatFriend.containsUid(mResolver, uid)> 0) {
								Intent intent = new Intent(this, PairChatActivity.class);
								intent.putExtra("load_pair_chat_category", "category_from_shortcut");
								intent.putExtra("uid", uid);
								startActivityForResult(intent, REQUEST_PAIRCHAT_CODE);
							} else {
								SU.showOwnToast(this, R.string.contact_friend_data_not_exist);
								this.finish();
							}
						}
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				} else {
					Intent intent = new Intent(this, RegisterMainActivity.class);
					startActivity(intent);
				}
				// Reached by every positive-uid path except the early return for a missing
				// profile.
				this.finish();
			}
		}
	}
	
	@Override
		protected void onResume() {
			Log.v(TAG, "onResume");
			super.onResume();
	}

}
