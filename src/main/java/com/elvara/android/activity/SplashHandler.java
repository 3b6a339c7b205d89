package com.elvara.android.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/** Message 1 (the delay is over, or the user touched the screen) leaves the splash screen for
 * the entry screen, LauncherActivity; later messages do nothing. */
class SplashHandler extends Handler {

    private final SplashActivity activity;

    SplashHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1 && !activity.isFinishing()) {
            activity.startActivity(new Intent(activity, LauncherActivity.class));
            activity.finish();
        }
    }
}
