/*
 * Builds a command-39 report request: the sender uid, a 2-byte serial number passed by the caller,
 * a 1-byte report type, and the value string via writeTLV2. Equality also requires the same serial
 * number, report type and value.
 */
package com.elvara.im.protocol.req;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReportRequestCommand extends RequestCommand {

	private final int reportType;

	private final String value;

	private final int serialNo;

	public ReportRequestCommand(int serialNo, int reportType, String value) {
		super(39);
		this.reportType = reportType;
		this.value = value;
		this.serialNo = serialNo;
	}

	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(mFromUid));
		baos.write(ProtocolUtil.intToByteArray(serialNo, 2));
		baos.write(ProtocolUtil.intToByteArray(reportType, 1));
		writeTLV2(baos, value);
	}

	@Override
	public String toString() {
		return super.toString() + " -- serialNo:" + serialNo + ", reportType:"
				+ reportType + ", value:" + value;
	}

	@Override
	public boolean equals(Object o) {
		// The cast below assumes super.equals is true only for another ReportRequestCommand.
		boolean result = super.equals(o);
		if (result) {
			ReportRequestCommand another = (ReportRequestCommand) o;
			result = serialNo == another.serialNo
					&& reportType == another.reportType
					&& StringUtils.equals(value, another.value);
		}
		return result;
	}

}
