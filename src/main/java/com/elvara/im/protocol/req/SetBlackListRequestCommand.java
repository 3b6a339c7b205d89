/*
 * Builds a command-13 request that applies an operation code to one other user. It writes the
 * sender uid, that user's uid, the 2-byte request id and a 1-byte operation code.
 */
package com.elvara.im.protocol.req;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SetBlackListRequestCommand extends RequestCommand {

	public int mFUid;

	public int mOpt;

	public SetBlackListRequestCommand(int fUid, int opt) {
		super(13);
		mFUid = fUid;
		mOpt = opt;
	}

	@Override
	public String toString() {
		return super.toString() + " -- fuid:" + mFUid + ",opt:" + mOpt;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mFUid));
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2));
		baos.write(ProtocolUtil.intToByteArray(mOpt, 1));
	}

	@Override
	public int hashCode() {
		// Hashes only mFUid. Commands that are equal share mFUid, so they also share this hash.
		return new HashCodeBuilder(45, 55).append(mFUid).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			// The cast assumes super.equals is true only for another SetBlackListRequestCommand.
			SetBlackListRequestCommand another = (SetBlackListRequestCommand) o;
			result = mFUid == another.mFUid;
		}
		return result;
	}

}
