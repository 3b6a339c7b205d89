/*
 * Decodes the reply for subcommand 4, storing error text on a positive code and otherwise storing
 * in msgInfo a length-prefixed payload read through getTLV3Data.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class MsgWeiboQueryResponse extends BusinessSubResponseCommand {
	public String msgInfo;

	public MsgWeiboQueryResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 4;
		mBody = body;
	}

	@Override
	public void parseResponseData() {

		if (mResponseCode > 0) {
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		} else {
			// Unlike the LBS search reply, this passes the length to getTLV3Data even when it is
			// zero.
			int offset = 0;
			int msgInfoLen = getIntData(mBody, offset, 2);
			offset += 2;
			msgInfo = getTLV3Data(mBody, offset, msgInfoLen);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
