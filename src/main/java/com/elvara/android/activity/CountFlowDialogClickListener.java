package com.elvara.android.activity;

import android.content.DialogInterface;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;

/** Yes clears the traffic count, which starts again now, and the screen shows it. */
class CountFlowDialogClickListener implements DialogInterface.OnClickListener {

    private final CountFlowActivity activity;

    CountFlowDialogClickListener(CountFlowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Global.clearAllStatTraffic();
            KKPreferenceManager.setStatBeginTime(System.currentTimeMillis());
            activity.refresh();
        }
    }
}
