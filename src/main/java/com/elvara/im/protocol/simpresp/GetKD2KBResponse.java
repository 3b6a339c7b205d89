/*
 * Decodes a sub-response body holding two 4-byte integers: score at offset 0, then kMoney at
 * offset 4, so the body needs at least eight bytes.
 */
package com.elvara.im.protocol.simpresp;

import com.elvara.im.protocol.SimpleSubResponseCommand;

public class GetKD2KBResponse extends SimpleSubResponseCommand{

    public int kMoney;
    public int score;
    private byte[] mBody;

    public GetKD2KBResponse(byte[] body) {
        mBody = body;
    }

    public String toString() {
        return super.toString() + " -- score:" + score + ",kMoney:" + kMoney;
    }

    public void parseResponseData() {
        int index = 0;

        score =  getIntData(mBody, index, 4);
        index += 4;
        kMoney = getIntData(mBody, index, 4);
        index += 4;
    }
}
