/*
 * Decodes a report reply: the sender uid, a 2-byte serial number and a one-byte report type. They
 * are read back to back from offset 0, for 7 bytes in total.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

public class ReportResponseCommand extends ResponseCommand {
    public int serialNo;
    public int reportType;
    
    public ReportResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() throws KKException {
        int index = 0;
        mFromUid = getIntData(mBody, index, 4);
        index += 4;
        serialNo = getIntData(mBody, index, 2);
        index += 2;
        reportType = getIntData(mBody, index, 1);
        index += 1;
    }
}
