package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.utils.SU;

/**
 * The update check's answer: 0 a note that this is the newest version, 2 a note that the server
 * could not be reached, 1 a dialog that offers to download the new version.
 */
class HelpHandler extends Handler {

    private final HelpInfoActivity activity;

    HelpHandler(HelpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.dismissDialog(activity.mProgressDialog);
        switch (msg.what) {
        case 0:
            SU.showOwnToast(activity, R.string.version_alert_1);
            break;
        case 1:
            activity.showAndManageDialog(new AlertDialog.Builder(activity)
                    .setTitle(R.string.new_version_info)
                    .setMessage(UpdateManager.getNewVersion())
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateManager.downloadNewVersion(activity.getApplicationContext(), null,
                                    Global.getNewVersionInfo(), UpdateManager.FROM_TYPE_ACTIVITY);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null).create());
            break;
        case 2:
            SU.showOwnToast(activity, R.string.connect_fail);
            break;
        default:
            break;
        }
    }
}
