package com.elvara.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A friend request came, or the find-friend tabs are told to look again: the count of new
 * requests on the first tab is shown anew.
 */
class FriendAskReceiver extends BroadcastReceiver {

	private final FindFriendTabActivity activity;

	FriendAskReceiver(FindFriendTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshBadge();
	}
}
