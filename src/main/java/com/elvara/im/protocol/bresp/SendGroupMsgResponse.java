/*
 * Decodes the reply for subcommand 3 with the same layout as SendGiftResponse: a two-byte length
 * and then text, stored either as the error or as the reply string.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class SendGroupMsgResponse extends BusinessSubResponseCommand {
	public SendGroupMsgResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 3;
		this.mBody = body;
	}

	/**
	 * Declared after the constructor, and set only in the success branch of parseResponseData.
	 */
	public String mRespStr;

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int errorStrLength = getIntData(mBody, 0, 2);
			mErrorReason = ProtocolUtil.getStringData(mBody, 2, errorStrLength);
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
