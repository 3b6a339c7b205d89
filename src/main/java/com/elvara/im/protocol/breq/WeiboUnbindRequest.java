/*
 * Sub-request with code 10 that carries no parameters of its own; its body is only the sender uid
 * written as 4 bytes.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeiboUnbindRequest extends BusinessSubRequestCommand {
   public WeiboUnbindRequest() {
      super(10);
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      out.write(ProtocolUtil.intToByteArray(this.mFromUid, 4));
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- uid:").append(this.mFromUid).toString();
   }

   /**
    * Superclass equality alone, since the class adds no fields to compare.
    */
   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      return res;
   }
}
