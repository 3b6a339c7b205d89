package com.elvara.android.activity;

import com.elvara.android.helper.UserPhotoManager;

/**
 * Downloads the small pictures of the user's avatars that are not on the SD card yet, then the
 * slots are drawn again.
 */
class ProfileIdSaveThread extends Thread {

    private final MyProfileSettingActivity activity;

    private final String fileIds;

    ProfileIdSaveThread(MyProfileSettingActivity activity, String fileIds) {
        this.activity = activity;
        this.fileIds = fileIds;
    }

    @Override
    public void run() {
        boolean downloaded = false;
        for (String fileId : fileIds.split(",")) {
            if (fileId.length() > 0 && !activity.hasSmallAvatar(fileId)) {
                downloaded |= UserPhotoManager.download(fileId, UserPhotoManager.TYPE_AVATAR);
            }
        }
        if (downloaded) {
            activity.handler.sendEmptyMessage(100);
        }
    }
}
