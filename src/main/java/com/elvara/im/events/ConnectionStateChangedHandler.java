/*
 * Callback receiving a ConnectionStateChangedEvent through onStateChanged.
 */
package com.elvara.im.events;

import com.elvara.im.common.EventHandler;

public interface ConnectionStateChangedHandler extends EventHandler {
    void onStateChanged(ConnectionStateChangedEvent event);
}
