package com.elvara.android.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the text input brings the keyboard back in place of the face panel.
 */
class InputTouchListener implements View.OnTouchListener {

    private final NewPairChatActivity activity;

    InputTouchListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && NewPairChatActivity.faceMode == 1) {
            activity.faceHost.setVisibility(View.GONE);
            NewPairChatActivity.faceMode = 0;
        }
        return false;
    }
}
