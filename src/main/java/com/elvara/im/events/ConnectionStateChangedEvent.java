package com.elvara.im.events;

import com.elvara.im.common.Event;
import com.elvara.im.common.EventBus;
import com.elvara.im.common.HandlerRegistration;

/**
 * The connection moved to a new state: "connected", "loggedIn", "disconnected", "error" or one of
 * ConnectionState's.
 */
public class ConnectionStateChangedEvent extends Event<ConnectionStateChangedHandler> {

    public static class ConnectionState {
        public static final String fatalError = "fatalError";
        public static final String waitingForRetry = "waitingForRetry";
    }

    private final static Type<ConnectionStateChangedHandler> TYPE = new Type<ConnectionStateChangedHandler>();

    public static HandlerRegistration bind(EventBus eventBus, ConnectionStateChangedHandler handler) {
        return eventBus.addHandler(TYPE, handler);
    }

    private final String state;
    private final String description;
    private final int retryCount;

    public ConnectionStateChangedEvent(String state) {
        this(state, null);
    }

    public ConnectionStateChangedEvent(String state, String description) {
        this(state, description, 0);
    }

    public ConnectionStateChangedEvent(String state, String description, int retryCount) {
        this.state = state;
        this.description = description;
        this.retryCount = retryCount;
    }

    public String getState() {
        return state;
    }

    public boolean is(String state) {
        return this.state.equals(state);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Type<ConnectionStateChangedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ConnectionStateChangedHandler handler) {
        handler.onStateChanged(this);
    }

    @Override
    public String toDebugString() {
        return super.toDebugString() + state + " " + description + " " + retryCount;
    }
}
