package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/** About opens the about screen. */
class AboutClickListener implements View.OnClickListener {

    private final HelpInfoActivity activity;

    AboutClickListener(HelpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AboutKKTeamActivity.class));
    }
}
