/*
 * Builds a command-35, version-3 registration request from public fields that the caller fills in.
 * The body is a fixed sequence of 1-byte codes and writeTLV2 strings.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QuickRegistrationRequestCommand extends RequestCommand {

	public int type;

	public String value;

	public String password;

	public String regCode;

	public String apkSource;

	public String apkVersion;

	public String token;

	public int platfromType;

	public int isSystemInstalled;

	public String uuid;

	public QuickRegistrationRequestCommand() {
		super(35);
		mVersion = 3;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		// Field order is the wire order: type, value, password, regCode, apkSource, apkVersion,
		// platform byte, token, install flag, uuid. Reordering these lines changes the message.
		baos.write(ProtocolUtil.intToByteArray(type, 1));
		writeTLV2(baos, value);
		writeTLV2(baos, password);
		writeTLV2(baos, regCode);
		writeTLV2(baos, apkSource);
		writeTLV2(baos, apkVersion);
		baos.write(ProtocolUtil.intToByteArray(platfromType, 1));
		writeTLV2(baos, token);
		baos.write(ProtocolUtil.intToByteArray(isSystemInstalled, 1));
		writeTLV2(baos, uuid);
	}

	@Override
	public String toString() {
		// Password, token and uuid are masked in the text form.
		return super.toString() + " -- regCode:" + regCode + ",type:" + type
				+ ",value:" + value + ",password:***" + ",apkSource:"
				+ apkSource + ",apkVersion:" + apkVersion + ",platfromType:"
				+ platfromType + ",isSystemInstalled:" + isSystemInstalled
				+ ", token:***" + ", Uuid:***";
	}
}
