package com.elvara.android.activity;

import android.view.View;
import android.widget.EditText;

/**
 * The name field of the edit dialog took the focus: it is the field NameTextWatcher keeps short.
 */
class NameFocusChangeListener implements View.OnFocusChangeListener {

    private final MyProfileSettingActivity activity;

    NameFocusChangeListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.inputEditText = (EditText) v;
        }
    }
}
