/*
 * Builds the body of a command-41, version-2 request: the sender uid, the sub-command, the request
 * id, a field whose width depends on the sub-command, and then the info string via writeTLV2.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetInfoRequestCommand extends RequestCommand {

	public final int mSubCmd;

	public final int mReqTypeOrUid;

	public final String mReqInfo;

	public GetInfoRequestCommand(int subCmd, int reqTypeOrUid, String reqInfo) {
		super(41);
		mVersion = 2;
		mSubCmd = subCmd;
		mReqTypeOrUid = reqTypeOrUid;
		mReqInfo = reqInfo;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4)); // 4
		baos.write(ProtocolUtil.intToByteArray(mSubCmd, 1)); // 1
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2)); // 2
		// Sub-command 1 writes mReqTypeOrUid as 2 bytes and sub-command 2 writes it as 4 bytes.
		// Any other value writes nothing here, so the TLV follows the request id directly.
		if (mSubCmd == 1) {
			// request type, 2 bytes
			baos.write(ProtocolUtil.intToByteArray(mReqTypeOrUid, 2));
		} else if (mSubCmd == 2) {
			// uid, 4 bytes
			baos.write(ProtocolUtil.intToByteArray(mReqTypeOrUid, 4));
		}
		writeTLV2(baos, mReqInfo); // TLV
	}

	@Override
	public String toString() {
		return super.toString() + " --- SubCommand:" + mSubCmd
				+ ",ReqTypeOrUid:" + mReqTypeOrUid + ",ReqInfo:" + mReqInfo;
	}

}
