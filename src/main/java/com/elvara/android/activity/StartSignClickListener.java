package com.elvara.android.activity;

import android.view.View;
import android.widget.TextView;

/**
 * The star sign row: opens the list of signs.
 */
class StartSignClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView view;

    StartSignClickListener(MyProfileSettingActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.showStartSignDialog(view);
    }
}
