package com.elvara.android.activity;

import android.view.View;

/** Send log: with the wait shown, the logs are packed and mailed off the main thread. */
class SendLogClickListener implements View.OnClickListener {

    private final FunctionTestingActivity activity;

    SendLogClickListener(FunctionTestingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FunctionTestingActivity.sendLog(activity);
                activity.handler.sendEmptyMessage(1);
            }
        }).start();
    }
}
