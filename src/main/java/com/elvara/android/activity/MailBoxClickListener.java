package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/**
 * The mailbox row: opens the main version's mailbox binding.
 */
class MailBoxClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    MailBoxClickListener(MyProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, BindMailBoxActivity.class));
    }
}
