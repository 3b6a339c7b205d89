package com.elvara.im.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handlers of each event type and dispatches fired events to them. Events are fired from
 * timer, executor and Handler threads, so the handler lists are concurrent.
 */
public class HandlerManager {

    private final Object source;

    private final Map<Event.Type<?>, List<EventHandler>> handlers = new HashMap<Event.Type<?>, List<EventHandler>>();

    public HandlerManager(Object source) {
        this.source = source;
    }

    public <H extends EventHandler> HandlerRegistration addHandler(Event.Type<H> type, final H handler) {
        final List<EventHandler> list;
        synchronized (handlers) {
            List<EventHandler> l = handlers.get(type);
            if (l == null) {
                l = new CopyOnWriteArrayList<EventHandler>();
                handlers.put(type, l);
            }
            list = l;
        }
        list.add(handler);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                list.remove(handler);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void fireEvent(Event<?> event) {
        List<EventHandler> list;
        synchronized (handlers) {
            list = handlers.get(event.getAssociatedType());
        }
        if (list == null) {
            return;
        }
        event.revive();
        event.setSource(source);
        for (EventHandler handler : list) {
            ((Event<EventHandler>) event).dispatch(handler);
        }
        event.kill();
    }
}
