package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * The main avatar (array_edit_main_avatar): 0 view it, 1 replace it with a photo taken, 2 replace
 * it with a picture picked, 3 delete it.
 */
class EditMainAvatarItemListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    EditMainAvatarItemListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            activity.browseAvatars();
            break;
        case 1:
            activity.takePhoto();
            break;
        case 2:
            activity.pickPhoto();
            break;
        default:
            activity.deleteSelectedAvatar();
            break;
        }
    }
}
