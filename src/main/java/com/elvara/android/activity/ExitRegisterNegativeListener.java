package com.elvara.android.activity;

import android.content.DialogInterface;

/** The user stays to finish registering. */
class ExitRegisterNegativeListener implements DialogInterface.OnClickListener {

    ExitRegisterNegativeListener(CheckAndRegisterActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
