/*
 * Decodes a score result from a 4-byte sender uid, a 1-byte sub-command and a 2-byte iq id. It
 * then hands the body from offset 7 to a SimpleSubResponseCommand chosen by command and
 * sub-command, which parses its own data.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.SimpleSubResponseCommand;

/**
 * 好友积分处理结果
 */
public class UserScoreResponseCommand extends ResponseCommand {

	public int mSubCommand;

	public int fromUid;

	public SimpleSubResponseCommand mSimpleSubResponseCommand;

	public UserScoreResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	@Override
	protected void parseBody() throws KKException {
		int index = 0;
		fromUid = getIntData(mBody, index, 4);
		index += 4;
		mSubCommand = getIntData(mBody, index, 1);
		index += 1;
		mIqId = getIntData(mBody, index, 2);
		index += 2;

		// The factory is given mCommand as well as mSubCommand, so the same sub-command number can
		// map to different sub-responses.
		mSimpleSubResponseCommand = SimpleSubResponseCommand
				.newSimpleSubResponseCommand(index, mCommand, mSubCommand, mBody);
		mSimpleSubResponseCommand.parseResponseData();
	}

	@Override
	public String toString() {
		// Error results show mErrorReason instead of the sub-response text.
		return super.toString() + " -- subCommand:" + mSubCommand + ",fromUid:"
				+ fromUid + ",iqId:" + mIqId + ","
				+ (isErrorResult() ? mErrorReason : mSimpleSubResponseCommand.toString());
	}
}
