/*
 * Wraps a SimpleSubRequestCommand in a request. buildBody writes the sender uid, then the
 * sub-command's mSubCommand as one byte and mIqId as two bytes. It then lets the sub-command
 * append its own bytes through writeBytes.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.SimpleSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 用户与积分相关的指令
 * 
 */
public class UserScoreRequestCommand extends RequestCommand {

	public SimpleSubRequestCommand mSimpleSubRequestCommand;

	public UserScoreRequestCommand(SimpleSubRequestCommand simpleSubRequestCommand) {
		super(34);
		mSimpleSubRequestCommand = simpleSubRequestCommand;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(this.mFromUid));
		baos.write(ProtocolUtil.intToByteArray(
				mSimpleSubRequestCommand.mSubCommand,
				1));
		baos.write(ProtocolUtil.intToByteArray(this.mIqId,
				2));
		mSimpleSubRequestCommand.writeBytes(baos);
	}

	@Override
	public String toString() {
		return super.toString() + " -- "
				+ mSimpleSubRequestCommand.toString() + ";mIqId:" + mIqId;
	}

	/**
	 * Compares only what the parent compares, so the wrapped sub-command plays no part in
	 * equality.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}
}
