/*
 * Marker interface with no methods, used as the bound for event handler types.
 */
package com.elvara.im.common;

public interface EventHandler {
}
