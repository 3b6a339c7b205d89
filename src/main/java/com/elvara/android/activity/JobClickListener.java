package com.elvara.android.activity;

import android.view.View;
import android.widget.TextView;

/**
 * The row of the job: opens its edit dialog.
 */
class JobClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView myJob;

    JobClickListener(MyProfileSettingActivity activity, TextView myJob) {
        this.activity = activity;
        this.myJob = myJob;
    }

    @Override
    public void onClick(View v) {
        ProfileEditFields.edit(activity, myJob, 2);
    }
}
