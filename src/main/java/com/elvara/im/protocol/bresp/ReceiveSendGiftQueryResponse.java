/*
 * Decodes the reply for subcommand 8: a positive code yields error text and any other code yields
 * gift_info, each after a two-byte length.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class ReceiveSendGiftQueryResponse extends BusinessSubResponseCommand {

	/**
	 * Null until parseResponseData runs on a successful response.
	 */
	public String gift_info;

	public ReceiveSendGiftQueryResponse(int length, int version, int resp,
			byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 8;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		} else {
			int offset = 0;
			// The gift data starts at offset 2, right after its length prefix, and is decoded by
			// getTLV3Data.
			int giftinfoLength = getIntData(mBody, offset, 2);
			offset += 2;
			gift_info = getTLV3Data(mBody, offset, giftinfoLength);
		}
	}

	public String toString() {
		return super.toString() + ",gift_info:" + gift_info;

	}
}
