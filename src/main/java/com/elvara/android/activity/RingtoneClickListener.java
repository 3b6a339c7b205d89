package com.elvara.android.activity;

import android.view.View;

/** A tap on the status ringtone row flips its box. */
class RingtoneClickListener implements View.OnClickListener {

    private final MsgPromptActivity activity;

    RingtoneClickListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.statusRingtoneBox.toggle();
    }
}
