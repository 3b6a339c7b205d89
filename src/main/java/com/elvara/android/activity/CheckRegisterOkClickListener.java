package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.MessageCode;
import com.elvara.android.R;

/** Once the number is confirmed, the register button asks the service to register it
 * (REGISTER_REQUEST with the phone number); the answer comes as REGISTER_RETURN_OK. */
class CheckRegisterOkClickListener implements View.OnClickListener {

    private final CheckAndRegisterActivity activity;

    CheckRegisterOkClickListener(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateState != CheckRegisterHandler.STATE_VALIDATED || activity.registered) {
            return;
        }
        activity.showProgressDialog(activity, R.string.registing_wait, null, false);
        activity.sendMessage2Service(MessageCode.REGISTER_REQUEST, 2, activity.phoneNumber);
    }
}
