package com.elvara.im.protocol;

/**
 * Raised when a frame cannot be built or parsed.
 */
public class KKException extends Exception {

	private static final long serialVersionUID = 4203986221370155487L;

	public static final int ERROR_CODE_DATA_LENGTH_WRONG = 1;
	public static final int ERROR_CODE_INVALID_RESPONSE = 2;
	public static final int ERROR_CODE_UNSUPPOERT_COMMAND = 3;

	public int mErrorCode;

	public KKException(int errorCode) {
		super("KKException, error code: " + errorCode);
		mErrorCode = errorCode;
	}
}
