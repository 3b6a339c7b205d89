package com.elvara.android.activity;

import android.graphics.Bitmap;

/**
 * A picture shared into the chat from another app is sent.
 */
class SharePhotoThread extends Thread {

    private final NewPairChatActivity activity;

    private final Bitmap bitmap;

    SharePhotoThread(NewPairChatActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        PictureFiles.saveAndSend(activity, bitmap, false);
    }
}
