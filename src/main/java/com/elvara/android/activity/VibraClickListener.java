package com.elvara.android.activity;

import android.view.View;

/** A tap on the status vibration row flips its box. */
class VibraClickListener implements View.OnClickListener {

    private final MsgPromptActivity activity;

    VibraClickListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.statusVibraBox.toggle();
    }
}
