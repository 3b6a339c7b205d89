package com.elvara.android.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

import java.util.Random;

/**
 * Sends the check SMS: a new validation code, at the end of the text, to the number being
 * registered. The phone is the number's when the SMS comes back to it. Sending and delivery are
 * reported by the broadcasts "com.elvara.sms.send" and "com.elvara.sms.delivery"; when the SMS
 * cannot be handed to the phone at all, the screen gets message 6.
 */
class RegisterCodeSender implements Runnable {

    private final CheckAndRegisterActivity activity;

    RegisterCodeSender(CheckAndRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.validateCode = String.valueOf(100000 + new Random().nextInt(900000));
        String text = activity.getString(R.string.app_name) + " " + activity.validateCode;
        PendingIntent sent = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.elvara.sms.send"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent delivered = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.elvara.sms.delivery"), PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(activity.phoneNumber, null, text, sent, delivered);
        } catch (RuntimeException e) {
            Logger.warn("CheckAndRegisterActivity", "send check sms failed", e);
            activity.uiHandler.sendEmptyMessage(6);
        }
    }
}
