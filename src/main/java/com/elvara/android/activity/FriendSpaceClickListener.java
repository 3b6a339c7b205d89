/*
 * Handles a click for the uid fixed at construction by recording it as the activity's selected uid
 * and then opening that friend's space.
 */
package com.elvara.android.activity;

import android.view.View;

class FriendSpaceClickListener implements View.OnClickListener {

    final FriendListActivity.FriendListAdapter friendListAdapter;
    private final FriendListActivity        activity;
    private final int               uid;

    FriendSpaceClickListener(FriendListActivity.FriendListAdapter friendListAdapter, FriendListActivity activity, int uid) {
        this.friendListAdapter = friendListAdapter;
        this.activity = activity;
        this.uid = uid;
    }

    public void onClick(View v) {
        // Set first, so the selection is already recorded when goFriendSpace runs.
        activity.selectedUid = uid;
        activity.goFriendSpace(uid);
    }
}
