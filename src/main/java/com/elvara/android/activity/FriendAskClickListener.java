package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/**
 * A friend request in the chat: opens the asker's profile, where it can be answered, with the
 * request's greeting.
 */
class FriendAskClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final int uid;

    private final String hiMsg;

    FriendAskClickListener(NewPairChatActivity activity, int uid, String hiMsg) {
        this.activity = activity;
        this.uid = uid;
        this.hiMsg = hiMsg;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("uid", uid);
        intent.putExtra("fromRequestMsg", "view_friendAsk");
        intent.putExtra("hiMsg", hiMsg);
        activity.startActivity(intent);
    }
}
