/*
 * Writes the inherited sender uid with length 4, then a type and a page index with length 1 each.
 * TYPE_MSG and TYPE_WEIBO give the type values 1 and 2.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MsgWeiboQueryRequest extends BusinessSubRequestCommand {

	public static int TYPE_MSG = 1;
	public static int TYPE_WEIBO = 2;

	private int type;
	private int page_index;

	public MsgWeiboQueryRequest(int type, int page_index) {
		super(4);
		this.type = type;
		this.page_index = page_index;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(type, 1));
		baos.write(ProtocolUtil.intToByteArray(page_index, 1));

	}

	@Override
	public String toString() {
		return super.toString() + " -- uid:" + mFromUid + ",type: " + type
				+ ",page_index:" + page_index;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is the base check only, so queries for different types or pages are not told
		// apart.
		boolean ret = false;
		ret = super.equals(o);
		return ret && ret;
	}

}
