package com.elvara.android.activity;

import android.view.View;
import android.widget.TextView;

/**
 * The row of the age: opens its edit dialog.
 */
class AgeClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView myAge;

    AgeClickListener(MyProfileSettingActivity activity, TextView myAge) {
        this.activity = activity;
        this.myAge = myAge;
    }

    @Override
    public void onClick(View v) {
        ProfileEditFields.edit(activity, myAge, 1);
    }
}
