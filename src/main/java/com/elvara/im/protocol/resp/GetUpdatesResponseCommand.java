/*
 * Decodes a list of friend updates: a request id, a 2-byte count, then that many records.
 * parseSimpleUser reads each record at the running offset, turns it into a FriendUpdate, appends
 * it to userList and returns the offset just past it.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.model.FriendUpdate;

import java.util.ArrayList;

public class GetUpdatesResponseCommand extends ResponseCommand {

	public int count;

	public ArrayList<FriendUpdate> userList;

	public GetUpdatesResponseCommand(byte[] data) throws KKException {
		super(data);
	}

	@Override
	public String toString() {
		return super.toString() + " -- count:" + count;
	}

	@Override
	protected void parseBody() {
		// The list is recreated here, so a count of zero leaves an empty list rather than null.
		this.userList = new ArrayList<FriendUpdate>();
		int index = 0;
		mIqId = getIntData(mBody, index, 2);
		index += 2;

		count = getIntData(mBody, index, 2);
		index += 2;

		for (int i = 0; i < count; i++) {
			index = parseSimpleUser(index);
		}
	}

	/**
	 * Record layout is a 4-byte uid, a 2-byte length with the nickname, the 4-byte infoLastModify
	 * and photoLastUpdate values, a 1-byte type and an 8-byte businessFlag. A 3-byte nickname
	 * makes the record 4+2+3+4+4+1+8 = 26 bytes.
	 */
	private int parseSimpleUser(int offset) {
		int index = offset;
		int uid = getIntData(mBody, index, 4);

		index += 4;

		int len = getIntData(mBody, index, 2);

		index += 2;

		String nickName = getStringData(mBody, index, len);

		index += len;

		int infoLastModify = getIntData(mBody, index, 4);
		index += 4;

		int photoLastUpdate = getIntData(mBody, index, 4);
		index += 4;

		int type = getIntData(mBody, index, 1);
		index += 1;

		long businessFlag = getLongData(mBody, index, 8);
		index += 8;

		FriendUpdate user = new FriendUpdate(uid, nickName, infoLastModify,
				photoLastUpdate, type, businessFlag);
		if (Log.isVerboseEnabled()) {
			Log.v("GetUpdatesResponse", "SimpleUser: " + user.toUpdateString());
		}
		userList.add(user);

		return index;
	}

}
