/*
 * Response for sub-command 5 that carries no data on success; only the error path reads the body.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class ActionInfoResponse extends BusinessSubResponseCommand {
   public ActionInfoResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 5;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // A positive code means failure: a 2-byte length sits at offset 0, and that many bytes of
      // reason text follow from offset 2 into mErrorReason.
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      }

   }

   public String toString() {
      return super.toString();
   }
}
