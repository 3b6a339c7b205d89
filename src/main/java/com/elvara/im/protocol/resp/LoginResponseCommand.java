package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

/**
 * Building this object at all means the header parsed without throwing, so loggedIn is set
 * unconditionally.
 */
public class LoginResponseCommand extends ResponseCommand {
    
    public boolean loggedIn;
    
    public LoginResponseCommand(byte[] data) throws KKException {
        super(data);
        loggedIn = true;
    }

    @Override
    protected void parseBody() {
        // do nothing
    }
}
