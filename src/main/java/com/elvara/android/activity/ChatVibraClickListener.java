package com.elvara.android.activity;

import android.view.View;

/** A tap on the chat vibration row flips its box. */
class ChatVibraClickListener implements View.OnClickListener {

    private final MsgPromptActivity activity;

    ChatVibraClickListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.chatVibraBox.toggle();
    }
}
