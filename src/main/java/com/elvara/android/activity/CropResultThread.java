package com.elvara.android.activity;

/**
 * The cropped avatar (bigAvatarFile): its small picture is made and put in the selected slot,
 * the slots are drawn again, and it is uploaded; the camera's photo is deleted.
 */
class CropResultThread extends Thread {

    private final MyProfileSettingActivity activity;

    CropResultThread(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String fileId = activity.saveSmallAvatar(MyProfileSettingActivity.bigAvatarFile);
        MyProfileSettingActivity.deleteCameraFile();
        if (fileId == null) {
            return;
        }
        activity.handler.sendEmptyMessage(100);
        activity.uploadAvatar(fileId, false);
    }
}
