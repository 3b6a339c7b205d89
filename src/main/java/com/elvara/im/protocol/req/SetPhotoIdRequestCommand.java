/*
 * Builds the request that sends a photo identifier for the current user. The body is the sender
 * uid followed by the identifier written through writeTLV2, and equality adds the identifier to
 * the parent's check.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SetPhotoIdRequestCommand extends RequestCommand {

	public String photoId;

	public SetPhotoIdRequestCommand(String photoId) {
		super(43);
		mVersion = 3;
		this.photoId = photoId;
	}

	@Override
	public String toString() {
		return super.toString() + " -- " + photoId.toString();
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		writeTLV2(baos, photoId);
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = super.equals(o);
		// Because && short-circuits, the cast to SetPhotoIdRequestCommand runs only when
		// super.equals has already returned true.
		equals = equals
				&& photoId.equals(((SetPhotoIdRequestCommand) o).photoId);
		return equals;
	}
}
