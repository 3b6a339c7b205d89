/*
 * Base for parsed sub-command replies; subclasses implement parseResponseData.
 */
package com.elvara.im.protocol;

import com.elvara.im.protocol.simpresp.GetFacePackResponse;
import com.elvara.im.protocol.simpresp.GetKD2KBResponse;
import com.elvara.im.protocol.simpresp.GetScoreResponse;

public abstract class SimpleSubResponseCommand extends SimpleSubCommand {
	

	public  abstract void parseResponseData();

	
	
	/**
	 * Copies bodyData from offset to its end into a new array, then picks a subclass by command
	 * and subCommand. Only command 34 with sub-command 1, 2 or 6 yields an instance, and any other
	 * pair returns null. An offset past the array length throws.
	 */
	public static SimpleSubResponseCommand newSimpleSubResponseCommand(int offset, int command, int subCommand, byte[] bodyData) {
		int len = bodyData.length - offset;
		byte[] data = new byte[len];
		System.arraycopy(bodyData, offset, data, 0, len);
		
		SimpleSubResponseCommand ret = null;
		
		switch(command) {
		// UserScore
		case 34:
			switch (subCommand) {
			case 1:
				ret = new GetScoreResponse(data);
				
				break;
			case 2:
				ret = new GetKD2KBResponse(data);
				break;
				
			case 6:
				ret = new GetFacePackResponse(data);
				break;
			
			}
			
			break;
		
		}
		
		return ret;
		
	}

	@Override
	public String toString() {
		
		return super.toString();
	}
	
	
}
