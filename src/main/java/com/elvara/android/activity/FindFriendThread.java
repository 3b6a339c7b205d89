package com.elvara.android.activity;

import com.elvara.android.data.Profile;
import com.elvara.android.helper.FroyoHelper;

/**
 * Looks the VID or phone number up on the froyo server (the url already carries it); a profile
 * found goes to the screen as message 3, nothing found as message 1.
 */
class FindFriendThread extends Thread {

    private final FindFriendActivity activity;

    private final String url;

    FindFriendThread(FindFriendActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        String response = FroyoHelper.httpSimpleGet(url, 1, 0, false);
        Profile profile = FroyoHelper.isResponseOk(response) ? Profile.fromServerJson(response) : null;
        activity.searching = false;
        if (profile == null) {
            activity.handler.sendEmptyMessage(1);
        } else {
            activity.handler.sendMessage(activity.handler.obtainMessage(3, profile));
        }
    }
}
