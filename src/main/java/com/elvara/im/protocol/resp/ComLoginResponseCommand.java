/*
 * Parses a login response: the session id goes into mSid, then the server id follows. From version
 * 2 on, two four-byte times and an extra-info string with a two-byte length come after them.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.ProtocolUtil;

public class ComLoginResponseCommand extends ResponseCommand {

	public int serverId;
	public int kitModefytime;
	public int serverTimestampe;
	public String extinfo;

	public ComLoginResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	protected void parseBody() throws KKException {

		int startIndex = 0;
		mSid = getIntData(mBody, startIndex, 4);
		startIndex += 4;
		serverId = getIntData(mBody, startIndex, 2);
		startIndex += 2;
		if (mVersion >= 2) {
			kitModefytime = getIntData(mBody, startIndex, 4);
			startIndex += 4;
			serverTimestampe = getIntData(mBody, startIndex, 4);
			startIndex += 4;
			int extinfoLength = getIntData(mBody, startIndex, 2);
			startIndex += 2;
			// A zero length leaves extinfo null, not an empty string. At version 2 the fixed part
			// before the string spans 4+2+4+4+2 = 16 bytes.
			if (extinfoLength > 0) {
				extinfo = ProtocolUtil.getStringData(mBody, startIndex, extinfoLength);
				startIndex += extinfoLength;
			}
		}
	}

	public String toString() {
		return super.toString() + "-- serverId:" + serverId + ", resource_kit_modefytime:" + kitModefytime
				+ ", serverTimestampe:" + serverTimestampe + ", sessionId:" + mSid + ",extinfo:" + extinfo;
	}
}
