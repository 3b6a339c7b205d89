/*
 * Builds simple-request sub-command 2 with an empty body.
 */
package com.elvara.im.protocol.simpreq;

import com.elvara.im.protocol.SimpleSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 获取KD能用于换算到KB的约合值
 */
public class GetKD2KBRequest extends SimpleSubRequestCommand {

	public GetKD2KBRequest() {
		mSubCommand = 2;
	}

	/**
	 * Adds no bytes, because this request carries no parameters.
	 */
	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
