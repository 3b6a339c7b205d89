/*
 * Decodes the reply for subcommand 2, a number it shares with LbsInfoResponse, into error text on
 * a positive code or a reply string otherwise.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class SendGiftResponse extends BusinessSubResponseCommand {
	/**
	 * Read as plain text through ProtocolUtil.getStringData rather than getTLV3Data, and null
	 * until a successful parse.
	 */
	public String mRespStr;

	public SendGiftResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 2;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int errorLength = getIntData(mBody, 0, 2);
			mErrorReason = ProtocolUtil.getStringData(mBody, 2, errorLength);
		} else {
			int offset = 0;
			int respLen = getIntData(mBody, offset, 2);
			offset += 2;
			mRespStr = ProtocolUtil.getStringData(mBody, offset, respLen);
		}
	}

	@Override
	public String toString() {
		return super.toString() + ",respStr:" + mRespStr;
	}
}
