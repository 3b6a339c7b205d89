package com.elvara.android.activity;

import android.widget.CompoundButton;

/** Ticking or unticking the chat ringtone box turns it on or off. */
class ChatRingtoneCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final MsgPromptActivity activity;

    ChatRingtoneCheckListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setChatRingtone(isChecked);
    }
}
