/*
 * Writes the inherited sender uid with length 4, the kit id through writeTLV2, a local last-modify
 * time with length 4 and an offset with length 2, in that order. Equality compares the kit id and
 * offset on top of the base check.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KitChangeListRequest extends BusinessSubRequestCommand {

	private String kitId;
	private int localLastModefyTime;
	private int offset;

	public KitChangeListRequest(String kitId, int localLastModefyTime,
			int offset) {
		super(2);
		this.kitId = kitId;
		this.localLastModefyTime = localLastModefyTime;
		this.offset = offset;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		writeTLV2(baos, kitId);
		baos.write(ProtocolUtil.intToByteArray(localLastModefyTime, 4));
		// The offset gets length 2, half the width given to the uid and time fields.
		baos.write(ProtocolUtil.intToByteArray(offset, 2));
	}

	@Override
	public String toString() {
		return super.toString() + " -- fromUid:" + mFromUid + ",kitId: "
				+ kitId + ",localLastModefyTime: " + localLastModefyTime;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			KitChangeListRequest another = (KitChangeListRequest) o;
			// Only offset and kitId are compared here, so two requests that differ only in
			// localLastModefyTime count as equal.
			ret = (this.offset == another.offset && StringUtils.equals(
					this.kitId, another.kitId));
		}
		return ret && ret;
	}

}
