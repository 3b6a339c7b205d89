/*
 * Builds a body of the inherited sender uid followed by a target uid, each written with length 4.
 * Equality and hashing both key on the target uid.
 */
package com.elvara.im.protocol.breq;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddFriendAttentionRequest extends BusinessSubRequestCommand {
	private int toUid;

	public AddFriendAttentionRequest(int toUid) {
		super(1);
		this.toUid = toUid;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(toUid, 4));

	}

	@Override
	public String toString() {
		return super.toString() + " -- fromUid:" + mFromUid + ",toUid: "
				+ toUid;
	}

	@Override
	public int hashCode() {
		// The hash depends only on toUid, and equals also requires equal toUid, so objects equals
		// accepts always share a hash; HashCodeBuilder requires both seeds to be odd, as 49 and 59
		// are.
		return new HashCodeBuilder(49, 59).append(toUid).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			AddFriendAttentionRequest another = (AddFriendAttentionRequest) o;
			ret = (this.toUid == another.toUid);
		}
		return ret && ret;
	}

}
