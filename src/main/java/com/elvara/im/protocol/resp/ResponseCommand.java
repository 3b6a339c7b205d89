package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.KKException;

/**
 * A command from the server: a 6-byte header, then the body. Version 0 marks an error reply
 * whose body is iq(2), code(2) and a TLV2 reason.
 */
public abstract class ResponseCommand extends KKCommand {

	private static final long serialVersionUID = 2839455174036370313L;

	public int mErrorCode;

	public String mErrorReason;

	private boolean mIsError;

	public ResponseCommand() {
	}

	public ResponseCommand(byte[] data) throws KKException {
		parseData(data);
	}

	protected void parseData(byte[] data) throws KKException {
		if (data == null || data.length < RESPONSE_HEADER_LEN) {
			throw new KKException(KKException.ERROR_CODE_DATA_LENGTH_WRONG);
		}
		mLength = getCommandLength(data);
		if (mLength < RESPONSE_HEADER_LEN || mLength > data.length) {
			throw new KKException(KKException.ERROR_CODE_DATA_LENGTH_WRONG);
		}
		mVersion = getCommandVersion(data);
		mCommand = getCommand(data);
		mRid = getIntData(data, 4, 2);
		mBody = new byte[mLength - RESPONSE_HEADER_LEN];
		System.arraycopy(data, RESPONSE_HEADER_LEN, mBody, 0, mBody.length);
		try {
			if (mVersion == 0) {
				mIsError = true;
				mIqId = getIntData(mBody, 0, 2);
				mErrorCode = getIntData(mBody, 2, 2);
				mErrorReason = getStringData(mBody, 6, getIntData(mBody, 4, 2));
			} else {
				parseBody();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
		}
	}

	protected abstract void parseBody() throws KKException;

	public boolean isErrorResult() {
		return mIsError;
	}

	@Override
	public String toString() {
		return super.toString() + (mIsError ? " -- error:" + mErrorCode + " " + mErrorReason : "");
	}
}
