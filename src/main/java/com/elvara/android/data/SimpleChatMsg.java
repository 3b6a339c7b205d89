/*
 * A serializable pair of message code and message type, both set by the constructor.
 */
package com.elvara.android.data;

import java.io.Serializable;

public class SimpleChatMsg implements Serializable{
	public SimpleChatMsg(String msgCode, int msgType) {
		this.msgCode = msgCode;
		this.msgType = msgType;
	}
	private static final long serialVersionUID = -2358479485723322109L;
	public String msgCode;
	public int msgType;
}
