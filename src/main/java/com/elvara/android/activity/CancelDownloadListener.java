package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Cancel on the download dialog: the download stops and its part is thrown away.
 */
class CancelDownloadListener implements DialogInterface.OnClickListener {

    private final SkinSettingActivity activity;

    CancelDownloadListener(SkinSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SkinSettingActivity.stopDownload(activity, true);
    }
}
