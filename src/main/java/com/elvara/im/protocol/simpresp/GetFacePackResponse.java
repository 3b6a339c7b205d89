/*
 * Decodes a sub-response body that carries one integer, the kMoney balance, read from the first
 * four bytes.
 */
package com.elvara.im.protocol.simpresp;

import com.elvara.im.protocol.SimpleSubResponseCommand;

public class GetFacePackResponse extends SimpleSubResponseCommand{

    public int kMoney;
    private byte[] mBody;

    public GetFacePackResponse(byte[] body) {
        mBody = body;
    }

    public String toString() {
        return super.toString() + " -- kMoney:" + kMoney;
    }

    public void parseResponseData() {
        int index = 0;

        // Offset 0, width 4; any later bytes in the body are ignored.
        kMoney = getIntData(mBody, index, 4);
        index += 4;
    }
}
