/*
 * Declares the operations an IM connection offers: sending request commands, including a separate
 * pre-login send, two forms each of connect and disconnect, renewing or closing the connector, and
 * resetting the server URL. It also covers holding Credentials, error and timing queries, and
 * traffic counters. Handlers for received commands, state changes and connection responses are
 * registered through methods that return a HandlerRegistration.
 */
package com.elvara.im.conn;

import com.elvara.im.common.EventBus;
import com.elvara.im.common.HandlerRegistration;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.events.ConnectionResponseHandler;
import com.elvara.im.events.ConnectionStateChangedHandler;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.resp.ResponseCommand;

public interface IConnection {

    public void sendCommand(RequestCommand command);

    public void sendPreLogin(RequestCommand command);

    public void connect();

    public void connect2();

    public void disconnect();

    public void disconnectReally();

    public void renewConnector();

    public boolean isConnected();

    HandlerRegistration addCommandReceivedHandler(CommandHandler handler);

    HandlerRegistration addConnectionStateChangedHandler(ConnectionStateChangedHandler handler);

    HandlerRegistration addConnectionResponseHandler(ConnectionResponseHandler handler);

    void fireCommandReceived(ResponseCommand event);

    EventBus getEventBus();

    void setCredentials(Credentials creden);

    Credentials getCredentials();

    void restartConnection();

    boolean hasErrors();

    long getLastNormalResponseTime();

    long getDataTrafficAndClear();

    void resetServerUrl(String url);

    void closeConnector();

}
