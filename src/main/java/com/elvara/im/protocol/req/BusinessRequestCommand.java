/*
 * Builds request command 27, which wraps a business sub-request. The body carries the sender uid,
 * the request id and the business type, and the sub-request then writes its own bytes after them.
 * The constructor copies the business type into the subcommand, and buildBody copies the sender
 * uid, so both pieces carry the same values.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.BusinessSubCommand;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BusinessRequestCommand extends RequestCommand {

	public int businessType;
	public BusinessSubRequestCommand subcommand;
	/**
	 * subcommand must not be null, because the constructor dereferences it at once to set
	 * mBusinessType.
	 */
	public BusinessRequestCommand(int businessType, BusinessSubRequestCommand subcommand) {
		super(27);
		this.businessType = businessType;
		this.subcommand = subcommand;
		this.subcommand.mBusinessType = businessType;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid)); // 4Byte
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2)); // 2Byte
		baos.write(ProtocolUtil.intToByteArray(businessType, 2));// 2Byte
		// The sender uid is copied just before the subcommand writes, so a uid set after
		// construction still reaches the sub-request bytes.
		subcommand.mFromUid = mFromUid;
		subcommand.writeBytes(baos);
	}

	@Override
	public String toString() {
		return super.toString()
				+ " -- businessType:" + businessType
				+ ", subCommand:" + BusinessSubCommand.getCommandName(businessType, subcommand.mSubcommand)
				+","+ subcommand.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		// The cast runs only after super.equals returned true. The business type, recipient uid
		// and the subcommand's own equals must then also match.
		boolean isEquale = super.equals(o);
		if (isEquale) {
			BusinessRequestCommand another = (BusinessRequestCommand) o;
			isEquale = businessType == another.businessType
					&& mToUid == another.mToUid
					&& subcommand.equals(another.subcommand);
		}
		return isEquale;
	}
	
	
	
	
	
	
}
