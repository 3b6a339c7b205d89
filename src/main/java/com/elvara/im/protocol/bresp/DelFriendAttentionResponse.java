/*
 * Response for sub-command 2 with no success payload; only an error reason can be extracted.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class DelFriendAttentionResponse extends BusinessSubResponseCommand {
   public DelFriendAttentionResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 2;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // For a positive code the first 2 bytes give the reason length and the text starts at offset
      // 2; zero or negative codes skip the body entirely.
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
