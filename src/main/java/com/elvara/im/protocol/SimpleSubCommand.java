package com.elvara.im.protocol;

import java.io.Serializable;

/**
 * Base of the sub-commands that command 34 carries.
 */
public class SimpleSubCommand implements Serializable {

	private static final long serialVersionUID = -2170434318792283475L;

	public int mSubCommand;

	public static int getIntData(byte[] data, int offset, int length) {
		return ProtocolUtil.getIntData(data, offset, length);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " subCommand:" + mSubCommand;
	}
}
