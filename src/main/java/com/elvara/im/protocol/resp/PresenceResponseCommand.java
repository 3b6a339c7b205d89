/*
 * Decodes a presence update: the sender uid, a 4-byte resource, one-byte show and type codes, and
 * an optional length-prefixed status text.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.Command;
import com.elvara.im.protocol.KKException;

public class PresenceResponseCommand extends ResponseCommand {

	public int mShow;
	public int mType;
	public String mContent;
	
	public PresenceResponseCommand(byte[] data) throws KKException {
		super(data);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		mFromUid = getIntData(mBody, index, 4);
		index += 4;
		mFromResource = getStringData(mBody, index, 4);
		index += 4;
		mShow = getIntData(mBody, index, 1);
		index += 1;
		mType = getIntData(mBody, index, 1);
		index += 1;
		
		// The length prefix sits at offset 10 and the text at offset 12. A zero length leaves
		// mContent null.
		int len = getIntData(mBody, index, 2);
		index += 2;
		if (len > 0) {
			mContent = getStringData(mBody, index, len);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " -- mShow:" + mShow + ", mType:" + mType
				+ ", mContent:" + mContent;
	}

	/**
	 * Maps a show code to its name by comparing it against the Command.Presence constants. A code
	 * matching none of them gives an empty string.
	 */
	@SuppressWarnings("unused")
    private String getShow(Integer show) {
		String showValue = "";
		if (show == Command.Presence.SHOW_CHAT) {
			showValue = "chat";
		} else if (show == Command.Presence.SHOW_AWAY) {
			showValue = "away";
		} else if (show == Command.Presence.SHOW_DND) {
			showValue = "dnd";
		} else if (show == Command.Presence.SHOW_XA) {
			showValue = "xa";
		}
		return showValue;
	}

}
