package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.Config;

/** The link on the splash screen opens the mobile web site (Config.MOBILE_SERVER). */
class GoLinkClickListener implements View.OnClickListener {

    private final SplashActivity activity;

    GoLinkClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SplashActivity.openUrl(activity, Config.MOBILE_SERVER);
    }
}
