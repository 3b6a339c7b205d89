/*
 * Builds a command-3 login request whose body is the uid followed by the string returned by
 * ProtocolUtil.md5Encrypt for the password. The plain password is never written to the body.
 */
package com.elvara.im.protocol.req;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Login request
 * 
 */
public class LoginRequestCommand extends RequestCommand {

	private final String password;

	public LoginRequestCommand(int uid, String password) {
		super(3);
		mFromUid = uid;
		this.password = password;

	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		Log.v("LoginRequestCommand","Original Password: ******");
		String md5Password = ProtocolUtil.md5Encrypt(password);
		Log.v("LoginRequestCommand","MD5   Password: ******");
		byte[] data = md5Password.getBytes("UTF-8");
		// The UTF-8 byte count of that string goes first as 2 bytes, and then the bytes
		// themselves.
		baos.write(ProtocolUtil.intToByteArray(data.length, 2));
		baos.write(data);
	}

}
