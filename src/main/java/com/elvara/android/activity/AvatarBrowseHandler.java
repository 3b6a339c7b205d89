package com.elvara.android.activity;

import android.os.Handler;
import android.os.Message;

/** A picture has been downloaded: the gallery shows it. */
class AvatarBrowseHandler extends Handler {

    private final AvatarBrowseActivity activity;

    AvatarBrowseHandler(AvatarBrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
