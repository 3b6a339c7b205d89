package com.elvara.android.activity;

import android.os.Handler;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

/**
 * The VID's outcome: 3 the VID is taken, 4 it could not be made (both leave the screen open to
 * try again), 5 it is the user's now, and the main screen opens.
 */
class VidCreateHandler extends Handler {

    private final CreateVidActivity activity;

    VidCreateHandler(CreateVidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 3:
            activity.registerInfoView.setText(R.string.vid_is_used);
            break;
        case 4:
            activity.registerInfoView.setText(R.string.create_vid_fail);
            break;
        case 5:
            Logger.info("CreateVidActivity", "VID is set - " + activity.vid);
            CreateVidActivity.openMainTab(activity);
            activity.finish();
            break;
        default:
            break;
        }
    }
}
