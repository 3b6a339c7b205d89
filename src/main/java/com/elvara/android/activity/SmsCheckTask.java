package com.elvara.android.activity;

/** Looks in the SMS inbox for the check SMS (CheckAndRegisterActivity.readSmsInbox). */
class SmsCheckTask implements Runnable {

    private final CheckAndRegisterActivity activity;

    SmsCheckTask(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CheckAndRegisterActivity.readSmsInbox(activity);
    }
}
