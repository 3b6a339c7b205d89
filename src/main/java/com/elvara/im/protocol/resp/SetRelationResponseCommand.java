/*
 * Parses a raw response whose body starts with a 2-byte value, stored in the inherited mIqId
 * field.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * 设置关系结果
 */
public class SetRelationResponseCommand extends ResponseCommand {

	public SetRelationResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		mIqId = getIntData(mBody, index, 2);
	}

}
