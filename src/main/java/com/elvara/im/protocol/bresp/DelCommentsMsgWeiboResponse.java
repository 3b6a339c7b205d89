/*
 * Response for sub-command 3 that has no success payload; on failure the body holds a reason
 * string.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class DelCommentsMsgWeiboResponse extends BusinessSubResponseCommand {
   public DelCommentsMsgWeiboResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 3;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      // Only a positive mResponseCode triggers parsing: a length from the first 2 bytes, then that
      // many bytes of text starting at offset 2.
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
