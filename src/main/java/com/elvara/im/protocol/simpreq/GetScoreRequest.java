/*
 * Builds simple-request sub-command 1, which carries user ids as a 2-byte count followed by one
 * 4-byte value per uid. Two requests are equal when the base comparison holds and their uid arrays
 * match element by element.
 */
package com.elvara.im.protocol.simpreq;

import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.SimpleSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 请求某个/某些用户和被自己的分数
 */
public class GetScoreRequest extends SimpleSubRequestCommand {
	/** 请求某个/某些用户和被自己的分数 */
	private int[] uids;

	public GetScoreRequest(final int[] uids) {
		mSubCommand = 1;
		this.uids = uids;
	}

	@Override
	public void writeBody(final ByteArrayOutputStream baos)
			throws IOException {
		// 2:请求分数的用户id个数 后接各4字节的Uid，如果为0则只有此2Byte
		if (uids == null || uids.length == 0) {
			// Null and empty arrays both write only a zero count.
			baos.write(ProtocolUtil.intToByteArray(0, 2));
		} else {
			int count = uids.length;
			// For three uids, the body is 2 + 3 × 4 = 14 bytes.
			baos.write(ProtocolUtil.intToByteArray(count, 2));
			for (int i = 0; i < count; i++)
				baos.write(ProtocolUtil.intToByteArray(uids[i], 4));
		}
	}

	@Override
	public String toString() {
		return super.toString() + " -- uids:" + Arrays.toString(uids);
	}

	@Override
	public boolean equals(final Object o) {
		boolean result = super.equals(o);
		if (result) {
			final GetScoreRequest another = (GetScoreRequest) o;
			result = result && Arrays.equals(uids, another.uids);
		}
		return result;
	}
}
