package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Leaves the chat background as it is.
 */
class BackgroundCancelListener implements DialogInterface.OnClickListener {

    BackgroundCancelListener(NewPairChatActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
