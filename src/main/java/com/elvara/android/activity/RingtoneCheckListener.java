package com.elvara.android.activity;

import android.widget.CompoundButton;

/** Ticking or unticking the status ringtone box turns it on or off. */
class RingtoneCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final MsgPromptActivity activity;

    RingtoneCheckListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setStatusRingtone(isChecked);
    }
}
