package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.AppInfo;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.common.utils.AndroidUtil;

/** Feedback opens a mail to the feedback address, with the device described in the body. */
class FeedbackClickListener implements View.OnClickListener {

    private final HelpInfoActivity activity;

    FeedbackClickListener(HelpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AndroidUtil.sendEmail(activity, activity.getString(R.string.send_mail_chooser_title),
                Config.KK_FEEDBACK_MAIL,
                activity.getString(R.string.setting_help_feedback_subject, Global.getUserAcountID()),
                AppInfo.buildReport(activity));
    }
}
