package com.elvara.android.utils;

/**
 * Hears the device's network come and go.
 */
public interface NetworkListener {

    void onNetworkChanged(boolean connected);
}
