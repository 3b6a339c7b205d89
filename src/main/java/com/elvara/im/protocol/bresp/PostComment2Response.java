/*
 * Decodes the reply for subcommand 22 and reads error text from the body only when the response
 * code is positive.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class PostComment2Response extends BusinessSubResponseCommand {
	public PostComment2Response(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 22;
		mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			// The first two body bytes give the error text's byte count, so the text begins at
			// offset 2.
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
