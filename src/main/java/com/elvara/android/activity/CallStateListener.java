package com.elvara.android.activity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * A call rings or is taken: the clip playing stops and a recording is cancelled.
 */
class CallStateListener extends PhoneStateListener {

    private final NewPairChatActivity activity;

    CallStateListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        if (activity.playingVoiceId != null) {
            NewPairChatActivity.stopVoicePlayback(activity, activity.playingVoiceId, activity.playingVoiceType);
            NewPairChatActivity.resetPlayingState(activity);
        }
        if (activity.recorderRunning.get()) {
            NewPairChatActivity.cancelVoiceRecorder(activity);
        }
    }
}
