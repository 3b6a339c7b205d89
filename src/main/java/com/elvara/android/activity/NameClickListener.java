package com.elvara.android.activity;

import android.view.View;
import android.widget.TextView;

/**
 * The row of the name: opens its edit dialog.
 */
class NameClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView myName;

    NameClickListener(MyProfileSettingActivity activity, TextView myName) {
        this.activity = activity;
        this.myName = myName;
    }

    @Override
    public void onClick(View v) {
        ProfileEditFields.edit(activity, myName, 0);
    }
}
