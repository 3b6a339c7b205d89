/*
 * Writes a caller-supplied device description as the entire body via writeTLV3, where most sibling
 * requests use writeTLV2 or fixed-length fields.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DeviceInfoRequest extends BusinessSubRequestCommand {
	private String mDeviceInfo;

	public DeviceInfoRequest(String deviceInfo) {
		super(3);
		mDeviceInfo = deviceInfo;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV3(baos, mDeviceInfo);

	}

	@Override
	public String toString() {
		return super.toString() + " -- DeviceInfo:" + mDeviceInfo;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is the base check alone, so the device text does not affect it.
		boolean ret = false;
		ret = super.equals(o);
		return ret && ret;
	}

}
