package com.elvara.android.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Touching the messages closes the keyboard and the face panel.
 */
class ChatListTouchListener implements View.OnTouchListener {

    private final NewPairChatActivity activity;

    ChatListTouchListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            closeInputs(activity, v);
        }
        return false;
    }

    static void closeInputs(NewPairChatActivity activity, View v) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                v.getWindowToken(), 0);
        if (NewPairChatActivity.faceMode == 1) {
            activity.faceHost.setVisibility(View.GONE);
            activity.twoSquareView.setVisibility(View.VISIBLE);
            activity.flingGallery.setIsAllowScoll(true);
            NewPairChatActivity.faceMode = 0;
        }
    }
}
