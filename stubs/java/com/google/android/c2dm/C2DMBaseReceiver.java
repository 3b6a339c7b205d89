/*
 * STAND-IN, not the real thing: a device-only replacement for the outside push service client
 * (com.google.android.c2dm). It is a plain IntentService that hands the push service's intents to
 * its subclass: a REGISTRATION intent with "error" goes to onError, with "unregistered" to
 * onUnregistered, with "registration_id" to onRegistered; a RECEIVE intent goes to onMessage.
 * No push server is contacted and nothing is delivered unless such an intent is sent to the
 * service.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /** senderId: the account the push messages come from; it also names the worker thread. */
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    /** Called when the device has been unregistered. */
    public abstract void onUnregistered(Context context);

    /** Called for each push message. */
    public abstract void onMessage(Context context, Intent intent);

    /** Called with the new registration id. */
    public abstract void onRegistered(Context context, String registrationId);

    /** Called when registration failed. */
    public abstract void onError(String error);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                onError(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else {
                String registrationId = intent.getStringExtra("registration_id");
                if (registrationId != null) {
                    onRegistered(context, registrationId);
                }
            }
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
