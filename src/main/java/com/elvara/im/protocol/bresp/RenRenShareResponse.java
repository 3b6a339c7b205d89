/*
 * Decodes the reply for subcommand 19 and reads the body only when the response code is positive.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class RenRenShareResponse extends BusinessSubResponseCommand {
	public RenRenShareResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 19;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			// Two bytes give the length, and that many bytes then go to ProtocolUtil.getStringData
			// as the error reason.
			int error_reson_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reson_len);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
