/*
 * Relays a finished avatar download to the friend list screen by posting an empty message to the
 * activity's handler, which it reaches through the adapter.
 */
package com.elvara.android.activity;

import com.elvara.android.helper.UserPhotoManager;

class FriendListAvatarCallback implements UserPhotoManager.DownloadCallback {

    final FriendListActivity.FriendListAdapter friendListAdapter;

    FriendListAvatarCallback(FriendListActivity.FriendListAdapter friendListAdapter) {
        this.friendListAdapter = friendListAdapter;
    }

    public void onSucceed(String path) {
        FriendListActivity friendListActivity = (FriendListActivity) friendListAdapter.mActivity.get();
        // The adapter may no longer return an activity; in that case nothing is posted.
        if (friendListActivity == null) {
            return;
        }
        friendListActivity.mHandler.sendEmptyMessage(124);
    }

    public void onFailed(String path) {
    }
}
