package com.elvara.android.activity;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/** 0 shows the wait while the logs are packed, 1 takes it away. */
class TestingHandler extends Handler {

    private final FunctionTestingActivity activity;

    TestingHandler(FunctionTestingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            activity.progressDialog = ProgressDialog.show(activity, "发送日志", "请稍等...", true);
            break;
        case 1:
            if (activity.progressDialog != null) {
                activity.progressDialog.cancel();
            }
            break;
        default:
            break;
        }
    }
}
