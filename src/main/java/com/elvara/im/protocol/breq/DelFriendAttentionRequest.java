/*
 * Writes the inherited sender uid and a target uid, each with length 4. Equality adds the target
 * uid to the base check.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DelFriendAttentionRequest extends BusinessSubRequestCommand {

	private int toUid;
	
	public DelFriendAttentionRequest(int fromUid,int toUid) {
		super(2);
		this.toUid=toUid;
	}
	
	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		// mFromUid comes from the base object, so the value written is whatever it holds when
		// writeBody runs.
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(toUid, 4));

	}

	@Override
	public String toString() {
		return super.toString()+" -- fromUid:"+mFromUid+",toUid: "+toUid;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			DelFriendAttentionRequest another = (DelFriendAttentionRequest)o;
			ret = (this.toUid == another.toUid);
		}
		return ret && ret;
	}

}
