package com.elvara.android.activity;

import android.graphics.Bitmap;

/**
 * A picture picked from the phone's pictures (request 203), already scaled to the screen, is
 * sent.
 */
class GalleryPhotoThread extends Thread {

    private final NewPairChatActivity activity;

    private final Bitmap bitmap;

    GalleryPhotoThread(NewPairChatActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        PictureFiles.saveAndSend(activity, bitmap, false);
    }
}
