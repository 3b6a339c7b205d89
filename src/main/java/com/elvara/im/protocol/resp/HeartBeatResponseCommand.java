/*
 * Represents a heartbeat reply that carries no body fields, so only the inherited header parsing
 * applies to it.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class HeartBeatResponseCommand extends ResponseCommand {

    public HeartBeatResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() throws KKException {
        // do nothing
    }

}
