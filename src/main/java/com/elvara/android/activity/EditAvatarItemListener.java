package com.elvara.android.activity;

import android.content.DialogInterface;
import android.view.View;

/**
 * An avatar other than the main one (array_edit_avatar): 0 view it, 1 make it the main one, 2
 * replace it with a photo taken, 3 replace it with a picture picked, 4 delete it.
 */
class EditAvatarItemListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final View view;

    EditAvatarItemListener(MyProfileSettingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            activity.browseAvatars();
            break;
        case 1:
            activity.setMainAvatar((String) view.getTag());
            break;
        case 2:
            activity.takePhoto();
            break;
        case 3:
            activity.pickPhoto();
            break;
        default:
            activity.deleteSelectedAvatar();
            break;
        }
    }
}
