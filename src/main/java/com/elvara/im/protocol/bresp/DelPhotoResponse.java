/*
 * Response for sub-command 2 that stores an error reason on failure and nothing on success.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class DelPhotoResponse extends BusinessSubResponseCommand {
   public DelPhotoResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 2;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // With a positive code the 2-byte length at offset 0 bounds the reason text read from offset
      // 2; otherwise mBody is not inspected.
      if(this.mResponseCode > 0) {
         int reasonLen = 0;
         reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      }

   }

   public String toString() {
      return super.toString();
   }
}
