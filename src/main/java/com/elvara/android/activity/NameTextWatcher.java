package com.elvara.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.elvara.android.R;

/**
 * A name may have 20 characters; more are cut off and the user is told.
 */
class NameTextWatcher implements TextWatcher {

    private static final int MAX_NAME_LENGTH = 20;

    private final MyProfileSettingActivity activity;

    NameTextWatcher(MyProfileSettingActivity activity) {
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
        if (s.length() > MAX_NAME_LENGTH) {
            s.delete(MAX_NAME_LENGTH, s.length());
            activity.toast.setText(R.string.input_name_length_over_limit);
            activity.toast.show();
        }
    }
}
