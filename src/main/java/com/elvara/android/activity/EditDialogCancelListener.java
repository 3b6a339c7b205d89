package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Leaves the profile row as it is.
 */
class EditDialogCancelListener implements DialogInterface.OnClickListener {

    EditDialogCancelListener(MyProfileSettingActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
