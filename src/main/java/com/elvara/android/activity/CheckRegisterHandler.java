package com.elvara.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

/**
 * The registration check's screen updates:
 * 1 the phone number is confirmed (the check SMS came back), so registering is enabled;
 * 3 the service registered the number (REGISTER_RETURN_OK), so the user goes on to the name;
 * 4 the service dropped an earlier registration of the number (UN_REGISTER_RETURN_OK), so the
 *   caller is told to register again (back code 4);
 * 6 the check SMS could not be sent, so the caller is told so (back code 5).
 */
class CheckRegisterHandler extends Handler {

    /** validateState once the number is confirmed. */
    static final int STATE_VALIDATED = 4;

    private final CheckAndRegisterActivity activity;

    CheckRegisterHandler(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            Logger.info("CheckAndRegisterActivity", "phone number checked");
            activity.validateState = STATE_VALIDATED;
            activity.checkTip.setText(R.string.check_ok_register);
            activity.registerButton.setEnabled(true);
            break;
        case 3:
            activity.dismissDialog(activity.mProgressDialog);
            activity.registered = true;
            activity.setResult(Activity.RESULT_OK);
            activity.startActivity(new Intent(activity, CreateUserNameActivity.class));
            activity.finish();
            break;
        case 4:
            activity.dismissDialog(activity.mProgressDialog);
            finishWithBackCode(4);
            break;
        case 6:
            finishWithBackCode(5);
            break;
        default:
            break;
        }
    }

    private void finishWithBackCode(int backCode) {
        activity.setResult(Activity.RESULT_CANCELED,
                new Intent().putExtra(RegisterMainActivity.REGISTER_BACK_CODE, backCode));
        activity.finish();
    }
}
