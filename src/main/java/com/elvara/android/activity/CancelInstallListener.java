package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Cancel on the install dialog: the package stays downloaded, not installed.
 */
class CancelInstallListener implements DialogInterface.OnClickListener {

    CancelInstallListener(SkinSettingActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
