package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * The friend list's own messages: 1 the list is drawn again (its letters were indexed anew), 2
 * matching the phone's contacts started, 127 how many friends the match found (obj), 128 none.
 */
class FriendListUiHandler extends Handler {

	private final MyFriendListActivity activity;

	FriendListUiHandler(MyFriendListActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (activity.friendAdapter != null) {
				activity.friendAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			SU.showOwnToast(activity, R.string.matching_friends);
			break;
		case 127:
			SU.showOwnToast(activity, activity.getString(R.string.matched_friends, (Integer) msg.obj));
			break;
		case 128:
			SU.showOwnToast(activity, R.string.no_matched_friends);
			break;
		default:
			break;
		}
	}
}
