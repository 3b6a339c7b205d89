/*
 * Writes a prebuilt request string as the whole body via writeTLV2; toString shows it, while
 * equality leaves it to the base class.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetOrderNoRequest extends BusinessSubRequestCommand {

	/**
	 * Final and set once, and the body holds nothing else, so one instance always writes the same
	 * bytes.
	 */
	private final String mReqStr;

	public GetOrderNoRequest(String reqStr) {
		super(1);
		this.mReqStr = reqStr;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV2(baos, mReqStr);
	}

	@Override
	public String toString() {
		return super.toString() + " -- reqStr:" + mReqStr;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

}
