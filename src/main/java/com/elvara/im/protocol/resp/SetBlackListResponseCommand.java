/*
 * Parses a raw response whose body starts with a 2-byte value, stored in the inherited mIqId
 * field.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class SetBlackListResponseCommand extends ResponseCommand {

	public SetBlackListResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		mIqId = getIntData(mBody, index, 2);
	}

}
