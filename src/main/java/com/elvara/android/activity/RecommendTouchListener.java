package com.elvara.android.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * The recommendation's tag shows pressed while the recommendation is touched.
 */
class RecommendTouchListener implements View.OnTouchListener {

	private final MyFriendListActivity activity;

	RecommendTouchListener(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			activity.recommendTag.setPressed(true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			activity.recommendTag.setPressed(false);
		}
		return false;
	}
}
