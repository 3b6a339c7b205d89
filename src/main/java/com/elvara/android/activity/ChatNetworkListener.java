package com.elvara.android.activity;

import com.elvara.android.R;
import com.elvara.android.utils.NetworkListener;
import com.elvara.android.utils.SU;

/**
 * The network came back: the chat is opened with the service again, so the friend's states come;
 * the network went: the user is told.
 */
class ChatNetworkListener implements NetworkListener {

    private final NewPairChatActivity activity;

    ChatNetworkListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        if (connected) {
            activity.sendMessage2Service(130, 1, activity.friendUid);
        } else {
            SU.showOwnToast(activity, R.string.connect_fail);
        }
    }
}
