package com.elvara.android.activity;

import android.view.View;

/**
 * An avatar that did not reach the server: offers to upload it again or to delete it.
 */
class FailedAvatarClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    FailedAvatarClickListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectAvatarIndex(v);
        activity.showFailedAvatarDialog();
    }
}
