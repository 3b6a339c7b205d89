package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * loggedIn is set unless the server answered with an error reply.
 */
public class LoginResponseCommand extends ResponseCommand {
    
    public boolean loggedIn;
    
    public LoginResponseCommand(byte[] data) throws KKException {
        super(data);
        loggedIn = !isErrorResult();
    }

    @Override
    protected void parseBody() {
        // do nothing
    }
}
