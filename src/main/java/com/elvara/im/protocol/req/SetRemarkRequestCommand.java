/*
 * Builds a request that sets the remark name for one friend uid. The body is the sender uid, a
 * one-byte sub-command, the friend uid, then the name as a two-byte UTF-8 length and its bytes.
 */
package com.elvara.im.protocol.req;

import android.text.TextUtils;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SetRemarkRequestCommand extends RequestCommand {

	public String remarkName;
	public final int mSubCmd;

	public SetRemarkRequestCommand(int friendUid, String remarkName) {
		super(44);
		mToUid = friendUid;
		this.remarkName = remarkName;
		// mSubCmd is final and is 2 for every instance of this class; it is written as a single
		// byte.
		mSubCmd = 2;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mSubCmd, 1));
		baos.write(ProtocolUtil.intToByteArray(mToUid));

		if (TextUtils.isEmpty(remarkName)) {
			baos.write(ProtocolUtil.intToByteArray(0, 2));
		} else {
			byte[] remarkNameByts = remarkName.getBytes("UTF-8");
			baos.write(ProtocolUtil.intToByteArray(remarkNameByts.length, 2));
			baos.write(remarkNameByts);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " -- friendUid:" + mToUid + ", remarkName:"
				+ remarkName + " ,SubCommand:" + mSubCmd;
	}
}
