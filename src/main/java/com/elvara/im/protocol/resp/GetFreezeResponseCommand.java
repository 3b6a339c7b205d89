/*
 * Decodes a freeze-status reply body as two 4-byte integers read back to back. The first integer
 * goes into the inherited sender uid field and the second into mFrozenSeconds.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class GetFreezeResponseCommand extends ResponseCommand {

    public int mUid;
    public int mFrozenSeconds;
    
    public GetFreezeResponseCommand(byte[] data) throws KKException {
        super(data);
    }
    
    @Override
    protected void parseBody() {
        // The fields sit at offsets 0 and 4, so the body spans 8 bytes.
        int startIndex = 0;
        mFromUid = getIntData(mBody, startIndex, 4);
        startIndex += 4;
        
        mFrozenSeconds = getIntData(mBody, startIndex, 4);
        startIndex += 4;
        
    }

    @Override
    public String toString() {
        return super.toString() + " -- mUid:" + mUid + ",mFrozenSeconds:" + mFrozenSeconds;
    }
}
