/*
 * Sends the inherited sender uid with length 4 followed by the photo id through writeTLV2.
 * Equality and hashing both key on the photo id on top of the base class.
 */
package com.elvara.im.protocol.breq;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DelPhotoRequest extends BusinessSubRequestCommand {

	private String photoId;

	public DelPhotoRequest(int fromUid, String photoId, int albumId) {
		super(2);
		this.photoId = photoId;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		writeTLV2(baos, photoId);
	}

	@Override
	public String toString() {
		return super.toString() + " -- fromUid:" + mFromUid + ",photoId: "
				+ photoId;
	}

	@Override
	public int hashCode() {
		// Seeds 83 and 93 are odd as HashCodeBuilder requires; appendSuper ties this hash to the
		// base hashCode, which must agree with the base equals for equal objects to hash alike.
		return new HashCodeBuilder(83, 93).append(photoId)
				.appendSuper(super.hashCode()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			DelPhotoRequest another = (DelPhotoRequest) o;
			ret = StringUtils.equals(this.photoId, another.photoId);
		}
		return ret && ret;
	}

}
