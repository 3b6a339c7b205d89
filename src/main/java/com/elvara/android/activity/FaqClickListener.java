package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/** FAQ opens the questions and answers page. */
class FaqClickListener implements View.OnClickListener {

    private final HelpInfoActivity activity;

    FaqClickListener(HelpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, FAQActivity.class));
    }
}
