/*
 * Parses per-kit last modify times for sub-command 1. After a 4-byte uid and a 2-byte kit count,
 * each entry is a 2-byte id length, the id bytes and a 4-byte time. Each entry becomes a
 * ResourceKit and is appended to resourceKits in body order.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.protocol.model.ResourceKit;

import java.util.ArrayList;

public class KitLastmodefytimeResponse extends BusinessSubResponseCommand {
   public int fromUid;
   public int kitCount;
   public ArrayList<ResourceKit> resourceKits = null;

   public KitLastmodefytimeResponse(int responseLen, int requestId, int code, byte[] resBytes) {
      super(responseLen, requestId, code);
      this.mSubcommand = 1;
      this.mBody = resBytes;
   }

   public void parseResponseData() {
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      } else {
         int resource = 0;
         this.fromUid = this.getIntData(this.mBody, resource, 4);
         resource += 4;
         this.kitCount = this.getIntData(this.mBody, resource, 2);
         resource += 2;
         int curTimes = this.kitCount;
         String kitId;
         // When the count is zero resourceKits stays null rather than becoming an empty list, so
         // readers must handle null.
         if(this.kitCount != 0) {
            this.resourceKits = new ArrayList<>();

            while(curTimes > 0) {
               int kitIdLen = this.getIntData(this.mBody, resource, 2);
               resource += 2;
               // An entry with id length 0 gets an empty id and skips no id bytes, so its time is
               // read from the 4 bytes right after the length field.
               kitId = "";
               if(kitIdLen > 0) {
                  kitId = ProtocolUtil.getStringData(this.mBody, resource, kitIdLen);
                  resource += kitIdLen;
               }

               // resource advances by 2 + kitIdLen + 4 per entry; for example, two kits with ids
               // of 3 bytes end at offset 6 + 9 + 9 = 24.
               int lastmodefyTime = this.getIntData(this.mBody, resource, 4);
               resource += 4;
               ResourceKit resourceKit = new ResourceKit(kitId, lastmodefyTime);
               this.resourceKits.add(resourceKit);
               --curTimes;
            }
         }

      }
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(",fromUid:").append(this.fromUid).append(",kitCount:").append(this.kitCount).append(",resourceKits:").append(this.resourceKits).toString();
   }
}
