/*
 * Holds one album as a serializable value: an int id, a photo count and a list of photos, all set
 * by the constructor and joined into one line by toString.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FriendAlbum implements Serializable{
	private static final long serialVersionUID = 933436621263963853L;
	
	public int albumId;
	/**
	 * The count is stored as given and is not checked against the size of friendPhotos.
	 */
	public int photoCount;
	public ArrayList<FriendPhoto> friendPhotos = null;
	
	public FriendAlbum(int id, int count, ArrayList<FriendPhoto> aPhotos){
		albumId = id;
		photoCount = count;
		friendPhotos = aPhotos;
	}
	
	@Override
	public String toString() {
		return "albumId:" + albumId + ", photoCount:" + photoCount
				+ ", friendPhotos:" + friendPhotos.toString();
	}

}
