/*
 * Parses a business response whose body opens with the sender uid, the request id and the business
 * type. The bytes from offset 8 go to the factory in BusinessSubResponseCommand, which picks a
 * sub-response by business type, and that sub-response then parses itself. toString names the
 * sub-command through the same business type.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.KKException;

public class BusinessResponseCommand extends ResponseCommand {

	public int businessType;
	public BusinessSubResponseCommand subcommand;

	public BusinessResponseCommand(byte[] msgData) throws KKException {
		super(msgData);
	}

	@Override
	protected void parseBody() throws KKException {

		int startIndex = 0;
		mFromUid = getIntData(mBody, startIndex, 4);
		startIndex += 4;

		mIqId = getIntData(mBody, startIndex, 2);
		startIndex += 2;

		businessType = getIntData(mBody, startIndex, 2);
		startIndex += 2;

		try {
			subcommand = BusinessSubResponseCommand.newBusinessSubResponseCommand(startIndex, this.mBody,
					businessType);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d("BusinessSubResponseCommand", "command data is error", e);
		}

		if (subcommand == null) {
			Log.d("BusinessSubResponseCommand", "businessSubResponseCommand is not exist");
		} else {
			subcommand.parseResponseData();
		}

	}

	public String toString() {
		String subCommandName = "";
		String subCommandStr = "";
		if (subcommand != null) {
			subCommandName = BusinessSubResponseCommand.getCommandName(businessType,
					subcommand.mSubcommand);
			subCommandStr = subcommand.toString();
		}

		return super.toString() + " -- businessType:" + businessType + ", subCommand:" + subCommandName + ","
				+ subCommandStr;
	}

}
