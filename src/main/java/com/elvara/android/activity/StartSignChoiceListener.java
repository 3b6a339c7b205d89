package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.Profile;

/**
 * The star sign picked (1 to 12, in the list's order) is shown, kept in the profile and goes to
 * the server.
 */
class StartSignChoiceListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView view;

    StartSignChoiceListener(MyProfileSettingActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.userProfile.starSign = which + 1;
        view.setText(activity.getResources().getStringArray(R.array.array_startSign)[which]);
        ContentValues values = new ContentValues();
        values.put(Profile.STARSIGN, activity.userProfile.starSign);
        activity.userProfile.update(activity.getContentResolver(), values);
        activity.sendMessage2Service(1101, 0, null);
        dialog.dismiss();
    }
}
