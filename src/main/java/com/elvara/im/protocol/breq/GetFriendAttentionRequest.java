/*
 * The body is just the inherited sender uid written with length 4, and equality is the base check
 * alone, so every instance carries the same kind of payload.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFriendAttentionRequest extends BusinessSubRequestCommand {

	public GetFriendAttentionRequest() {
		super(3);
	}
	
	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));

	}

	@Override
	public String toString() {
		return super.toString()+" -- fromUid:"+mFromUid;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		return ret && ret;
	}

}
