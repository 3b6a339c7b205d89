package com.elvara.android.activity;

import android.graphics.Bitmap;

import com.elvara.android.utils.FaceCallback;
import com.elvara.common.logging.Logger;

/**
 * A big face of a message downloaded: shown through the setter; when the download failed the
 * refresh picture stays.
 */
class FaceLoadCallback implements FaceCallback {

    private final FaceImageSetter setter;

    FaceLoadCallback(NewPairChatActivity activity, FaceImageSetter setter) {
        this.setter = setter;
    }

    @Override
    public void onDownLoadSuccess(Bitmap bitmap) {
        if (bitmap != null) {
            setter.show(bitmap);
        }
    }

    @Override
    public void onDownLoadfail() {
        Logger.debug("FaceLoadCallback", "big face download failed");
    }
}
