/*
 * Builds a request that reports back on a list of system push entries. The entries follow a
 * two-byte count, each as a record with a fixed layout. Equality adds a list comparison through
 * CollectionUtils.ListEqual to the parent's check.
 */
package com.elvara.im.protocol.req;

import com.elvara.common.utils.CollectionUtils;
import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.model.SystemPushReturn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SystemPushReturnRequestCommand extends RequestCommand {

	public ArrayList<SystemPushReturn> systemPushReturns;

	public SystemPushReturnRequestCommand(
			ArrayList<SystemPushReturn> systemPushReturns) {
		super(32);
		this.systemPushReturns = systemPushReturns;
		mVersion = 2;
	}

	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));

		// A null list and an empty list both give a count of 0 and no records, so the body is then
		// only the uid and the zero count.
		int size = 0;
		if (null != systemPushReturns && systemPushReturns.size() > 0) {
			size = systemPushReturns.size();
		}
		baos.write(ProtocolUtil.intToByteArray(size, 2));

		if (size > 0) {
			for (int i = 0; i < size; i++) {
				SystemPushReturn systemPushReturn = systemPushReturns.get(i);

				// Each record is businessType (1 byte), msgId (4 bytes), msgType (1 byte) and
				// userOpt (1 byte), then exinfo through writeTLV2.
				baos.write(ProtocolUtil.intToByteArray(
						systemPushReturn.businessType, 1));
				baos.write(ProtocolUtil.intToByteArray(systemPushReturn.msgId, 4));
				baos.write(ProtocolUtil.intToByteArray(
						systemPushReturn.msgType, 1));
				baos.write(ProtocolUtil.intToByteArray(
						systemPushReturn.userOpt, 1));

				writeTLV2(baos, systemPushReturn.exinfo);
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", SystemPushReturns:" + systemPushReturns;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = super.equals(o);
		equals = equals
				&& new CollectionUtils.ListEqual<SystemPushReturn>().equals(
						systemPushReturns, ((SystemPushReturnRequestCommand) o).systemPushReturns);
		return equals;
	}
}
