/*
 * Response for sub-command 3 that yields only an error reason, read when the code signals failure.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class DeviceInfoResponse extends BusinessSubResponseCommand {
   public DeviceInfoResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 3;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // A positive code reads a 2-byte reason length at offset 0 and the text from offset 2; other
      // codes leave the body unparsed.
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      }

   }

   public String toString() {
      return super.toString();
   }
}
