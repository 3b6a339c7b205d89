/*
 * Serializes a ServerProfile into a request body. buildBody writes fixed-width integers and
 * writeTLV2 fields in one fixed order, and the receiver must read them back in that same order.
 * Equality extends the parent's check with the profile's own equals.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.model.ServerProfile;
import com.elvara.im.utils.XmppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SetProfileRequestCommand extends RequestCommand {

	public ServerProfile serverProfile;

	public SetProfileRequestCommand(ServerProfile serverProfile) {
		super(23);
		mVersion = 3;
		this.serverProfile = serverProfile;
	}

	public String toString() {
		return super.toString() + " -- " + serverProfile.toString();
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		// mIqId is written in two bytes, between two copies of the sender uid.
		baos.write(ProtocolUtil.intToByteArray(mIqId, 2));

		baos.write(ProtocolUtil.intToByteArray(mFromUid));

		writeTLV2(baos, serverProfile.vid);

		// A two-byte zero sits between vid and nickName; dropping it would shift every later field
		// by two bytes.
		baos.write(ProtocolUtil.intToByteArray(0, 2));

		writeTLV2(baos, serverProfile.nickName);

		baos.write(ProtocolUtil.intToByteArray(serverProfile.sex, 1));

		writeTLV2(baos, serverProfile.school);

		baos.write(ProtocolUtil.intToByteArray(serverProfile.birth));

		writeTLV2(baos, serverProfile.description);

		baos.write(ProtocolUtil.intToByteArray(serverProfile.gtdYear, 2));
		writeTLV2(baos, serverProfile.email);

		baos.write(ProtocolUtil.intToByteArray(serverProfile.constellation, 1));

		// The photo ids go through XmppUtil.removeInvalidPhotoFileId, so the sent value can differ
		// from serverProfile.photoids.
		writeTLV2(baos, XmppUtil.removeInvalidPhotoFileId(serverProfile.photoids));
		writeTLV2(baos, serverProfile.exinfo);
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = super.equals(o);
		equals = equals
				&& serverProfile.equals(((SetProfileRequestCommand) o).serverProfile);
		return equals;
	}
}
