package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Install on the install dialog: the system installer opens the downloaded skin package.
 */
class InstallClickListener implements DialogInterface.OnClickListener {

    private final SkinSettingActivity activity;

    InstallClickListener(SkinSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SkinSettingActivity.installApk(activity, activity.downloadFile.getPath());
    }
}
