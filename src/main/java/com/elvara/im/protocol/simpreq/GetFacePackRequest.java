/*
 * Builds simple-request sub-command 6, whose body is the face id written as 4 bytes.
 */
package com.elvara.im.protocol.simpreq;

import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.SimpleSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFacePackRequest extends SimpleSubRequestCommand {

	int faceId;

	public GetFacePackRequest(int faceId) {
		mSubCommand = 6;
		this.faceId = faceId;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		// The face id is the whole body, with no count or length prefix.
		baos.write(ProtocolUtil.intToByteArray(faceId, 4));
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
