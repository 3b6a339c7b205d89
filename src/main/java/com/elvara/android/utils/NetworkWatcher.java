package com.elvara.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the listener when the network comes or goes, between start and stop (the connectivity
 * broadcast).
 */
public class NetworkWatcher {

    private final Context context;

    private final NetworkListener listener;

    private BroadcastReceiver receiver;

    public NetworkWatcher(Context context, NetworkListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                listener.onNetworkChanged(info != null && info.isConnected());
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
