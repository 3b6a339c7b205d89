package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * Voice on screen: 5 a clip starts (its avatar shows the stop sign), 4 it could not play (the
 * avatar comes back and the user is told), 2 a recording was cancelled (the recording picture
 * hides).
 */
class MediaHandler extends Handler {

    private final NewPairChatActivity activity;

    MediaHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 5:
            if (activity.playingVoiceStatus != null) {
                activity.playingVoiceStatus.setImageResource(R.drawable.voice_stop);
            }
            break;
        case 4:
            NewPairChatActivity.resetPlayingAvatar(activity);
            NewPairChatActivity.clearPlayingVoiceId(activity, null);
            NewPairChatActivity.resetPlayingState(activity);
            SU.showOwnToast(activity, R.string.content_voice_not_exist);
            break;
        case 2:
            activity.recording = false;
            if (activity.recordAnimBg != null) {
                activity.recordAnimBg.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }
}
