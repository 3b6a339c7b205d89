/*
 * Represents a password-change reply whose body is not read, so only the inherited header fields
 * get set.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class ModefyPasswordResponseCommand extends ResponseCommand {
    
    public ModefyPasswordResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() {
       
    }
}
