package com.elvara.android.activity;

import android.view.View;

/**
 * The main avatar: offers what can be done with it.
 */
class FirstAvatarClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    FirstAvatarClickListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectAvatarIndex(v);
        activity.showEditMainAvatarDialog();
    }
}
