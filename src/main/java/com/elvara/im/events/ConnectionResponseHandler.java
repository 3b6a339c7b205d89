/*
 * Callback that ConnectionResponseEvent.dispatch invokes with the event.
 */
package com.elvara.im.events;

import com.elvara.im.common.EventHandler;

public interface ConnectionResponseHandler extends EventHandler {
    void onResponse(ConnectionResponseEvent event);
}
