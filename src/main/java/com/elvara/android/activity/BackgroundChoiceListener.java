package com.elvara.android.activity;

import android.content.DialogInterface;

import com.elvara.android.AppConfig2;

/**
 * The chat background: 0 a picture of the user's (picked, then cropped), 1 back to the
 * wallpaper of all chats.
 */
class BackgroundChoiceListener implements DialogInterface.OnClickListener {

    private final NewPairChatActivity activity;

    BackgroundChoiceListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            NewPairChatActivity.pickWallPaperImage(activity);
        } else {
            AppConfig2.setWallPaper(activity.friendUid, "");
            activity.pairChatOutside.setBackgroundDrawable(null);
            activity.handleServiceMessage(603, null);
        }
    }
}
