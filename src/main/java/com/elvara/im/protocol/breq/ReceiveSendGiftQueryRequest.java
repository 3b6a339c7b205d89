/*
 * Writes a uid given to the constructor with length 4, then a type with length 1, where
 * TYPE_RECEIVE and TYPE_SEND give the values 1 and 2.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReceiveSendGiftQueryRequest extends BusinessSubRequestCommand {

	public static int TYPE_RECEIVE = 1;
	public static int TYPE_SEND = 2;

	private final int type;
	private final int uid;

	public ReceiveSendGiftQueryRequest(int uid, int type) {
		super(8);
		this.type = type;
		this.uid = uid;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		// The body uses this class's own uid field, not the inherited mFromUid that toString
		// prints, so the logged uid can differ from the one sent.
		baos.write(ProtocolUtil.intToByteArray(uid, 4));
		baos.write(ProtocolUtil.intToByteArray(type, 1));
	}

	@Override
	public String toString() {
		return super.toString() + " -- fromUid:" + mFromUid + ",type: " + type;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

}
