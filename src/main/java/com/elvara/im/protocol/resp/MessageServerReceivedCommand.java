/*
 * Decodes the server's acknowledgement that it received a sent message: the sender uid followed by
 * the 4-byte id of that message. For an error reply parseData sets msgId from the request id
 * instead. The no-argument constructor builds an empty instance with command code 5.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.KKException;

public class MessageServerReceivedCommand extends ResponseCommand {


    public int msgId;
    
    public MessageServerReceivedCommand(byte[] data) throws KKException {
        super(data);
    }

    public MessageServerReceivedCommand() {
        mCommand = 5;
    }

    @Override
    public String toString() {
        return super.toString() + " -- msgId:" + msgId;
    }

    @Override
    protected void parseData(byte[] data) throws KKException {
        super.parseData(data);
        if (isErrorResult()) {
            msgId = mIqId;
        }
    }
    
    @Override
    protected void parseBody() {
        
        if (mVersion < 2) {
            Log.w("MessageServerReceived", "Unexpected: message server received version should be larger then 1. Now it is - " + mVersion);
        }
        
        int index = 0;
        byte[] src = mBody;
        mFromUid = getIntData(src, index, 4);
        index += 4;
        
        msgId = getIntData(src, index, 4);
    }
}
