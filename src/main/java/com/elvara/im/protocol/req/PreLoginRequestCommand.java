/*
 * Builds a command-33 request that wraps a business sub-command. The sender uid, request id,
 * 2-byte business type and token come first, and then the sub-command writes its own bytes. The
 * constructor copies the business type into the sub-command, and buildBody copies the sender uid
 * into it just before writing, so the sub-command carries this request's values.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.BusinessSubCommand;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PreLoginRequestCommand extends RequestCommand {

	private final int businessType;

	public final BusinessSubRequestCommand subcommand;

	private final String token;

	public PreLoginRequestCommand(int businessType, String token,
			BusinessSubRequestCommand subcommand) {
		super(33);
		this.businessType = businessType;
		this.subcommand = subcommand;
		this.token = token;
		subcommand.mBusinessType = businessType;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2));
		baos.write(ProtocolUtil.intToByteArray(businessType, 2));
		writeTLV2(baos, token);
		// Copied at build time, so the sub-command gets whatever mFromUid holds when the body is
		// built.
		subcommand.mFromUid = mFromUid;
		subcommand.writeBytes(baos);
	}

	@Override
	public String toString() {
		return super.toString()
				+ " -- businessType:"
				+ businessType
				+ " -- subCommand:"
				+ BusinessSubCommand.getCommandName(businessType,
						subcommand.mSubcommand) + "," + subcommand.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			PreLoginRequestCommand another = (PreLoginRequestCommand) o;
			result = businessType == another.businessType
					&& mToUid == another.mToUid
					&& subcommand.equals(another.subcommand);
		}
		return result;
	}

}
