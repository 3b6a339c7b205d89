package com.elvara.android.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvara.android.data.MediaMessage;
import com.elvara.android.model.ChatMessage2;

/**
 * Sizes parts of chat rows to the screen: a voice part grows with the clip's length, from a fifth
 * of the screen's width for a short clip to three fifths for a minute or more.
 */
class ChatItemSizer {

    static int screenWidth;

    static int screenHeight;

    /** Widens the voice part to its length, and shows its status sign while a received clip is unheard. */
    static void applyVoiceWidth(ViewGroup group, ImageView status, MediaMessage.MediaObject part, ChatMessage2 message) {
        float seconds = 0;
        try {
            seconds = Float.parseFloat(part.timeLong);
        } catch (Exception e) {
            // no length: the smallest width
        }
        int min = screenWidth / 5;
        int max = screenWidth * 3 / 5;
        int width = Math.min(max, min + (int) ((max - min) * Math.min(seconds, 60f) / 60f));
        ViewGroup.LayoutParams params = group.getLayoutParams();
        if (params != null && width > 0) {
            params.width = width;
            group.setLayoutParams(params);
        }
        status.setVisibility(message.direction == 1 && message.status < 3 ? View.VISIBLE : View.GONE);
    }
}
