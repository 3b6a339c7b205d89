package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

/** Sina Weibo opens the Weibo sign-in, which the main version keeps in WebPageActivity. */
class AccountManageSinaWeiboClickListener implements View.OnClickListener {

    private final AccountManageActivity activity;

    AccountManageSinaWeiboClickListener(AccountManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, WebPageActivity.class)
                .putExtra("type", WebPageActivity.TYPE_LOGIN_WEIBO));
    }
}
