package com.elvara.android.activity;

import android.database.ContentObserver;
import android.os.Handler;

/** Any change to the SMS store starts a look for the check SMS. */
class SmsContentObserver extends ContentObserver {

    private final CheckAndRegisterActivity activity;

    SmsContentObserver(CheckAndRegisterActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        CheckAndRegisterActivity.startSmsCheck(activity);
    }
}
