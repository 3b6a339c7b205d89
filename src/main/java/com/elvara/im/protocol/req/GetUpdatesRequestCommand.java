/*
 * Builds a command-20 request: the sender uid, the request id passed to the constructor as 2
 * bytes, and then every listed uid with no count prefix. Equality also compares the uid arrays
 * element by element.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GetUpdatesRequestCommand extends RequestCommand {

	private final int[] uidList;

	public GetUpdatesRequestCommand(int iqId, int[] uidList) {
		super(20);
		mIqId = iqId;
		this.uidList = uidList;
	}

	@Override
	public String toString() {
		return super.toString() + " -- friendUids:"
				+ Arrays.toString(uidList);
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2));
		for (int fuid : uidList) {
			// Each uid uses the single-argument intToByteArray, whose width ProtocolUtil decides.
			baos.write(ProtocolUtil.intToByteArray(fuid));
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			GetUpdatesRequestCommand another = (GetUpdatesRequestCommand) o;
			result = Arrays.equals(uidList, another.uidList);
		}
		return result;
	}

}
