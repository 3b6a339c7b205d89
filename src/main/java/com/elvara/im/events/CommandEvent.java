/*
 * Carries a protocol command on the event bus. The subclass supplies the routing Type,
 * getAssociatedType returns that Type for bus routing, and dispatch hands the event to the
 * handler's onCommand.
 */
package com.elvara.im.events;

import com.elvara.im.common.Event;
import com.elvara.im.protocol.KKCommand;

public class CommandEvent extends Event<CommandHandler> {

    private final Event.Type<CommandHandler> type;

    private final KKCommand stanza;

    public CommandEvent(Type<CommandHandler> type, KKCommand stanza) {
        super();
        this.type = type;
        this.stanza = stanza;
    }

    @Override
    protected void dispatch(CommandHandler handler) {
        handler.onCommand(this);
    }

    @Override
    public Type<CommandHandler> getAssociatedType() {
        return this.type;
    }

    public KKCommand getCommand() {
        return this.stanza;
    }

    @Override
    public String toDebugString() {
        // The debug text is the base debug text with the command's toString appended directly,
        // with no separator.
        return super.toDebugString() + stanza;
    }
}
