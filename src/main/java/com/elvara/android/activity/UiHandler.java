package com.elvara.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AbsListView;

/**
 * The chat screen's own messages: 105 once the screen is up (the list shows its newest
 * message), 107 after a voice message arrived or played (the list is read again where it is).
 */
class UiHandler extends Handler {

    private final NewPairChatActivity activity;

    UiHandler(NewPairChatActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.chatListView == null) {
            return;
        }
        switch (msg.what) {
        case 105:
            activity.chatListView.setSelection(activity.chatListView.getCount() - 1);
            break;
        case 107:
            activity.chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            activity.cursor.requery();
            break;
        default:
            break;
        }
    }
}
