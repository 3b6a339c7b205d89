package com.elvara.android.activity;

import android.graphics.Bitmap;

import com.elvara.android.storage.AvatarPaths;
import com.elvara.common.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * On devices whose crop screen hands the picture back (AppConfig.isMotoDevice): the picture
 * becomes the new avatar's big file, then goes on as a cropped avatar does.
 */
class MotoBitmapSaveThread extends Thread {

    private final MyProfileSettingActivity activity;

    private final Bitmap bitmap;

    MotoBitmapSaveThread(MyProfileSettingActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        String path = AvatarPaths.getBigPath(activity.newFileId);
        try {
            activity.saveBitmap(bitmap, path, 80);
        } catch (IOException e) {
            Logger.warn("MotoBitmapSaveThread", "saving the cropped avatar failed", e);
            MyProfileSettingActivity.deleteCameraFile();
            return;
        }
        MyProfileSettingActivity.bigAvatarFile = new File(path);
        new CropResultThread(activity).run();
    }
}
