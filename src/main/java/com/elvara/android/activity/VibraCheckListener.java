package com.elvara.android.activity;

import android.widget.CompoundButton;

/** Ticking or unticking the status vibration box turns it on or off. */
class VibraCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final MsgPromptActivity activity;

    VibraCheckListener(MsgPromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setStatusVibra(isChecked);
    }
}
