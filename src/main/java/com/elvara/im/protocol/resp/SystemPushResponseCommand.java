/*
 * Decodes a system push in three parts: a fixed header, a business sub-command built from the rest
 * of the body, and a 4-byte timeout after it. The body is parsed only when mVersion equals
 * current_version, and otherwise every field keeps its default. If the sub-command cannot be
 * built, parsing stops early and timeout stays 0.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.KKException;

/**
 * 系统消息推送指令
 */
public class SystemPushResponseCommand extends ResponseCommand {

	/** 业务类型 */
	public int businessType;

	/** 消息id */
	public int msgId;

	/** 消息类型 */
	public int msgType;

	/** 超时 */
	public int timeout;

	public String msgData;

	public BusinessSubResponseCommand businessSubResponseCommand;

	/**
	 * Only responses whose mVersion equals this value get their body parsed.
	 */
	private static int current_version = 1;

	/** 接收者uid */
	public int toUid;

	public SystemPushResponseCommand(final byte[] raw) throws KKException {
		super(raw);
	}

	public boolean isCurrentVersion() {
		return mVersion == current_version;
	}

	@Override
	protected void parseBody() throws KKException {
		// 旧版本不解析
		if (!isCurrentVersion())
			return;
		int index = 0;
		// Header layout: uid is 4 bytes at 0, business type is 1 byte at 4, message id is 4 bytes
		// at 5, and message type is 1 byte at 9. The sub-command starts at offset 10.
		toUid = getIntData(mBody, index, 4);
		index += 4;
		businessType = getIntData(mBody, index, 1);
		index += 1;
		msgId = getIntData(mBody, index, 4);
		index += 4;
		msgType = getIntData(mBody, index, 1);
		index += 1;

		try {
			businessSubResponseCommand = BusinessSubResponseCommand
					.newSystemPushSubResponseCommand(index, mBody,
							businessType);
		} catch (final ArrayIndexOutOfBoundsException e) {
			// A short body is logged, not thrown, and leaves the sub-command null.
			Log.d("SystemPushResponseCommand", "command data is error", e);
		}

		if (businessSubResponseCommand == null) {
			Log.d("SystemPushResponseCommand",
					"businessSubResponseCommand is not exist");
			return;
		}
		businessSubResponseCommand.parseResponseData();

		// Skips 2 bytes plus mLength. With mLength 6, the timeout is read at offset 10 + 2 + 6 =
		// 18.
		index += 2 + businessSubResponseCommand.mLength;
		timeout = getIntData(mBody, index, 4);
	}

	@Override
	public String toString() {
		String subCommandName = "";
		String subCommand = "";
		if (businessSubResponseCommand != null) {
			subCommandName = BusinessSubResponseCommand
					.getSystemPushCommandName(businessSubResponseCommand
							.mSubcommand);
			subCommand = businessSubResponseCommand.toString();
		}
		return super.toString() + " -- businessType:" + businessType
				+ ", msgId:" + msgId + ", msgType:" + msgType + ",timeout:"
				+ timeout + ", msgData:" + msgData + "--subCommand:"
				+ subCommandName + "," + subCommand;
	}
}
