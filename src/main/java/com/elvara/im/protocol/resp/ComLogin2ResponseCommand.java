/*
 * Parses a login response that also carries the user's profile. The session id and server id come
 * first, then two four-byte times from version 2 on, then a ServerProfile, then an optional
 * extra-info string. Every step advances one running offset, and the profile reports where it
 * stopped through nextIndex.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.model.ServerProfile;

public class ComLogin2ResponseCommand extends ResponseCommand {

	public int serverId;
	public int kitModefytime;
	public int serverTimestampe;
	public ServerProfile serverProfile;
	public String extinfo;

	public ComLogin2ResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	protected void parseBody() throws KKException {

		int startIndex = 0;
		mSid = getIntData(mBody, startIndex, 4);
		startIndex += 4;
		serverId = getIntData(mBody, startIndex, 2);
		startIndex += 2;
		// When mVersion is below 2, both times stay 0 and the profile starts at offset 6, right
		// after the server id.
		if (mVersion >= 2) {
			kitModefytime = getIntData(mBody, startIndex, 4);
			startIndex += 4;
			serverTimestampe = getIntData(mBody, startIndex, 4);
			startIndex += 4;
		}

		serverProfile = ServerProfile.newServerProfile(startIndex, mBody, mVersion);
		startIndex = serverProfile.nextIndex;
		if (mVersion >= 2) {
			// The extra-info length is read only from version 2 on; a zero length leaves extinfo
			// null.
			int extinfoLength = getIntData(mBody, startIndex, 2);
			startIndex += 2;
			if (extinfoLength > 0) {
				extinfo = ProtocolUtil.getStringData(mBody, startIndex, extinfoLength);
				startIndex += extinfoLength;
			}
		}
	}

	public String toString() {
		return super.toString() + "serverId:" + serverId + ", resource_kit_modefytime:" + kitModefytime
				+ ", serverTimestampe:" + serverTimestampe + ", serverProfile:" + serverProfile + ", extinfo:" + extinfo;
	}
}
