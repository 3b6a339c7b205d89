/*
 * Click handler for a voice message view that passes the message type and the clicked view to the
 * activity's stopPlayRecorder.
 */
package com.elvara.android.activity;

import android.view.View;
import android.widget.ImageView;

import com.elvara.android.data.ChatMsg;

class VoiceMsgClickListener implements View.OnClickListener {
    final PairChatActivity.CursorChatAdapter adapter;
    private final PairChatActivity activity;
    private final ChatMsg chatMsg;

    VoiceMsgClickListener(PairChatActivity.CursorChatAdapter adapter, PairChatActivity activity,
            ChatMsg chatMsg) {
        this.adapter = adapter;
        this.activity = activity;
        this.chatMsg = chatMsg;
    }

    @Override
    public void onClick(View v) {
        // The cast needs this listener attached to an ImageView, or onClick throws
        // ClassCastException.
        activity.stopPlayRecorder(chatMsg.type, (ImageView) v, true);
    }
}
