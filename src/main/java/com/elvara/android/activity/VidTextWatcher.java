package com.elvara.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the typed VID in the screen's vid; confirming is possible once there is one. */
class VidTextWatcher implements TextWatcher {

    private final CreateVidActivity activity;

    VidTextWatcher(CreateVidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.vid = s.toString();
        activity.confirmButton.setEnabled(activity.vid.length() > 0);
    }
}
