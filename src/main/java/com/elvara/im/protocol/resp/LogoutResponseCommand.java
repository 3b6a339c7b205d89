/*
 * Represents a logout reply whose body parseBody leaves unread, keeping only the inherited header
 * fields.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class LogoutResponseCommand extends ResponseCommand {

    public LogoutResponseCommand(byte[] data) throws KKException {
        super(data);
    }
    
    @Override
    protected void parseBody() throws KKException {
    }
}
