package com.elvara.android.activity;

import android.content.DialogInterface;

/** Closes the note that the number is checked and only the registering is left. */
class ExitCheckOkListener implements DialogInterface.OnClickListener {

    ExitCheckOkListener(CheckAndRegisterActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
