package com.elvara.android.activity;

import android.view.View;

/** A tap on the chat ringtone row flips its box. */
class ChatRingtoneClickListener implements View.OnClickListener {

    private final MsgPromptActivity activity;

    ChatRingtoneClickListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.chatRingtoneBox.toggle();
    }
}
