/*
 * Decides where the app goes at launch. In onCreate, a logged-in user marked as updated to version
 * 4 who has no password is sent to set one. When the service connection callback runs, the
 * activity finishes and starts the first screen that applies: registration if not logged in,
 * otherwise the first missing profile step, or the main tabs.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

public class LauncherActivity extends BaseActivity {

	private static final String TAG = "LauncherActivity";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		if (Global.isUserLogin() && KKPreferenceManager.isUpdateToVersion4User() && !KKPreferenceManager.isHadSetPassword()) {
			Log.i(TAG, "密码没设置");
			Intent intent = new Intent(this, RegisterPasswordForOldUserActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onServiceConnectedCallback() {
		
		Log.v(TAG, "onServiceConnectedCallback");
		
		super.onServiceConnectedCallback();

		// finish() does not stop the code below; the activity only leaves the back stack, so Back
		// from the next screen does not return here.
		finish();

		if (Global.isUserLogin()) {

			sendMessage2Service(4001, 0, null);

			Profile myProfile = Profile.getMyProfile(getContentResolver());
			if (myProfile == null) {
				Log.e(TAG, "Unexpected: user profile is NULL");
			} else {
				if (Log.isVerboseEnabled())
					Log.v(TAG, "User Profile - " + myProfile.toString());

				// The checks run in order, so the user lands on the earliest missing step. For
				// example, a profile with sex 0 and age 0 goes to the username screen first.
				if (TextUtils.isEmpty(myProfile.nickName) || myProfile.sex <= 0) {// 名字或者性别没填
					Log.d(TAG, "名字或者性别没填");
					Intent intent = new Intent(this, RegisterUsernameActivity.class);
					startActivity(intent);
				} else if (myProfile.age <= 0 || myProfile.starSign <= 0) {// 年龄或者星座没填
					Log.d(TAG, "年龄或者星座没填");
					Intent intent = new Intent(this, RegisterAgeAndStarActivity.class);
					startActivity(intent);
				} else if (SU.isEmpty(myProfile.avatarFileId)) {// 头像填了没
					Log.d(TAG, "头像没有设置");
					Intent intent = new Intent(this, RegisterAvatarActivity.class);
					startActivity(intent);
				} else {
					
					// The flag is cleared before the feature page opens, so it is shown only once.
					// Otherwise the main tabs open with tab 0 selected.
					if (Global._isNeedStartNewFewtureSplash) {
						Global._isNeedStartNewFewtureSplash = false;
						Common.goAboutKKTalkDetailFace(this);
					}else {
						Intent intent = new Intent(this, MainTabActivity.class);
						MainTabActivity._mCurrentTab = 0;
						startActivity(intent);
					}
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
		} else {
			switch2Register();
		}
	}

	@Override
	protected boolean isShowAdNeeded() {
		return false;
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		startBindService();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	protected void switch2Register() {
		Log.v(TAG, "Switch to register");

		Intent intent = new Intent(this, RegisterMainActivity.class);
		startActivity(intent);
	}
}
