package com.elvara.android.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a typed signature within 60 characters, as the profile screen does: longer text is cut
 * back and the settings screen says so.
 */
class SignatureLengthWatcher implements TextWatcher {

    static final int MAX_LENGTH = 60;

    private final NewSettingsActivity activity;

    private final EditText text;

    SignatureLengthWatcher(NewSettingsActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        if (length > MAX_LENGTH) {
            text.setText(s.subSequence(0, MAX_LENGTH));
            text.setSelection(MAX_LENGTH);
            activity.showOverNumbersToast(length);
        }
    }
}
