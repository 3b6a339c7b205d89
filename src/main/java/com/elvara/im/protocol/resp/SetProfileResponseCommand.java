/*
 * Wraps a raw response whose body is left unread, since parseBody does nothing.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * 设置资料结果
 */
public class SetProfileResponseCommand extends ResponseCommand {

	public SetProfileResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	@Override
	protected void parseBody() {
	}

}
