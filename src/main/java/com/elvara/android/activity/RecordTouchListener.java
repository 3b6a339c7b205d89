package com.elvara.android.activity;

import android.view.MotionEvent;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * The record button: recording runs while it is held and the voice is sent when it is let go,
 * if it lasted more than a second (recordDuration in milliseconds). Moving the finger up off the
 * button cancels the recording.
 */
class RecordTouchListener implements View.OnTouchListener {

    private final NewPairChatActivity activity;

    RecordTouchListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long now = System.currentTimeMillis();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (now - activity.lastTouchTime < 1000) {
                return true;
            }
            activity.touchDownTime = now;
            activity.recordCanceled = false;
            NewPairChatActivity.startMediaRecorder(activity);
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getY() < -v.getHeight()) {
                activity.recordCanceled = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            activity.lastTouchTime = now;
            activity.recordHandler.sendEmptyMessage(2);
            if (activity.recordCanceled || !activity.recorderRunning.get()) {
                NewPairChatActivity.cancelVoiceRecorder(activity);
                activity.forceInterruptRecorder();
                break;
            }
            activity.recordingActive.set(false);
            boolean stopped = activity.stopRecorder();
            activity.recordDuration = now - activity.recordStartTime;
            if (!stopped) {
                SU.showOwnToast(activity, R.string.recorder_stop_failed);
            } else if (activity.recordDuration < 1000) {
                SU.showOwnToast(activity, R.string.recoder_time_too_short);
            } else {
                NewPairChatActivity.sendVoice(activity, activity.recordFileId);
            }
            break;
        default:
            break;
        }
        return false;
    }
}
