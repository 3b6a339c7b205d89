package com.elvara.android.activity;

import android.content.DialogInterface;

/** No: the person stays. */
class ConfirmCancelListener implements DialogInterface.OnClickListener {

    ConfirmCancelListener(MaybeFriendActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
