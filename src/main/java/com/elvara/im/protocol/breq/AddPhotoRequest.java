/*
 * Encodes the inherited sender uid, then the photo id through writeTLV2, then album id and message
 * id with length 4 each, in that fixed order. Equality requires all three constructor fields to
 * match on top of the base check.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddPhotoRequest extends BusinessSubRequestCommand {

	private String photoId;
	private int albumId;
	private int messageId;
	
	public AddPhotoRequest(String photoId,int albumId,int messageId) {
		super(1);
		this.photoId=photoId;
		this.albumId=albumId;
		this.messageId=messageId;
	}
	
	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		// mFromUid is inherited and not set by this constructor; whatever value the base object
		// holds when writeBody runs is what gets written.
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		writeTLV2(baos, photoId);
		baos.write(ProtocolUtil.intToByteArray(albumId, 4));
		baos.write(ProtocolUtil.intToByteArray(messageId, 4));

	}

	@Override
	public String toString() {
		return super.toString()+" -- fromUid:"+mFromUid+",photoId: "+photoId+",albumId:"+albumId
				+",messageId:"+messageId;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			AddPhotoRequest another = (AddPhotoRequest)o;
			// Album id, message id and photo id must all match; the photo id goes through
			// StringUtils.equals rather than a method call on the field itself.
			ret = (this.albumId == another.albumId && 
					this.messageId == another.messageId &&
					StringUtils.equals(this.photoId, another.photoId));
		}
		return ret && ret;
	}

}
