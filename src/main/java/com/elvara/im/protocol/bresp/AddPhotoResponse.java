/*
 * Response for sub-command 1 whose body matters only on failure, where it holds an error reason.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class AddPhotoResponse extends BusinessSubResponseCommand {
   public AddPhotoResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 1;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // A positive code reads a 2-byte length at offset 0 and the reason text after it; any other
      // code leaves mErrorReason untouched.
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      }

   }

   public String toString() {
      return super.toString();
   }
}
