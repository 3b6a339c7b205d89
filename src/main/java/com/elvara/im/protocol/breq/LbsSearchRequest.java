package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The query string is sent unchanged as one TLV2 field.
 */
public class LbsSearchRequest extends BusinessSubRequestCommand {

	private final String mReqStr;

	public LbsSearchRequest(String reqStr) {
		super(6);
		this.mReqStr = reqStr;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV2(baos, mReqStr);
	}

	@Override
	public String toString() {
		return super.toString() + " reqStr:" + mReqStr;
	}

	@Override
	public boolean equals(Object o) {
		// mReqStr is not compared.
		return super.equals(o);
	}

}
