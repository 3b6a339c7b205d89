/*
 * STAND-IN, not the real thing: a device-only replacement for the outside push service client
 * (com.google.android.c2dm). It is a plain IntentService that hands the push service's intents to
 * its subclass: a REGISTRATION intent with "error" goes to a(String), with "unregistered" to
 * a(Context), with "registration_id" to a(Context, String); a RECEIVE intent goes to
 * a(Context, Intent). No push server is contacted and nothing is delivered unless such an intent
 * is sent to the service.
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
    public abstract void a(Context context);

    /** Called for each push message. */
    public abstract void a(Context context, Intent intent);

    /** Called with the new registration id. */
    public abstract void a(Context context, String registrationId);

    /** Called when registration failed. */
    public abstract void a(String error);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                a(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                a(context);
            } else {
                String registrationId = intent.getStringExtra("registration_id");
                if (registrationId != null) {
                    a(context, registrationId);
                }
            }
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            a(context, intent);
        }
    }
}
