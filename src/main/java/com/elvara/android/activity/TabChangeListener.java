package com.elvara.android.activity;

import android.widget.TabHost;

/**
 * Remembers which find-friend tab is shown, so the screen comes back to it (onResume).
 */
class TabChangeListener implements TabHost.OnTabChangeListener {

	TabChangeListener(FindFriendTabActivity activity) {
	}

	@Override
	public void onTabChanged(String tabId) {
		FindFriendTabActivity.maybeTab = "tab1".equals(tabId);
		FindFriendTabActivity.aroundTab = "around friend".equals(tabId);
		FindFriendTabActivity.findTab = "tab2".equals(tabId);
		FindFriendTabActivity.inviteTab = "tab3".equals(tabId);
	}
}
