package com.elvara.android.activity;

import android.view.View;

/**
 * The empty avatar slot: the new avatar goes there; asks whether to take it or pick it.
 */
class AddAvatarClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    AddAvatarClickListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectAvatarIndex(v);
        activity.showAddAvatarDialog();
    }
}
