package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 0: a voice message changed (VoiceAutoPlayThread); the list is read again, keeping to the bottom.
 */
class VoiceHandler extends Handler {

    private final NewPairChatActivity activity;

    VoiceHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && activity.cursor != null) {
            activity.cursor.requery();
        }
    }
}
