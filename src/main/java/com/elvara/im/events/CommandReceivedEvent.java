/*
 * Command event with its own static bus Type. bind registers a handler under that Type, and each
 * instance passes its ResponseCommand and that Type up to CommandEvent.
 */
package com.elvara.im.events;

import com.elvara.im.common.EventBus;
import com.elvara.im.common.HandlerRegistration;
import com.elvara.im.protocol.resp.ResponseCommand;

public class CommandReceivedEvent extends CommandEvent {

    private final static Type<CommandHandler> TYPE = new Type<CommandHandler>();

    public static HandlerRegistration bind(EventBus eventBus, CommandHandler handler) {
        return eventBus.addHandler(TYPE, handler);
    }

    public CommandReceivedEvent(ResponseCommand stanza) {
        super(TYPE, stanza);
    }
}
