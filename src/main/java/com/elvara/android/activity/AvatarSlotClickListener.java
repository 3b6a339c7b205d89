package com.elvara.android.activity;

import android.view.View;

/**
 * An avatar other than the main one: offers what can be done with it.
 */
class AvatarSlotClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    AvatarSlotClickListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectAvatarIndex(v);
        activity.showEditAvatarDialog(v);
    }
}
