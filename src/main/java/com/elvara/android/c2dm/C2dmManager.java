package com.elvara.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elvara.common.log.Log;

/**
 * Asks the push service for a registration id; the answer comes to C2DMReceiver.
 */
public class C2dmManager {

    private static final String TAG = "C2dmManager";

    /** The account push messages are sent from (the one C2DMReceiver names). */
    static final String SENDER = "c2dm-sender@push.example";

    public static void start(Context context) {
        Log.v(TAG, "register with the push service");
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", SENDER);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "no push service on this device", e);
        }
    }
}
