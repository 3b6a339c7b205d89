package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * An avatar that did not reach the server (array_opt_fail_avatar): 0 upload it again, 1 delete
 * it.
 */
class FailedAvatarOptionListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    FailedAvatarOptionListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != 0) {
            activity.deleteSelectedAvatar();
            return;
        }
        final String fileId = activity.userProfile.avatarId.split(",")[MyProfileSettingActivity.selectedAvatarIndex];
        final boolean main = MyProfileSettingActivity.selectedAvatarIndex == 0;
        new Thread() {
            @Override
            public void run() {
                activity.uploadAvatar(fileId, main);
            }
        }.start();
    }
}
