package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * A new avatar: 0 taken with the camera, 1 picked from the phone's pictures.
 */
class AddAvatarItemListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    AddAvatarItemListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.takePhoto();
        } else {
            activity.pickPhoto();
        }
    }
}
