/*
 * Wraps a request string supplied by the caller as sub-command 2 and writes it unchanged with
 * writeTLV2. hashCode and equals both include the string.
 */
package com.elvara.im.protocol.breq;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SendGiftRequest extends BusinessSubRequestCommand {
   private final String mReqStr;

   public SendGiftRequest(String reqStr) {
      super(2);
      this.mReqStr = reqStr;
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      this.writeTLV2(out, this.mReqStr);
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- reqStr:").append(this.mReqStr).toString();
   }

   public int hashCode() {
      // Mixes mReqStr with the superclass hash through HashCodeBuilder's fixed seed and
      // multiplier. This matches equals, which also compares mReqStr after super.equals succeeds.
      return (new HashCodeBuilder(87, 97)).append(this.mReqStr).appendSuper(super.hashCode()).toHashCode();
   }

   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      if(res) {
         SendGiftRequest resOther = (SendGiftRequest)obj;
         res = StringUtils.equals(this.mReqStr, resOther.mReqStr);
      }

      return res;
   }
}
