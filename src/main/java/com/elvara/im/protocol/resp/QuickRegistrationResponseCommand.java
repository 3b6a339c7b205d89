/*
 * Decodes a quick-registration reply holding the new account's uid and an optional length-prefixed
 * password. toString masks the password.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.ProtocolUtil;

public class QuickRegistrationResponseCommand extends ResponseCommand {

    public int myUid;
    public String password;

    public QuickRegistrationResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() throws KKException {
        byte[] src = mBody;
        int index = 0;

        myUid = getIntData(src, index, 4);
        index += 4;

        int len = ProtocolUtil.getIntData(src, index, 2);
        index += 2;

        // A zero length leaves password null; otherwise the text starts at offset 6.
        if (len > 0) {
            password = ProtocolUtil.getStringData(src, index, len);
            index += len;
        }
    }

    @Override
    public String toString() {

        // The password is replaced with asterisks, so toString output never shows it.
        String s = super.toString() + " -- " + "myUid:" + myUid + ", password:***";
        return s;
    }
}
