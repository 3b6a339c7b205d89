/*
 * Serializable pair of a message id and a photo id. The no-argument constructor leaves them at 0
 * and null so they can be filled in directly.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

public class ServerUpdatesInfo implements Serializable {

	private static final long serialVersionUID = -4238921901950036067L;
	
	public int msgId;
	public String photoId;
	
	public ServerUpdatesInfo(){
		
	}

	public ServerUpdatesInfo(int msgId, String photoid) {
		this.msgId = msgId;
		this.photoId = photoid;
	}

	@Override
	public String toString() {
		return "msgId:" + msgId + ", photoId:" + photoId;
	}

}
