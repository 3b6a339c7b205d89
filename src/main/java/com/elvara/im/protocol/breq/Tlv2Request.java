/*
 * Generic sub-request: the caller picks both the sub-command code and the string, and writeBody
 * passes the string to writeTLV2 as is, with no JSON validation.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Tlv2Request extends BusinessSubRequestCommand {
   private String jsonStr;

   public Tlv2Request(int subCmd, String jsonStr) {
      super(subCmd);
      this.jsonStr = jsonStr;
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      this.writeTLV2(out, this.jsonStr);
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- jsonStr:").append(this.jsonStr).toString();
   }

   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      if(res) {
         Tlv2Request resOther = (Tlv2Request)obj;
         // Reached only after super.equals succeeded, which the cast depends on. Differing jsonStr
         // values make otherwise equal requests unequal.
         res = StringUtils.equals(this.jsonStr, resOther.jsonStr);
      }

      return res;
   }
}
