package com.elvara.android.c2dm;

import android.content.Context;

import com.elvara.android.AppConfig2;
import com.elvara.common.log.Log;

/**
 * Drops the registration id once the push service has unregistered this device.
 */
class UnregisterTask implements Runnable {

    private final Context context;

    private final String registrationId;

    UnregisterTask(Context context, String registrationId) {
        this.context = context;
        this.registrationId = registrationId;
    }

    @Override
    public void run() {
        Log.v("UnregisterTask", "push registration id dropped - " + registrationId);
        AppConfig2.init(context);
        AppConfig2.setRegistrationId("");
    }
}
