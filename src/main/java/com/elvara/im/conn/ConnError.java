/*
 * Pairs an error number with the rid of the request it belongs to.
 */
package com.elvara.im.conn;

public class ConnError {
    public int errorno;
    public int rid;

    public ConnError(int errorno, int rid) {
        this.errorno = errorno;
        this.rid = rid;
    }
}
