/*
 * A HandlerManager built with a null source that logs its name on creation; fireEvent hands each
 * event straight to HandlerManager.
 */
package com.elvara.im.common;

import com.elvara.common.log.Log;

public class EventBus extends HandlerManager {

    private static final String TAG = "EventBus";
    private final String eventBusName;

    public EventBus(String eventBusName) {
        super(null);
        this.eventBusName = eventBusName;
        Log.d(TAG, "New EventBus: " + eventBusName);
    }

    @Override
    public void fireEvent(Event<?> event) {
        super.fireEvent(event);
    }
}
