/*
 * Wraps a caller-built request string and writes it unchanged as the whole body through writeTLV2,
 * with no uid prefix.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CheckoutMeQuery2Request extends BusinessSubRequestCommand {
	private String mRequestStr;

	public CheckoutMeQuery2Request(String requestStr) {
		super(13);
		mRequestStr = requestStr;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV2(baos, mRequestStr);

	}

	@Override
	public String toString() {
		return super.toString() + " -- requestStr:" + mRequestStr;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is the base check alone, so instances holding different request strings are not
		// told apart here.
		boolean ret = false;
		ret = super.equals(o);
		return ret && ret;
	}
}
