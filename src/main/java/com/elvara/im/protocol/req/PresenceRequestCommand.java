/*
 * Builds a command-6 presence request: the sender and target uids, the target resource, and a
 * 1-byte show code mapped from the show string.
 */
package com.elvara.im.protocol.req;

import android.text.TextUtils;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.Command;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PresenceRequestCommand extends RequestCommand {

	public String show;

	public PresenceRequestCommand(String show) {
		super(6);
		this.show = show;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mToUid));
		baos.write(getResource(mToResource));
		baos.write(ProtocolUtil.intToByteArray(getShowValue(show), 1));
	}

	/**
	 * Maps "chat", "away", "dnd" and "xa" to the Command.Presence constants. Null, empty or any
	 * other string yields 0.
	 */
	private int getShowValue(String showStr) {
		int i = 0;
		if (!TextUtils.isEmpty(showStr)) {
			Integer showValue = 0;
			if ("chat".equals(showStr)) {
				showValue = Command.Presence.SHOW_CHAT;
			} else if ("away".equals(showStr)) {
				showValue = Command.Presence.SHOW_AWAY;
			} else if ("dnd".equals(showStr)) {
				showValue = Command.Presence.SHOW_DND;
			} else if ("xa".equals(showStr)) {
				showValue = Command.Presence.SHOW_XA;
			}
			i = showValue;
		}
		return i;
	}

	public boolean equals(Object o) {
		// The cast below assumes super.equals is true only for another PresenceRequestCommand.
		// Beyond that, equality requires the same target uid and the same show string.
		boolean result = super.equals(o);
		if (result) {
			PresenceRequestCommand another = (PresenceRequestCommand) o;
			result = mToUid == another.mToUid;
			result = result && StringUtils.equals(show, another.show);
		}
		return result;
	}

}
