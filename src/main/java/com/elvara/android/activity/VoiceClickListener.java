package com.elvara.android.activity;

import android.view.View;
import android.widget.ImageView;

import com.elvara.android.R;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.AvatarPaths;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.utils.SU;

import java.io.File;

/**
 * A voice part: plays its clip, or stops it when it is the one playing; a clip whose file is
 * not there yet is not played and the user is told.
 */
class VoiceClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final ChatMessage2 message;

    private final MediaMessage.MediaObject part;

    private final ChatRowHolder row;

    private final ImageView status;

    private final String msgCode;

    VoiceClickListener(NewPairChatActivity activity, ChatMessage2 message, MediaMessage.MediaObject part,
            ChatRowHolder row, ImageView status, String msgCode) {
        this.activity = activity;
        this.message = message;
        this.part = part;
        this.row = row;
        this.status = status;
        this.msgCode = msgCode;
    }

    @Override
    public void onClick(View v) {
        if (NewPairChatActivity.isPlayingVoice(activity, msgCode)) {
            NewPairChatActivity.stopVoicePlayback(activity, msgCode, message.direction);
            NewPairChatActivity.resetPlayingState(activity);
            return;
        }
        if (!new File(AvatarPaths.getPath(part.fileId)).exists()) {
            SU.showOwnToast(activity, R.string.content_voice_not_exist);
            return;
        }
        NewPairChatActivity.resetPlaybackPosition(activity, 0);
        NewPairChatActivity.startVoicePlayback(activity, row, status, message, part.fileId);
        NewPairChatActivity.setPlayingState(activity, message, row, status, part.fileId);
    }
}
