package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/**
 * With no friends yet: opens the main version's find-friend screen.
 */
class RecommendClickListener implements View.OnClickListener {

	private final MyFriendListActivity activity;

	RecommendClickListener(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, FindFriendMainActivity.class));
	}
}
