/*
 * Serializable record of one photo: a string id, a long time value and an int message id, set once
 * by the constructor and printed by toString.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

public class FriendPhoto implements Serializable{
	private static final long serialVersionUID = -5207573849868099874L;
	
	public String photoId;
	public long theTime;
	public int messageId;
	
	public FriendPhoto(String pPhotoId, long pTheTime, int pMessageId){
		photoId = pPhotoId;
		theTime = pTheTime;
		messageId = pMessageId;
	}

	@Override
	public String toString() {
		return "photoId:" + photoId + ", theTime:" + theTime
				+ ",messageId:" + messageId;
	}
	
	
}
