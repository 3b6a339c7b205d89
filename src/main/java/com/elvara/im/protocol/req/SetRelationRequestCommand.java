/*
 * Builds a relation request for one friend uid, carrying a remark name, a group name and a
 * one-byte source type. Each name is written as a two-byte UTF-8 byte length followed by its
 * bytes, or as a bare zero length when the name is null or empty. Equality and hashCode add only
 * the friend uid to the parent's, so two requests for the same friend match even when their names
 * differ.
 */
package com.elvara.im.protocol.req;

import android.text.TextUtils;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SetRelationRequestCommand extends RequestCommand {

	/**
	 * The constructor never sets iqId, so it is written as 0 unless a caller assigns it before
	 * buildBody runs.
	 */
	public int iqId;
	public String remarkName, groupName;
	public int fromType;

	public SetRelationRequestCommand(int friendUid, String remarkName, String groupName,
			int fromType) {
		super(10);
		mToUid = friendUid;

		this.remarkName = remarkName;
		this.groupName = groupName;
		this.fromType = fromType;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(mToUid));
		baos.write(getResource(null));
		baos.write(ProtocolUtil.intToByteArray(iqId, 2));

		if (TextUtils.isEmpty(remarkName)) {
			baos.write(ProtocolUtil.intToByteArray(0, 2));
		} else {
			byte[] remarkNameByts = remarkName.getBytes("UTF-8");
			// The length is the UTF-8 byte count, not the char count: a name of two Chinese
			// characters takes 3 bytes each and writes a length of 6.
			baos.write(ProtocolUtil.intToByteArray(remarkNameByts.length, 2));
			baos.write(remarkNameByts);
		}

		if (TextUtils.isEmpty(groupName)) {
			baos.write(ProtocolUtil.intToByteArray(0, 2));
		} else {
			byte[] groupNameByts = groupName.getBytes("UTF-8");
			baos.write(ProtocolUtil.intToByteArray(groupNameByts.length, 2));
			baos.write(groupNameByts);
		}

		baos.write(ProtocolUtil.intToByteArray(fromType, 1));
	}

	@Override
	public String toString() {
		return super.toString() + " -- friendUid:" + mToUid + ", remarkName:"
				+ remarkName + ", groupName:" + groupName + ", fromType:"
				+ fromType;
	}

	@Override
	public int hashCode() {
		// The hash uses only the fields that equals compares, so equal commands hash the same.
		return new HashCodeBuilder(47, 57).append(mToUid)
				.appendSuper(super.hashCode()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = super.equals(o);
		equals = equals
				&& (mToUid == ((SetRelationRequestCommand) o).mToUid);
		return equals;
	}
}
