package com.elvara.android.activity;

import android.content.ContentValues;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvara.android.data.Profile;

/**
 * The sex chosen (1 male, 2 female) is kept in the profile and goes to the server.
 */
class SexChangeListener implements RadioGroup.OnCheckedChangeListener {

    private final MyProfileSettingActivity activity;

    private final RadioButton rbMale;

    SexChangeListener(MyProfileSettingActivity activity, RadioButton rbMale) {
        this.activity = activity;
        this.rbMale = rbMale;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int sex = checkedId == rbMale.getId() ? 1 : 2;
        if (sex == activity.userProfile.sex) {
            return;
        }
        activity.userProfile.sex = sex;
        ContentValues values = new ContentValues();
        values.put(Profile.SEX, sex);
        activity.userProfile.update(activity.getContentResolver(), values);
        activity.sendMessage2Service(1101, 0, null);
    }
}
