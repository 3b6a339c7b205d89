package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 100: the avatars changed; the slots are drawn again from the stored profile.
 */
class ProfileHandler extends Handler {

    private final MyProfileSettingActivity activity;

    ProfileHandler(MyProfileSettingActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 100 && !activity.isFinishing()) {
            activity.refreshAvatarGrid();
        }
    }
}
