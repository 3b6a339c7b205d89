package com.elvara.android.activity;

import com.elvara.android.IdGenerator;
import com.elvara.android.helper.AvatarPaths;
import com.elvara.common.logging.Logger;
import com.elvara.common.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

/**
 * A photo the camera took (request 201) is scaled to the screen's width into a new media file,
 * which is sent with where the user is; the camera's own file is deleted.
 */
class CameraPhotoThread extends Thread {

    private final NewPairChatActivity activity;

    private final File file;

    CameraPhotoThread(NewPairChatActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        String fileId = IdGenerator.newFileId();
        try {
            ImageUtils.generateBigThumbnail(activity, file.getAbsolutePath(), activity.mScreenWidth,
                    activity.mScreenHeight, AvatarPaths.getPath(fileId));
        } catch (IOException e) {
            Logger.warn("CameraPhotoThread", "scaling the photo failed", e);
            activity.sendHandler.sendEmptyMessage(1);
            return;
        } finally {
            file.delete();
        }
        activity.sendHandler.obtainMessage(0, 1, 0, fileId).sendToTarget();
    }
}
