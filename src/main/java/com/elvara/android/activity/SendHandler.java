package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * Pictures made ready off the main thread: 0 sends the picture file (obj, its file id; arg1 1
 * adds where the user is), 1 the picture could not be read.
 */
class SendHandler extends Handler {

    private final NewPairChatActivity activity;

    SendHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            NewPairChatActivity.sendPickedImage(activity, (String) msg.obj, msg.arg1 == 1, 1);
            break;
        case 1:
            SU.showOwnToast(activity, R.string.invalid_photo);
            break;
        default:
            break;
        }
    }
}
