/*
 * Decodes a batch profile reply. It reads a request id, then a one-byte count of uids the server
 * could not resolve followed by those uids, then a one-byte count of profile records.
 * ServerProfile decodes each record: it is handed the current offset and the reply's version, and
 * it reports where the next record begins.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.model.ServerProfile;

import java.util.Arrays;

public class GetProfileResponseCommand extends ResponseCommand {
	public ServerProfile[] serverProfile;
	public int errorCount;
	public int[] errorUid;
	public int correctCount;

	public GetProfileResponseCommand(byte[] data) throws KKException {
		super(data);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		byte[] src = mBody;

		mIqId = getIntData(src, index, 2);
		index += 2;
		errorCount = getIntData(src, index, 1);
		index += 1;

		// With a zero count errorUid stays null. Each listed uid takes 4 bytes, so three failures
		// consume 12 bytes before the next count.
		if (errorCount > 0) {
			errorUid = new int[errorCount];
			for (int i = 0; i < errorCount; i++) {
				errorUid[i] = getIntData(src, index, 4);
				index += 4;
			}
			Log.v("GetProfile", "Error Uids:" + Arrays.toString(errorUid));
		}

		correctCount = getIntData(src, index, 1);
		index += 1;

		// A zero count leaves serverProfile null, which toString treats as having no records to
		// print.
		if (correctCount > 0) {
			Log.v("GetProfile", "Correct count:" + correctCount);
			serverProfile = new ServerProfile[correctCount];
			for (int i = 0; i < correctCount; i++) {
				serverProfile[i] = ServerProfile.newServerProfile(index, src,
						this.mVersion);
				// Records vary in length, so the next offset comes from the parsed record rather
				// than from a fixed stride.
				index = serverProfile[i].nextIndex;
			}
		}
	}

	@Override
	public String toString() {
		if (serverProfile == null)
			return super.toString();
		return super.toString() + " -- " + Arrays.toString(serverProfile);
	}
}
