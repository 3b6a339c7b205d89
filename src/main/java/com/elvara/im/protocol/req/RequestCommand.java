package com.elvara.im.protocol.req;

import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A command sent to the server: a 10-byte header (length patched to the frame's), then the body.
 */
public abstract class RequestCommand extends KKCommand {

	private static final long serialVersionUID = -6455021364880542915L;

	public int mSendTimes;

	public RequestCommand(int command) {
		mCommand = command;
	}

	protected abstract void buildBody(ByteArrayOutputStream baos) throws IOException;

	public void buildBody() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			buildBody(baos);
		} catch (IOException e) {
		}
		mBody = baos.toByteArray();
	}

	public void buildDataBeforeAdd() {
		if (mBody == null) {
			buildBody();
		}
		buidRequestHeader();
		byte[] length = ProtocolUtil.intToByteArray(REQUEST_HEADER_LEN + mBody.length, 2);
		System.arraycopy(length, 0, mHeader, 0, 2);
		mLength = REQUEST_HEADER_LEN + mBody.length;
		mData = new byte[mLength];
		System.arraycopy(mHeader, 0, mData, 0, REQUEST_HEADER_LEN);
		System.arraycopy(mBody, 0, mData, REQUEST_HEADER_LEN, mBody.length);
	}

	public void resetRidSid(int rid, int sid) {
		mRid = rid;
		mSid = sid;
	}

	public byte[] getRequestByte() throws KKException {
		buildDataBeforeAdd();
		mSendTimes++;
		return mData;
	}

	protected void writeTLV2(ByteArrayOutputStream baos, String value) throws IOException {
		byte[] b = value == null ? new byte[0] : value.getBytes("UTF-8");
		baos.write(ProtocolUtil.intToByteArray(b.length, 2));
		baos.write(b);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((RequestCommand) o).mCommand == mCommand;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + mCommand;
	}
}
