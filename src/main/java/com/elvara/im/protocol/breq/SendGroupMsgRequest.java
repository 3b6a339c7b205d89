/*
 * Sends a request string supplied by the caller as sub-command 3, written unchanged through
 * writeTLV2.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SendGroupMsgRequest extends BusinessSubRequestCommand {
   private final String mReqStr;

   public SendGroupMsgRequest(String reqStr) {
      super(3);
      this.mReqStr = reqStr;
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      this.writeTLV2(out, this.mReqStr);
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- reqStr:").append(this.mReqStr).toString();
   }

   /**
    * mReqStr plays no part here, so two group-message requests with different strings compare
    * equal whenever the superclass says so.
    */
   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      return res;
   }
}
