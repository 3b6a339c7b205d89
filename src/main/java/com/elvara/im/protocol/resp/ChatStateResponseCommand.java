/*
 * Parses a chat-state notice made of the sender uid, a four-byte resource and a one-byte status.
 * It maps the status to a text label kept in state.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.Command;
import com.elvara.im.protocol.KKException;

/**
 * 聊天状态
 * 
 */
public class ChatStateResponseCommand extends ResponseCommand {

	public String state;
	private int chatStatus;

	public ChatStateResponseCommand(byte[] msgData) throws KKException {
		super(msgData);
	}

	public String toString() {
		return super.toString() + " -- chatstate:" + state;
	}

	@Override
	protected void parseBody() {
		int startIndex = 0;
		mFromUid = getIntData(mBody, startIndex, 4);
		startIndex += 4;

		mFromResource = getResource(mBody, startIndex, 4);
		startIndex += 4;

		chatStatus = getIntData(mBody, startIndex, 1);
		startIndex += 1;
		state = getChatStatus(chatStatus);
	}

	/**
	 * Maps each known Command.ChatStatus constant to a label, with PAUSED giving "pause". Any
	 * value that matches no constant falls back to "active", the same label ACTIVE gets.
	 */
	public static String getChatStatus(Integer chatStatus) {
		return (Command.ChatStatus.CHAT_STATUS_ACTIVE == chatStatus) ? "active" : (Command.ChatStatus.CHAT_STATUS_INACTIVE == chatStatus) ? "inactive"
				: (Command.ChatStatus.CHAT_STATUS_GONE == chatStatus) ? "gone" : (Command.ChatStatus.CHAT_STATUS_COMPOSING == chatStatus) ? "composing"
						: (Command.ChatStatus.CHAT_STATUS_PAUSED == chatStatus) ? "pause" : "active";
	}
}
