/*
 * Response for sub-command 1 that returns nothing on success and an error reason otherwise.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class AddFriendAttentionResponse extends BusinessSubResponseCommand {
   public AddFriendAttentionResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 1;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // When mResponseCode is zero or below the body is never read. A positive code reads a 2-byte
      // length at offset 0, then the reason text from offset 2.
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
