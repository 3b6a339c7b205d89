package com.elvara.android.activity;

import android.graphics.Bitmap;

import com.elvara.android.IdGenerator;
import com.elvara.android.helper.AvatarPaths;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture to be sent into a new media file and hands its file id to sendHandler; the
 * picture threads of the chat screen share it.
 */
class PictureFiles {

    static void saveAndSend(NewPairChatActivity activity, Bitmap bitmap, boolean withAddress) {
        String fileId = IdGenerator.newFileId();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(AvatarPaths.getPath(fileId)));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            activity.sendHandler.sendEmptyMessage(1);
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // closing failed: the file is as written
            }
        }
        activity.sendHandler.obtainMessage(0, withAddress ? 1 : 0, 0, fileId).sendToTarget();
    }
}
