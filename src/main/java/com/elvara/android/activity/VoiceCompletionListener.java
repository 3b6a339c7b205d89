package com.elvara.android.activity;

import android.media.MediaPlayer;

/**
 * A clip played to its end: playHandler hears 0.
 */
class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {

    private final NewPairChatActivity activity;

    VoiceCompletionListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playHandler.sendEmptyMessage(0);
    }
}
