/*
 * Decodes push subcommand 4, which reports two one-byte binding flags; a positive response code
 * switches the body to an error text instead, and a version other than 1 leaves both flags at 0.
 */
package com.elvara.im.protocol.sppush;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class EmailBindNoticePushResponse extends BusinessSubResponseCommand {
    public int emailBind;
    public int email2Bind;

    private static int current_version = 1;

    public EmailBindNoticePushResponse(int cmd, int version, int errcode,
            byte[] body) {
        super(cmd, version, errcode);
        mSubcommand = 4;
        mBody = body;
    }

    public boolean isCurrentVersion() {
        return mVersion == current_version;
    }

    @Override
    public void parseResponseData() {

        // Error layout is a 2-byte text length at offset 0, with the text starting at offset 2.
        if (mResponseCode > 0) {
            // only TLV3 format data, if ERROR occur!
            int len = getIntData(mBody, 0, 2);
            mErrorReason = ProtocolUtil.getStringData(mBody, 2, len);
            return;
        }

        if (isCurrentVersion()) {
            int index = 0;
            // The flags sit at offsets 0 and 1, one byte each.
            emailBind = getIntData(mBody, index, 1);
            index += 1;
            email2Bind = getIntData(mBody, index, 1);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ",emailBind:" + emailBind + ",email2Bind:"
                + email2Bind;
    }
}
