package com.elvara.android.c2dm;

import android.content.Context;

import com.elvara.android.AppConfig2;
import com.elvara.common.log.Log;

/**
 * Keeps the registration id the push service gave this device.
 */
class RegisterTask implements Runnable {

    private final Context context;

    private final String registrationId;

    RegisterTask(Context context, String registrationId) {
        this.context = context;
        this.registrationId = registrationId;
    }

    @Override
    public void run() {
        Log.v("RegisterTask", "push registration id - " + registrationId);
        AppConfig2.init(context);
        AppConfig2.setRegistrationId(registrationId);
    }
}
