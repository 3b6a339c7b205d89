package com.elvara.android.activity;

import android.widget.CompoundButton;

/** Ticking or unticking the chat vibration box turns it on or off. */
class ChatVibraCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final MsgPromptActivity activity;

    ChatVibraCheckListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setChatVibra(isChecked);
    }
}
