/*
 * Decodes a remove-relation reply, reading only the 2-byte request id at the start of the body.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class RemoveRelationResponseCommand extends ResponseCommand {
    
    public RemoveRelationResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() {
        int index = 0;
        mIqId = getIntData(mBody, index, 2);
    }
}
