/*
 * Builds a command-11 request that names the uid to remove. The body holds the sender and target
 * uids, the bytes from getResource(null) and a 2-byte iqId.
 */
package com.elvara.im.protocol.req;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RemoveRelationRequestCommand extends RequestCommand {

	private static final long serialVersionUID = -6358122122049456321L;

	public int iqId;

	public RemoveRelationRequestCommand(int friendUid) {
		super(11);
		mToUid = friendUid;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mToUid));
		baos.write(getResource(null));
		// This writes the class's own public iqId field, not the inherited mIqId.
		baos.write(ProtocolUtil.intToByteArray(iqId, 2));
	}

	@Override
	public String toString() {
		return super.toString() + " -- " + mToUid;
	}

	@Override
	public int hashCode() {
		// Combines the target uid with the base hash, matching equals, which compares mToUid after
		// super.equals.
		return new HashCodeBuilder(51, 61).append(mToUid)
				.appendSuper(super.hashCode())
				.toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			RemoveRelationRequestCommand another = (RemoveRelationRequestCommand) o;
			result = mToUid == another.mToUid;
		}
		return result;
	}

}
