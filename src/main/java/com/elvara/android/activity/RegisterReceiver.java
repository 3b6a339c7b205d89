package com.elvara.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;

import com.elvara.common.logging.Logger;

/**
 * Follows the check SMS: a failed send gives the screen message 6; an arriving SMS that ends
 * with the validation code confirms the number (message 1, as when the inbox holds it).
 */
class RegisterReceiver extends BroadcastReceiver {

    private final CheckAndRegisterActivity activity;

    RegisterReceiver(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.elvara.sms.send".equals(action)) {
            if (getResultCode() != Activity.RESULT_OK) {
                Logger.warn("CheckAndRegisterActivity", "check sms not sent - " + getResultCode());
                activity.uiHandler.sendEmptyMessage(6);
            }
        } else if ("com.elvara.sms.delivery".equals(action)) {
            Logger.info("CheckAndRegisterActivity", "check sms delivered - " + getResultCode());
        } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            Bundle extras = intent.getExtras();
            Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
            if (pdus == null || activity.validateCode == null) {
                return;
            }
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"));
                String body = sms == null ? null : sms.getMessageBody();
                if (body != null && body.endsWith(activity.validateCode) && activity.validateState == 0) {
                    activity.validateState = 1;
                    Message msg = activity.uiHandler.obtainMessage(1);
                    msg.arg1 = 1;
                    activity.uiHandler.sendMessage(msg);
                }
            }
        }
    }
}
