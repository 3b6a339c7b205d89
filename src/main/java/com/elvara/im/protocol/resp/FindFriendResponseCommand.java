/*
 * Parses a friend-search result: a request id, a two-byte count, then that many ServerProfile
 * records laid end to end. Each record's parse starts at the previous record's nextIndex.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.model.ServerProfile;

import java.util.ArrayList;

public class FindFriendResponseCommand extends ResponseCommand {

	public int iqId, count;
	public ArrayList<ServerProfile> serverProfiles;

	public FindFriendResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	public String toString() {
		return super.toString() + " -- count:" + count
				+ ((serverProfiles != null) ? serverProfiles.size() : 0);
	}

	protected void parseBody() throws KKException {
		byte[] data = mBody;
		int startIndex = 0;
		iqId = getIntData(data, startIndex, 2);
		startIndex += 2;
		count = getIntData(data, startIndex, 2);
		startIndex += 2;
		ServerProfile profile;
		// With a count of 0, serverProfiles stays null instead of becoming an empty list.
		if (count != 0) {
			serverProfiles = new ArrayList<ServerProfile>();
			// The loop counts down only so that it runs count times; i is not used inside it.
			for (int i = count; i > 0; i--) {
				// This stops early when the offset reaches the end of the body, so the list may hold fewer
				// than count entries.
				if (startIndex >= data.length) {
					break;
				}
				profile = ServerProfile.newServerProfile(startIndex, data, mVersion);
				startIndex = profile.nextIndex;
				serverProfiles.add(profile);
			}
		}
	}
}
