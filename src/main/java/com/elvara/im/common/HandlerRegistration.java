/*
 * Handle returned when a handler is bound; removeHandler detaches it.
 */
package com.elvara.im.common;

public interface HandlerRegistration {

    void removeHandler();
}
