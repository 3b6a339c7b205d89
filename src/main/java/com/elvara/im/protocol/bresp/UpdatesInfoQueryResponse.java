/*
 * Decodes the reply for subcommand 1: failure yields error text, and success yields two one-byte
 * header fields and a length-prefixed payload.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class UpdatesInfoQueryResponse extends BusinessSubResponseCommand {

	public int count;
	public int requestType;
	public String updatesInfoJsonStr;
	
	public UpdatesInfoQueryResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 1;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		} else {
			int offset = 0;
			// On success, byte 0 is count, byte 1 is requestType, bytes 2 and 3 hold the payload
			// length, and the payload starts at byte 4; for example, a length of 100 spans bytes 4
			// to 103.
			this.count = getIntData(mBody, offset, 1);
			offset += 1;
			this.requestType = getIntData(mBody, offset, 1);
			offset += 1;
			int contentLength = getIntData(mBody, offset, 2);
			offset += 2;
			updatesInfoJsonStr = getTLV3Data(mBody, offset, contentLength);
		}
	}

	/**
	 * requestType is parsed but does not appear in the string form.
	 */
	public String toString() {
		return super.toString() + ",updatesInfoJsonStr:" + updatesInfoJsonStr
				+ ",count:" + count;
	}
}
