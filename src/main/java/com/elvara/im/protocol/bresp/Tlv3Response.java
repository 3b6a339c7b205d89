/*
 * Works like Tlv2Response for a subcommand the caller chooses, but decodes the success payload
 * with getTLV3Data rather than getStringData.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class Tlv3Response extends BusinessSubResponseCommand {
	public String tlv3String;

	public Tlv3Response(int command, int length, int version, int resp,
			byte[] body) {
		super(length, version, resp);
		// Because the subcommand is a parameter, the same parser can handle several reply types.
		this.mSubcommand = command;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		} else {
			int offset = 0;
			// The two length bytes sit at offset 0 and the payload starts at offset 2.
			int len = getIntData(mBody, offset, 2);
			offset += 2;
			tlv3String = getTLV3Data(mBody, offset, len);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " -- tlv3String:" + tlv3String;
	}
}
