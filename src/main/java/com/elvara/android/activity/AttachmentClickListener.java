package com.elvara.android.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The attachment button: the keyboard and the face panel close and the attachment menu opens.
 */
class AttachmentClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final EditText input;

    AttachmentClickListener(NewPairChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                input.getWindowToken(), 0);
        if (NewPairChatActivity.faceMode == 1) {
            activity.faceHost.setVisibility(View.GONE);
            NewPairChatActivity.faceMode = 0;
        }
        NewPairChatActivity.showAttachmentMenu(activity, v);
    }
}
