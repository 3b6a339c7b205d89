package com.elvara.android.activity;

import com.elvara.android.FriendPolicy;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.storage.DBHelper;

import java.util.ArrayList;

/**
 * Sends again the text messages of this chat that never went out (DBHelper.getUnSentMessageList).
 */
class PendingTask implements Runnable {

    private final NewPairChatActivity activity;

    PendingTask(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ArrayList<ChatMsg> unsent = DBHelper.getUnSentMessageList(activity.contentResolver, activity.friendUid);
        if (unsent == null) {
            return;
        }
        for (ChatMsg message : unsent) {
            if (!ChatMsg.isMediaKind(FriendPolicy.typeOf(message.code))) {
                NewPairChatActivity.sendPacket(activity, message.toMessageRequest());
            }
        }
    }
}
