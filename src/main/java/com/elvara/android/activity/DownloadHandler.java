package com.elvara.android.activity;

import android.os.Handler;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.common.util.ToastUtils;

/**
 * The skin download's progress (SkinDownloadThread): 1 moves the bar, 2 closes the dialog and
 * offers to install the package, 3 closes it and, unless the user stopped it, says it failed.
 */
class DownloadHandler extends Handler {

    private final SkinSettingActivity activity;

    DownloadHandler(SkinSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            activity.downloadProgressBar.setProgress(msg.arg1);
            activity.downloadPercentText.setText(msg.arg1 + "%");
            break;
        case 2:
            activity.downloadDialog.dismiss();
            SkinSettingActivity.showInstallDialog(activity);
            break;
        case 3:
            activity.downloadDialog.dismiss();
            if (activity.downloading) {
                ToastUtils.show(activity, R.string.skin_download_fail);
            }
            break;
        default:
            break;
        }
    }
}
