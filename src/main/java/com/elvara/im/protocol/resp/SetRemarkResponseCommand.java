/*
 * Wraps a raw response without reading its body.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * 设置备注结果
 */
public class SetRemarkResponseCommand extends ResponseCommand {

	public SetRemarkResponseCommand(final byte[] raw) throws KKException {
		super(raw);
		// Assigned after super(raw), so it replaces whatever mVersion held when the base
		// constructor returned.
		mVersion = 2;
	}

	@Override
	protected void parseBody() {
	}

}
