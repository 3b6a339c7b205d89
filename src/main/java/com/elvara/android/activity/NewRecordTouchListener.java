package com.elvara.android.activity;

import android.view.MotionEvent;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * The record button on devices that record while touched (AppConfig.useTouchRecorder): as
 * RecordTouchListener, but the length is kept in tenths of a second, which sendVoice turns into
 * seconds and drops when under 0.3 s.
 */
class NewRecordTouchListener implements View.OnTouchListener {

    private final NewPairChatActivity activity;

    NewRecordTouchListener(NewPairChatActivity activity) {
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
            if (activity.stopRecorder()) {
                activity.recordDuration = (now - activity.recordStartTime) / 100;
                NewPairChatActivity.sendVoice(activity, activity.recordFileId);
            } else {
                SU.showOwnToast(activity, R.string.recorder_stop_failed);
            }
            break;
        default:
            break;
        }
        return false;
    }
}
