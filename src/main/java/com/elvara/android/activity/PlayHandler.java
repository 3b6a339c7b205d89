package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 0: the clip played to its end; its avatar comes back and nothing is recorded as playing.
 */
class PlayHandler extends Handler {

    private final NewPairChatActivity activity;

    PlayHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            NewPairChatActivity.resetPlayingAvatar(activity);
            NewPairChatActivity.clearPlayingVoiceId(activity, null);
            NewPairChatActivity.resetPlayingState(activity);
        }
    }
}
