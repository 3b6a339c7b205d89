package com.elvara.android.activity;

import android.app.Activity;
import android.content.DialogInterface;

/** The user gives up registering: the screen closes without a result. */
class ExitRegisterPositiveListener implements DialogInterface.OnClickListener {

    private final CheckAndRegisterActivity activity;

    ExitRegisterPositiveListener(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
