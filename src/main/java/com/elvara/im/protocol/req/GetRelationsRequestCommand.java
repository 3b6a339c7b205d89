/*
 * Builds a command-19 request for one page of results: the sender uid as 4 bytes, a fixed 2-byte
 * zero, and then the page number as 2 bytes.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetRelationsRequestCommand extends RequestCommand {

	private final int currentPage;

	public GetRelationsRequestCommand(int currentPage) {
		super(19);
		this.currentPage = currentPage;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		// Always zero. This request never writes mIqId into its body.
		baos.write(ProtocolUtil.intToByteArray(0, 2));
		baos.write(ProtocolUtil.intToByteArray(currentPage, 2));
	}

	public String toString() {
		return super.toString() + " -- currentPage:" + currentPage;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			GetRelationsRequestCommand another = (GetRelationsRequestCommand) o;
			result = currentPage == another.currentPage;
		}
		return result;
	}
}
