/*
 * Decodes the reply for subcommand 6 into error text on failure, or into a friends-info string on
 * success; each follows a two-byte length.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class LbsSearchResponse extends BusinessSubResponseCommand {

	/**
	 * Stays null when the response failed or when its two-byte length is zero.
	 */
	public String mLbsFriendsInfo;
	
	public LbsSearchResponse(int length, int version, int resp, byte[] body) {
		super(length, version, resp);
		this.mSubcommand = 6;
		this.mBody = body;
	}

	@Override
	public void parseResponseData() {
		if (mResponseCode > 0) {
			int error_reason_len = getIntData(mBody, 0, 2);
			this.mErrorReason = ProtocolUtil.getStringData(mBody, 2, error_reason_len);
		} else {
			int offset = 0;
			
			int lbsfriendsLength = getIntData(mBody, offset, 2);
			offset += 2;
			// A zero length skips getTLV3Data and leaves mLbsFriendsInfo null.
			if (lbsfriendsLength > 0) {
				mLbsFriendsInfo = getTLV3Data(mBody, offset, lbsfriendsLength);
				offset += lbsfriendsLength + 2;
			}
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + " -- LbsFriendsInfo:" + mLbsFriendsInfo;
	}

}
