/*
 * Reads a single 4-byte value from offset 0 of a raw response body into regIdCrc32.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * 服务器关闭命令
 */
public class ServerClosedResponseCommand extends ResponseCommand {
	/** regId的CRC32校验码 */
	public int regIdCrc32;

	public ServerClosedResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		regIdCrc32 = getIntData(mBody, index, 4);
	}

	@Override
	public String toString() {
		// Appends the parsed value to the base class's string form.
		return super.toString() + " -- regIdCrc32:" + regIdCrc32;
	}
}
