package com.elvara.android.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the chat's background closes the keyboard and the face panel.
 */
class OutsideTouchListener implements View.OnTouchListener {

    private final NewPairChatActivity activity;

    OutsideTouchListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ChatListTouchListener.closeInputs(activity, v);
        }
        return false;
    }
}
