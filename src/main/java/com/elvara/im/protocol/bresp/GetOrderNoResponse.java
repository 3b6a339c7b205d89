/*
 * Response for sub-command 1 holding either an error reason or, on success, a response string.
 * Both are read the same way: a 2-byte length at offset 0 and the text starting at offset 2.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class GetOrderNoResponse extends BusinessSubResponseCommand {
   public String mRespStr;

   public GetOrderNoResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 1;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      } else {
         int respLen = this.getIntData(this.mBody, 0, 2);
         this.mRespStr = ProtocolUtil.getStringData(this.mBody, 2, respLen);
      }

   }

   public String toString() {
      // mRespStr prints as null when the response was an error or parseResponseData has not run
      // yet.
      return (new StringBuilder(String.valueOf(super.toString()))).append(",respStr:").append(this.mRespStr).toString();
   }
}
