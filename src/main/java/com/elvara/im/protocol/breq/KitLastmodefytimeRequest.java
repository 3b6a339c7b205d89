/*
 * Writes the inherited sender uid and a client version, each with length 4. Equality relies on the
 * base check alone.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KitLastmodefytimeRequest extends BusinessSubRequestCommand {

	private int clientVersion;
	
	public KitLastmodefytimeRequest(int fromUid,int clientVersion) {
		super(1);
		this.clientVersion=clientVersion;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		// clientVersion travels only in the body; two requests with different versions still
		// compare equal when the base check passes.
		baos.write(ProtocolUtil.intToByteArray(clientVersion, 4));
	}

	@Override
	public String toString() {
		return super.toString()+" -- fromUid:"+mFromUid+",clientVersion: "+clientVersion;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		return ret && ret;
	}

}
