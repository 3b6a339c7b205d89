package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Cancel on the signature dialog: the signature stays as it was.
 */
class SignatureCancelListener implements DialogInterface.OnClickListener {

    SignatureCancelListener(NewSettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
