/*
 * Sub-request with code 18 whose binary body is the sender uid as 4 bytes, followed by the unbind
 * type as 2 bytes.
 */
package com.elvara.im.protocol.breq;

import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RenRenUnbindRequest extends BusinessSubRequestCommand {
   private final int mType;

   public RenRenUnbindRequest(int type) {
      super(18);
      this.mType = type;
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      // This order and these widths form the wire layout, uid then mType, so swapping or resizing
      // them changes what the receiver parses.
      out.write(ProtocolUtil.intToByteArray(this.mFromUid, 4));
      out.write(ProtocolUtil.intToByteArray(this.mType, 2));
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- uid:").append(this.mFromUid).toString();
   }

   /**
    * Only the superclass comparison is used, so requests that differ only in mType compare equal.
    */
   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      return res;
   }
}
