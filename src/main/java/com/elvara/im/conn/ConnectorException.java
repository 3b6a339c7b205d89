/*
 * A checked exception that carries only a message string.
 */
package com.elvara.im.conn;

@SuppressWarnings("serial")
public class ConnectorException extends Exception {

    public ConnectorException(final String msg) {
        super(msg);
    }

}
