package com.elvara.android.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.elvara.im.ChatState;

/**
 * Follows the text input: deleted faces leave the recorded face places (updatePositions), the
 * text is kept as the draft, the send button works only with text, and the friend is told the
 * user is typing (chat state, at most every five seconds; the next send makes it active again).
 */
class InputTextWatcher implements TextWatcher {

    private static final long COMPOSING_INTERVAL = 5000L;

    private final NewPairChatActivity activity;

    private final Button sendButton;

    InputTextWatcher(NewPairChatActivity activity, Button sendButton) {
        this.activity = activity;
        this.sendButton = sendButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before > 0) {
            NewPairChatActivity.updatePositions(activity, false, start, before, 0);
        }
        // Typed text moves the faces after it right; a face insert (skipRemoval) has moved them.
        for (int i = 0; count > 0 && !activity.skipRemoval && i < activity.positions.size(); i++) {
            if ((Integer) activity.positions.get(i) >= start) {
                activity.positions.set(i, (Integer) activity.positions.get(i) + count);
            }
        }
        activity.draftText = s.toString();
        sendButton.setEnabled(s.length() > 0);
        long now = System.currentTimeMillis();
        if (s.length() > 0 && count > 0 && now - activity.lastKeyTime > COMPOSING_INTERVAL) {
            activity.sendMessage2Service(131, 2, ChatState.COMPOSING);
            activity.pendingPresence = 1;
            activity.lastKeyTime = now;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
