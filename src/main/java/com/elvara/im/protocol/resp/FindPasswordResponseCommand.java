/*
 * Parses a password-recovery reply of a one-byte type and a length-prefixed new password, and
 * masks the password in toString.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class FindPasswordResponseCommand extends ResponseCommand {

	public int type;
	public String newPassword;

	public FindPasswordResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	public String toString() {
		return super.toString() + " -- type:" + type + ",newPassword:******";
	}

	protected void parseBody() throws KKException {

		byte[] data = mBody;
		int startIndex = 0;
		int len;
		type = getIntData(data, startIndex, 1);
		startIndex += 1;
		len = getIntData(data, startIndex, 2);
		startIndex += 2;
		// A length of 0 skips the string read and leaves newPassword null.
		if (len > 0) {
			newPassword = getStringData(data, startIndex, len);
			startIndex += len;
		}
	}
}
