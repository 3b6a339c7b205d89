/*
 * Carries the fields needed to show a friend's avatar.
 */
package com.elvara.android.data;

public class FriendPhoto {
	public int uid;
	public int contactId;
	public String fileIds;
	public int sex;
	public String name;
	
	public FriendPhoto(int uid, int contactId, String fileIds, int sex) {
		super();
		this.uid = uid;
		this.contactId = contactId;
		this.fileIds = fileIds;
		this.sex = sex;
	}
	
	/**
	 * A photo built from a profile has no contact, so contactId is -1, and name stays null until
	 * set.
	 */
	public static FriendPhoto fromProfile(Profile profile) {
		return new FriendPhoto(profile.uid, -1, profile.avatarFileId, profile.sex);
	}
	
	@Override
	public String toString() {
		return "[FriendPhoto] uid:" + uid + ", fileIds:" + fileIds + ", sex:" + sex + ", name:" + name;
	}
}
