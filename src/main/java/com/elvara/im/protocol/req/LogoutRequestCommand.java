/*
 * Logout request with command code 24. Its body is just the sender uid in 4 bytes.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LogoutRequestCommand extends RequestCommand {

	public LogoutRequestCommand() {
		super(24);
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
	}

}
