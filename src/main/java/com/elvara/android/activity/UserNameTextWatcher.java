package com.elvara.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the typed name, without surrounding spaces, in the screen's userName. */
class UserNameTextWatcher implements TextWatcher {

    private final CreateUserNameActivity activity;

    UserNameTextWatcher(CreateUserNameActivity activity) {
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
        activity.userName = s.toString().trim();
    }
}
