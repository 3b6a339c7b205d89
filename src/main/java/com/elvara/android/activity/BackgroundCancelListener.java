package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Leaves the chat background as it is.
 */
class BackgroundCancelListener implements DialogInterface.OnClickListener {

    private final NewPairChatActivity activity;

    BackgroundCancelListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
