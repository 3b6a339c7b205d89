package com.elvara.im.conn;

import com.elvara.im.protocol.resp.ResponseCommand;

/**
 * Callbacks sent by NagaConnector through its Handler, so they run on that Handler's thread.
 */
public interface SingleCommandCallback extends ConnectorCallback {
	public void onConnected();

	/**
	 * Receive response command data
	 * 
	 * @param respCommand
	 */
	public void onResponseReceived(ResponseCommand respCommand);

	/**
	 * Notify that error occurred
	 * 
	 * @param errorCode
	 */
	public void onError(int errorCode, int errorCode2);
}
