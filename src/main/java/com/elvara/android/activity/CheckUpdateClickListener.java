package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.Global;
import com.elvara.android.helper.UpdateManager;

/**
 * Check for update asks the update server (UpdateManager.check); the answer goes to the screen's
 * HelpHandler: 0 this is the newest version, 1 a newer one is there, 2 the server could not be
 * reached.
 */
class CheckUpdateClickListener implements View.OnClickListener {

    private final HelpInfoActivity activity;

    CheckUpdateClickListener(HelpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showProgressDialog(activity, 0, null, true);
        UpdateManager.check(activity, UpdateManager.FROM_TYPE_ACTIVITY, Global.getWifiConnection(),
                new UpdateManager.RequestCallback() {
                    @Override
                    public void onResult(boolean isNewVersionAvailable) {
                        activity.handler.sendEmptyMessage(isNewVersionAvailable ? 1 : 0);
                    }

                    @Override
                    public void onNetWorkErr(boolean isNetWorkErr) {
                        activity.handler.sendEmptyMessage(2);
                    }
                });
    }
}
