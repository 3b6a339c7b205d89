/*
 * Receives C2DM push callbacks through the base receiver, which is constructed with the sender
 * account. Registration and unregistration each start a thread running a task that gets the
 * context and a device id: the new id for register, and the id stored in AppConfig2 for
 * unregister. Incoming messages are logged, and after AppConfig2.init they reach FriendPolicy only
 * when it reports the user as registered. Errors are only logged.
 */
package com.elvara.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.elvara.android.AppConfig2;
import com.elvara.android.FriendPolicy;
import com.elvara.common.logging.Logger;

public class C2DMReceiver extends C2DMBaseReceiver{
    public C2DMReceiver() {
        // Sender account passed to the base receiver.
        super("c2dm-sender@push.example");
    }

    // reports the unregistration to the server
    @Override
    public final void onUnregistered(Context context) {

        // Read here, before the thread starts, so the task gets the id stored at unregistration
        // time.
        String deviceId = AppConfig2.getRegistrationId();
        new Thread(new UnregisterTask(context, deviceId)).start();
    }

    // handles an incoming push message
    @Override
    public final void onMessage(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        Logger.debug("C2DMReceiver", "Receive message intent - " + intent.getAction());
        Logger.debug("C2DMReceiver", "type=" + bundle.getString("type")
                + ", content=" + bundle.getString("content"));

        // AppConfig2 is initialised with this context on every message, before FriendPolicy is
        // queried.
        AppConfig2.init(context);

        if (FriendPolicy.isRegistered()) {

            // Only the context is passed, so the type and content extras are just logged by this
            // method.
            FriendPolicy.handlePushMessage(context);

        } else {
            Logger.warn("C2DMReceiver", "User is not registered yet, do not receive c2dm message");
        }

    }

    // sends the new registration id to the server
    @Override
    public final void onRegistered(Context context, String deviceId) {
        Logger.debug("DeviceRegistrar", "action:registerWithServer");
        // The server call runs on its own thread rather than in the callback.
        new Thread(new RegisterTask(context, deviceId)).start();

    }

    // logs a registration error
    @Override
    public final void onError(String error) {
        Logger.error("C2DMReceiver", "Register error - " + error);
    }
}
