package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Closes the notice that the recorder could not start.
 */
class HardwareErrorListener implements DialogInterface.OnClickListener {

    HardwareErrorListener(NewPairChatActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
