/*
 * Bus event carrying a connection response string. bind registers a handler under the class's
 * single static TYPE, and getAssociatedType returns that same TYPE so the bus can route the event
 * to it. dispatch then calls onResponse. The string is stored as given with no check, so a null
 * response shows up as "null" in the debug text.
 */
package com.elvara.im.events;

import com.elvara.im.common.Event;
import com.elvara.im.common.EventBus;
import com.elvara.im.common.HandlerRegistration;

public class ConnectionResponseEvent extends Event<ConnectionResponseHandler> {

    private final static Event.Type<ConnectionResponseHandler> TYPE = new Type<ConnectionResponseHandler>();

    public static HandlerRegistration bind(EventBus eventBus, ConnectionResponseHandler handler) {
        return eventBus.addHandler(TYPE, handler);
    }

    private final String response;

    public ConnectionResponseEvent(String response) {
        super();
        this.response = response;
    }

    @Override
    public Type<ConnectionResponseHandler> getAssociatedType() {
        return TYPE;
    }

    public String getResponse() {
        return response;
    }

    @Override
    protected void dispatch(ConnectionResponseHandler handler) {
        handler.onResponse(this);
    }

    @Override
    public String toDebugString() {
        return super.toDebugString() + response;
    }
}
