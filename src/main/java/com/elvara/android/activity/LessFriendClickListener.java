package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/** With few friends, the list's header offers to invite friends from the phone's contacts. */
class LessFriendClickListener implements View.OnClickListener {

    private final MaybeFriendActivity activity;

    LessFriendClickListener(MaybeFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, InviteFriendActivity.class));
    }
}
