/*
 * Parses a blacklist reply: the request id, a total, the count in this reply, then count four-byte
 * uids read in order.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.model.ServerProfile;

import java.util.Arrays;

public class GetBlackListResponseCommand extends ResponseCommand {

	public int mCount, mTotal;

	public int[] mUids;
	public ServerProfile[] serverProfile;

	public GetBlackListResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	protected void parseBody() {
		byte[] data = mBody;
		int startIndex = 0;
		mIqId = getIntData(data, startIndex, 2);
		startIndex += 2;
		mTotal = getIntData(data, startIndex, 2);
		startIndex += 2;
		mCount = getIntData(data, startIndex, 2);
		startIndex += 2;
		// mUids is sized from mCount, so a count of 0 gives an empty array, not null. A count of 3
		// reads 12 bytes of uids starting at offset 6.
		mUids = new int[mCount];
		for (int i = 0; i < mCount; i++) {
			mUids[i] = getIntData(data, startIndex, 4);
			startIndex += 4;
		}

	}

	public String toString() {
		return super.toString() + " -- total:" + mTotal + ",count:" + mCount
				+ ",uids:" + Arrays.toString(mUids);
	}
}
