package com.elvara.android.activity;

import android.view.View;

/**
 * The recommendation's tag shows selected while the recommendation has the focus.
 */
class RecommendFocusListener implements View.OnFocusChangeListener {

	private final MyFriendListActivity activity;

	RecommendFocusListener(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		activity.recommendTag.setSelected(hasFocus);
	}
}
