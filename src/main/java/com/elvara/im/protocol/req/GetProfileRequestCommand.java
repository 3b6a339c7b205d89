/*
 * Builds a command-21, version-2 request holding the sender uid, the request id and a list of
 * uids, each written as 4 bytes.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GetProfileRequestCommand extends RequestCommand {

	private static final long serialVersionUID = 4156810541984604541L;

	public int[] friendUid;

	public GetProfileRequestCommand(int[] uid) {
		super(21);
		mVersion = 2;
		friendUid = uid;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2));
		// No count is written before the uids. An empty array leaves a 6-byte body, and a null
		// array throws NullPointerException here.
		int size = friendUid.length;
		for (int i = 0; i < size; i++) {
			baos.write(ProtocolUtil.intToByteArray(friendUid[i], 4));
		}
	}

	public String toString() {
		return super.toString() + " --- friendUids:"
				+ Arrays.toString(friendUid);
	}

	@Override
	public int hashCode() {
		// Mixes in the target uid, the first listed uid (or 0) and the array length. For {7, 9},
		// this adds 7 + 2 to result*31 + mToUid.
		int result = super.hashCode();
		result = result * 31 + mToUid;
		result += friendUid.length > 0 ? friendUid[0] : 0;
		result += friendUid.length;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			GetProfileRequestCommand another = (GetProfileRequestCommand) o;
			result = Arrays.equals(friendUid, another.friendUid);
		}
		return result;
	}

}
