/*
 * Decodes an info reply whose layout depends on a one-byte sub-command. The body holds the sender
 * uid, the sub-command and a request id, then an optional id field and a length-prefixed payload.
 * The width of the optional field follows the sub-command, and every later offset shifts with it.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class GetInfoResponseCommand extends ResponseCommand {

    public int mSubCmd;
    public int mReqTypeOrUid;
    public String mRespInfo;
    
    public GetInfoResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() {
        int startIndex = 0;
        mFromUid = getIntData(mBody, startIndex, 4);
        startIndex += 4;
        
        mSubCmd = getIntData(mBody, startIndex, 1);
        startIndex += 1;
        
        mIqId = getIntData(mBody, startIndex, 2);
        startIndex += 2;
        
        // Sub-command 1 carries a 2-byte request type and 2 carries a 4-byte uid. Any other value
        // reads nothing here, so the length prefix starts right after the request id, at offset 7.
        if(mSubCmd == 1) {
            mReqTypeOrUid = getIntData(mBody, startIndex, 2);
            startIndex += 2;
        } else if(mSubCmd == 2) {
            mReqTypeOrUid = getIntData(mBody, startIndex, 4);
            startIndex += 4;
        } 
        
        // A zero length leaves mRespInfo null. With sub-command 2, for example, the prefix sits at
        // offset 11 and the payload starts at 13.
        int len = getIntData(mBody, startIndex, 2);
        startIndex += 2;
        if(len > 0) {
            mRespInfo = getTLV3Data(mBody, startIndex, len);
            startIndex += len;
        }
        
    }

    @Override
    public String toString() {
        return super.toString() + " -- SubCommand:" + mSubCmd + ",ReqTypeOrUid:" + mReqTypeOrUid + ",RespInfo:" + mRespInfo;
    }

}
