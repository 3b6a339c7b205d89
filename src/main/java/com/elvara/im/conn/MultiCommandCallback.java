package com.elvara.im.conn;

import com.elvara.im.protocol.KKResponse;

/**
 * Connector callback for multi-command links, which passes the raw body bytes along with the
 * parsed response.
 */
public interface MultiCommandCallback extends ConnectorCallback {

    /* Callback for error from the connection */
    public void onError(int errorCode, KKResponse cmd, byte[] body, Throwable t);
    
    /* Callback for response from the connection*/
    public void onResponseReceived(int rid, KKResponse cmd, byte[] body);


}
