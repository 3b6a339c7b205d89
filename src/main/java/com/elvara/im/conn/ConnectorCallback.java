/*
 * Declares a callback type with no methods, so implementing it requires nothing.
 */
package com.elvara.im.conn;

public interface ConnectorCallback {

}
