package com.elvara.android.activity;

import android.view.View;
import android.widget.TextView;

/**
 * The row of the Weibo account: opens its edit dialog.
 */
class WeiboClickListener implements View.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final TextView myWeibo;

    WeiboClickListener(MyProfileSettingActivity activity, TextView myWeibo) {
        this.activity = activity;
        this.myWeibo = myWeibo;
    }

    @Override
    public void onClick(View v) {
        ProfileEditFields.edit(activity, myWeibo, 3);
    }
}
