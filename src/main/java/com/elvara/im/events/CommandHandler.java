/*
 * Callback for command events; CommandEvent.dispatch calls onCommand with itself.
 */
package com.elvara.im.events;

import com.elvara.im.common.EventHandler;

public interface CommandHandler extends EventHandler {

    void onCommand(CommandEvent event);

}
