package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * The recording on screen: 1 the recorder runs (the recording picture shows), 2 the recording
 * ended (it hides), 0 the recorder could not start (the hardware notice).
 */
class RecordHandler extends Handler {

    private final NewPairChatActivity activity;

    RecordHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            activity.recording = true;
            if (activity.recordAnimBg != null) {
                activity.recordAnimBg.setVisibility(View.VISIBLE);
            }
            break;
        case 2:
            activity.recording = false;
            if (activity.recordAnimBg != null) {
                activity.recordAnimBg.setVisibility(View.GONE);
            }
            break;
        case 0:
            activity.recording = false;
            if (activity.recordAnimBg != null) {
                activity.recordAnimBg.setVisibility(View.GONE);
            }
            NewPairChatActivity.showHardwareError(activity);
            break;
        default:
            break;
        }
    }
}
