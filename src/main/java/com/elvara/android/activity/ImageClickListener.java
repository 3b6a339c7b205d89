package com.elvara.android.activity;

import android.view.View;
import android.widget.AbsListView;

import com.elvara.android.R;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.AvatarPaths;
import com.elvara.android.helper.MediaShowHelper;
import com.elvara.android.utils.SU;

import java.io.File;

/**
 * A picture of a message: shown at full size once its file is all there; otherwise the user is
 * told it is not there yet.
 */
class ImageClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final String fileId;

    private final MediaMessage.MediaObject part;

    ImageClickListener(NewPairChatActivity activity, String fileId, MediaMessage.MediaObject part, String msgCode) {
        this.activity = activity;
        this.fileId = fileId;
        this.part = part;
    }

    @Override
    public void onClick(View v) {
        String path = AvatarPaths.getPath(fileId);
        File image = new File(path);
        if (image.exists() && image.length() >= part.size) {
            activity.chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            MediaShowHelper.showLargeActualImage(activity, path);
        } else {
            SU.showOwnToast(activity, R.string.content_image_not_exist);
        }
    }
}
