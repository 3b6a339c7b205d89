package com.elvara.android.activity;

import com.elvara.android.helper.FriendDiscovery;

/**
 * Matches the phone's contacts with the server's users (the main version's friends-match
 * business request, service command 1110); the friends found are added by the service.
 */
class MatchFriendThread extends Thread {

	private final MyFriendListActivity activity;

	MatchFriendThread(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.sendMessage2Service(1110, 3, FriendDiscovery.buildFriendsMatchCommand(activity));
	}
}
