package com.elvara.android.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a big face that arrived later in its row's image, on the main thread.
 */
class FaceImageSetter {

    private final NewPairChatActivity activity;

    private final ImageView view;

    FaceImageSetter(NewPairChatActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    void show(final Bitmap bitmap) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(bitmap);
            }
        });
    }
}
