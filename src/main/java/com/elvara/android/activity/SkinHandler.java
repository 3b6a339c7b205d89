package com.elvara.android.activity;

import android.os.Handler;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.common.util.ToastUtils;

/**
 * The skin list has been asked for (LoadSkinsTask): the wait ends and the list is shown, the
 * built-in skin first; message 1 says the server could not be reached.
 */
class SkinHandler extends Handler {

    private final SkinSettingActivity activity;

    SkinHandler(SkinSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.progressDialog.dismiss();
        if (msg.what == 1) {
            ToastUtils.show(activity, R.string.connect_fail);
        }
        SkinSettingActivity.initSkinList(activity);
    }
}
