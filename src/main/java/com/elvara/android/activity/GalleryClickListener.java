package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.utils.Common;

/** A friend in common on the card (the view's id is its place in friends) opens their profile. */
class GalleryClickListener implements View.OnClickListener {

    private final MaybeFriendActivity activity;

    GalleryClickListener(MaybeFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.friends != null && v.getId() >= 0 && v.getId() < activity.friends.length) {
            activity.popup.dismiss();
            Common.goUserProfileByUid(activity, activity.friends[v.getId()].uid);
        }
    }
}
