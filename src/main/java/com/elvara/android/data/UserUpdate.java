/*
 * Holds one user's id, display name, last update time and friend type, all set by the constructor.
 */
package com.elvara.android.data;

public class UserUpdate {
	public int uid;
	public String displayName;
	public long lastUpdateTime;
	public int friendType;
	
	public UserUpdate(int uid, String displayName, long lastUpdateTime, int friendType) {
		super();
		this.uid = uid;
		this.displayName = displayName;
		this.lastUpdateTime = lastUpdateTime;
		this.friendType = friendType;
	}
}
