package com.elvara.android.activity;

import com.elvara.android.data.MediaMessage;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.storage.ChatStorage;

/**
 * A message of the multi-part kind went out or came in: when it holds a voice, voiceHandler
 * hears 0 so the list shows its new state.
 */
class VoiceAutoPlayThread extends Thread {

    private final NewPairChatActivity activity;

    private final String code;

    VoiceAutoPlayThread(NewPairChatActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        ChatMessage2 message = ChatStorage.findMessage(activity.contentResolver, code);
        if (message == null) {
            return;
        }
        MediaMessage content = new MediaMessage(message.content);
        if (content.isBadFormat) {
            return;
        }
        for (MediaMessage.MediaObject part : content.items) {
            if (part.type == MediaMessage.MediaType.voice) {
                activity.voiceHandler.sendEmptyMessage(0);
                return;
            }
        }
    }
}
