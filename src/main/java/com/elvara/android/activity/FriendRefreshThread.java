package com.elvara.android.activity;

/**
 * Brings the friend list up to date: the letters are indexed anew, and once the screen is bound
 * to the service the friends are fetched from the server (service command 1286, as the main
 * version's friend list does); the list follows the stored friends.
 */
class FriendRefreshThread extends Thread {

	private static final int BIND_WAIT_MS = 10000;

	private final MyFriendListActivity activity;

	FriendRefreshThread(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.letterIndexCache.clear();
		activity.uiHandler.sendEmptyMessage(1);
		for (int waited = 0; activity.mRemoteService == null && waited < BIND_WAIT_MS; waited += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		activity.sendMessage2Service(1286, 0, null);
	}
}
