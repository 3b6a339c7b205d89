/*
 * Decodes push subcommand 3 with the same layout as the passive-match push: a 4-byte uid, then a
 * 2-byte length and the phone list text; a positive response code yields an error text, and only
 * version 1 is parsed.
 */
package com.elvara.im.protocol.sppush;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class FriendsReverseMatchPushResponse extends BusinessSubResponseCommand {
    public String phoneListStr;
    public int uid;

    private static int current_version = 1;

    public FriendsReverseMatchPushResponse(int cmd, int version, int errcode,
            byte[] body) {
        super(cmd, version, errcode);
        mSubcommand = 3;
        mBody = body;
    }

    public boolean isCurrentVersion() {
        return mVersion == current_version;
    }

    @Override
    public void parseResponseData() {

        // On error the body holds only the length-prefixed text, with the length at offset 0.
        if (mResponseCode > 0) {
            // only TLV3 format data, if ERROR occur!
            int len = getIntData(mBody, 0, 2);
            mErrorReason = ProtocolUtil.getStringData(mBody, 2, len);
            return;
        }

        if (isCurrentVersion()) {
            int index = 0;
            uid = getIntData(mBody, index, 4);
            index += 4;

            int len = getIntData(mBody, index, 2);
            index += 2;

            // The text starts at offset 6, after the uid and the length.
            phoneListStr = ProtocolUtil.getStringData(mBody, index, len);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ",uid:" + uid + ",phoneListStr:"
                + phoneListStr;
    }
}
