/*
 * Serializable record of a friend link to a user id, with a remark name, a group name and a real
 * flag; toString prints these four under the label userId.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

/** Friend Relation */
public class FriendRelation implements Serializable {
	
	private static final long serialVersionUID = -7006968323970192877L;
	
	public int uid;
	public String remarkName;
	public String groupName;
	public boolean isReal;
	/**
	 * The constructor does not set fromType, so it stays 0 until assigned directly, and toString
	 * leaves it out.
	 */
	public int fromType;

	public FriendRelation(int uid, String remarkName, String groupName, boolean isReal) {
		this.uid = uid;
		this.remarkName = remarkName;
		this.groupName = groupName;
		this.isReal = isReal;
	}

	@Override
	  public String toString() {
	    return new StringBuilder(
	        "userId:").append(uid).append(", remarkName:").append(remarkName).append(
	            ", groupName:").append(groupName).append(", isReal:")
	            .append(isReal).toString();
	  }
	
}
