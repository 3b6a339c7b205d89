/*
 * Decodes a pre-login reply: the sender uid, a request id and a business type.
 * BusinessSubResponseCommand then picks a sub-response from that type and hands it the remaining
 * bytes. The sub-response starts at offset 8 and parses its own data, and toString adds its name
 * and detail when one was built.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.KKException;

public class PreLoginResponseCommand  extends ResponseCommand {

	public int  fromUid;
	public int  businessType;
	public BusinessSubResponseCommand businessSubResponseCommand;

	public PreLoginResponseCommand(byte[] data) throws KKException {
		super(data);
	}

	@Override
	protected void parseBody() throws KKException{
		int index = 0;
		fromUid = getIntData(mBody, index, 4);
		index += 4;
		mIqId = getIntData(mBody, index, 2);
		index += 2;
		businessType = getIntData(mBody, index, 2);
		index += 2;
		// An out-of-bounds read while building the sub-response is logged, and the sub-response
		// stays null instead of the whole reply failing.
		try {
			businessSubResponseCommand = BusinessSubResponseCommand.newBusinessSubResponseCommand(index, mBody, businessType);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d("PreLoginResponseCommand", "command data is error", e);
		}
		
		// A null value covers both the caught failure and a factory that returned nothing; in
		// either case no sub-response parsing runs.
		if(businessSubResponseCommand == null) {
			Log.d("PreLoginResponseCommand", "businessSubResponseCommand is not exist");
		} else {
			businessSubResponseCommand.parseResponseData();
		}
	
	}

	@Override
	public String toString() {
        // Empty strings keep the output readable when no sub-response exists.
        String businessSubResponseName = "";
        String businessSubResponseDetail = "";
        if (businessSubResponseCommand != null) {
            businessSubResponseName = BusinessSubResponseCommand.getCommandName(businessType,
                    businessSubResponseCommand.mSubcommand);
            businessSubResponseDetail = businessSubResponseCommand.toString();
        }

        return super.toString() + " -- businessType:" + businessType + ", fromUid:" + fromUid
                + ", iqid:" + mIqId + ", subCommand:" + businessSubResponseName
                + " -- subCommandDetail:: " + businessSubResponseDetail;
	}
}
