package com.elvara.android.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elvara.android.model.ChatMessage2;

/**
 * The send button: the text, its face images turned back into their keys, is stored as a text
 * message (kind 0) and sent; the input is emptied.
 */
class SendTextClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final EditText input;

    SendTextClickListener(NewPairChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text.trim()) || activity.busy) {
            return;
        }
        activity.busy = true;
        String message = NewPairChatActivity.restoreFacePlaceholders(activity, text, activity.positionInfo);
        NewPairChatActivity.sendPacket(activity,
                ChatMessage2.create(0, message, activity.friend.uid, activity.contentResolver, 0));
        activity.positions.clear();
        activity.positionTags.clear();
        activity.positionInfo = "";
        input.setText("");
        activity.draftText = "";
    }
}
