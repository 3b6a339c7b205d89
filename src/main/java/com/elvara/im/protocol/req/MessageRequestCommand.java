/*
 * Builds a command-7, version-3 chat message body. buildBody first normalises id to the form
 * type_sequence or type_tmpId. It then derives msgType and either msgSequence or tmpId, adjusts
 * msgType for received and final messages, and writes the addressing fields, two TLV strings and,
 * optionally, an embedded active chat state. A missing target, null id or malformed id logs or
 * returns early without writing anything.
 */
package com.elvara.im.protocol.req;

import com.elvara.common.log.Log;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MessageRequestCommand extends RequestCommand {

	private static final String TAG = "MessageRequestCommand";

	private static final long serialVersionUID = 5797112544837808209L;

	public int msgType;

	public String id;

	public String tmpId;

	public String msgContent;

	public boolean requestReceivedResponse = true;

	public boolean isReceived = false;

	public int chatType = 1;

	public long msgSequence = 0;

	public boolean withActiveState = false;

	private boolean isFinal;

	public MessageRequestCommand(int uid, boolean isReceived) {
		super(7);
		mVersion = 3;
		mToUid = uid;
		this.isReceived = isReceived;
	}

	public MessageRequestCommand(int uid, boolean isReceived, boolean isFinal) {
		this(uid, isReceived);
		this.isFinal = isFinal;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		if (mToUid == 0) {
			Log.e(TAG, "No toUid for message");
			return;
		}

		// Normalisation rewrites id itself, and the # is stripped before the dash split. For
		// example, "3_1700-2#" becomes "3_1700-2" and then "3_1700".
		if (id != null && id.endsWith("#")) {
			id = id.substring(0, id.length() - 1);
		}

		if (id != null && id.contains("-")) {
			String[] ids = id.split("-");
			id = ids[0];
		}

		if (id == null) {
			return;
		}

		String[] ids = id.split("_");

		if (ids.length != 2) {
			Log.e(TAG, "Invalid msg id/type - " + id);
			return;
		}

		// A received id of 10 or 12 characters whose second part is not numeric carries a tmpId
		// instead of a sequence. For example, "5_abcdefgh" gives msgType 5 and tmpId "abcdefgh". A
		// non-numeric type here throws, because this call is outside the try.
		if ((id.length() == 10 || id.length() == 12) && isReceived
				&& !isDigital(ids[1])) {
			msgType = Integer.valueOf(ids[0]);
			tmpId = ids[1];
		} else {
			try {
				msgType = Integer.valueOf(ids[0]);
				msgSequence = Long.valueOf(ids[1]);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Invalid msg id/type - " + id);
				return;
			}
		}

		// Received messages add 200 to the type, so type 5 becomes 205. They also clear
		// requestReceivedResponse, which skips the flag below.
		if (isReceived) {
			msgType += 200;
			requestReceivedResponse = false;

		}

		// Setting bit 0x80 turns type 3 into 131. Types of 128 or more are left unchanged.
		if (requestReceivedResponse && msgType < 128) {
			msgType |= 0x80;
		}
		// A final message overrides every earlier adjustment with 0xFF.
		if (isFinal) {
			msgType = 0xFF;
		}

		if (msgContent == null) {
			msgContent = "";
		}

		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mToUid));
		baos.write(getResource(mToResource));
		baos.write(ProtocolUtil.intToByteArray(chatType, 1));
		baos.write(ProtocolUtil.intToByteArray(msgType, 1));
		baos.write(ProtocolUtil.intToByteArray((int) msgSequence, 4));
		writeTLV2(baos, msgContent);
		writeTLV2(baos, tmpId);
		if (withActiveState) {
			ChatStateRequestCommand activeChatState = new ChatStateRequestCommand(
					"active");
			baos.write(activeChatState.buildAndReturnBody());
		}

	}

	private boolean isDigital(String s) {
		boolean b = false;
		try {
			Long.parseLong(s);
			b = true;
		} catch (NumberFormatException e) {
		}
		return b;
	}

	@Override
	public String toString() {
		return super.toString() + " -- msgType:" + msgType + ", id:" + id
				+ ", isFinal:" + isFinal + ", withActiveState:"
				+ withActiveState + ", msgContent:" + msgContent;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(45, 55).append(msgSequence).append(mToUid)
				.append(msgType).append(msgContent).appendSuper(super.hashCode())
				.toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if (result) {
			MessageRequestCommand another = (MessageRequestCommand) o;
			result = msgSequence == another.msgSequence
					&& mToUid == another.mToUid && msgType == another.msgType
					&& StringUtils.equals(msgContent, another.msgContent);
		}
		return result;
	}

}
