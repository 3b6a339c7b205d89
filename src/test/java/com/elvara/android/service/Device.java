package com.elvara.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvara.android.Global;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.im.common.EventBusFactory;
import com.elvara.im.conn.Credentials;
import com.elvara.im.conn.KKConnection;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.ImServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the device and the other people do around the service in these tests. */
final class Device {

    private Device() {
    }

    /** Stores the account as the app keeps it once signed in (uid, password, own profile row). */
    static int signIn(ImServer im, String email, String password) {
        int uid = im.addUser(email, password);
        Global.setCommonUid(uid);
        Global.setCommonUserPassword(password);
        ImConfig.LOGIN_UID = uid;
        ContentValues me = new ContentValues();
        new Profile("Ann", "", uid).toContentValues(me);
        me.put(Profile.UID, uid);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profile.Uri_Profile, me);
        return uid;
    }

    /**
     * The connectivity broadcast, sticky as Android sends it, so that a receiver registered later
     * also gets the current state; down also leaves the device with no active network.
     */
    static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /** Android's part of startService: the service is created once, then each start is delivered. */
    static TalkService start(ServiceController<TalkService>[] running, Intent started) {
        if (running[0] == null) {
            running[0] = Robolectric.buildService(TalkService.class, started).create();
            AppHost.STARTED.add(running[0].get());
        }
        return running[0].withIntent(started).startCommand(0, 1).get();
    }

    /** Another person's client (or the same account on another device), logged in by uid. */
    static KKConnection otherClient(int uid, String password, String extinfo) {
        KKConnection c = new KKConnection(EventBusFactory.create("other"), null);
        c.mIsUserActive = true;
        c.restartConnector();
        c.renewConnector(false);
        AppHost.await(c::isConnected, 5000);
        Credentials credentials = new Credentials(uid, password, "4.8.2", extinfo);
        credentials.setLoginType(1);
        credentials.setAccount(String.valueOf(uid));
        c.setCredentials(credentials);
        c.mIsNowComLogin2 = true;
        c.connect2();
        AppHost.await(c::isLoggedIn, 5000);
        return c;
    }

    /** A text message (kind 0) from the other client; the server takes the sender from its session. */
    static void say(KKConnection from, int to, int seq, String text) {
        MessageRequestCommand message = new MessageRequestCommand(to, false);
        message.id = "0_" + seq;
        message.msgContent = text;
        from.sendCommand(message);
    }
}
