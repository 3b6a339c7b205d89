/*
 * Decodes push subcommand 1, whose body is one length-prefixed value: an error text when the
 * response code is positive, otherwise friend profile data, parsed only for version 1.
 */
package com.elvara.im.protocol.sppush;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class FriendsRecommendPushResponse extends BusinessSubResponseCommand {
    public String friendsProfileStr;

    private static int current_version = 1;

    public FriendsRecommendPushResponse(int cmd, int version, int errcode,
            byte[] body) {
        super(cmd, version, errcode);
        mSubcommand = 1;
        mBody = body;
    }

    public boolean isCurrentVersion() {
        return mVersion == current_version;
    }

    @Override
    public void parseResponseData() {
        int index = 0;

        // Both layouts begin with this 2-byte length, so it is read before the error check and the
        // value always starts at offset 2.
        int len = getIntData(mBody, index, 2);
        index += 2;

        if (mResponseCode > 0) {
            // only TLV3 format data, if ERROR occur!
            mErrorReason = ProtocolUtil.getStringData(mBody, index, len);
            return;
        }

        if (isCurrentVersion()) {
            // Profile data goes through getTLV3Data, unlike the plain string read on error.
            friendsProfileStr = getTLV3Data(mBody, index, len);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ",friendsProfileStr:"
                + friendsProfileStr;
    }
}
