/*
 * Builds a command-37 password-change request: a 1-byte type, then the value string, the old
 * password after ProtocolUtil.md5Encrypt, and the new password, each written via writeTLV2.
 */
package com.elvara.im.protocol.req;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ModefyPasswordRequestCommand extends RequestCommand {

	private final int type;

	private final String value;

	private final String oldPassword;

	private final String newPassword;

	public ModefyPasswordRequestCommand(int type, String value,
			String oldPassword, String newPassword) {
		super(37);
		this.type = type;
		this.value = value;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(type, 1));
		writeTLV2(baos, value);
		Log.v("Login", "oldPassword: ******");
		String md5Password = ProtocolUtil.md5Encrypt(oldPassword);
		Log.v("Login", "MD5   Password: ******");
		// Only the old password is hashed. newPassword is written exactly as it was passed in.
		writeTLV2(baos, md5Password);
		writeTLV2(baos, newPassword);
	}

	@Override
	public String toString() {
		// Both passwords are masked in the text form.
		return super.toString() + " -- type:" + type + ", value:" + value
				+ ", oldPassword:******, newPassword:******";
	}

}
