package com.elvara.android.activity;

import com.elvara.android.model.ChatMessage2;

/**
 * Text shared or forwarded into the chat is stored as a text message and sent.
 */
class ShareTextThread extends Thread {

    private final NewPairChatActivity activity;

    private final String text;

    ShareTextThread(NewPairChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        NewPairChatActivity.sendPacket(activity,
                ChatMessage2.create(0, text, activity.friend.uid, activity.contentResolver, 0));
    }
}
