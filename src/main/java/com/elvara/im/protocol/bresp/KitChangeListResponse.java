/*
 * Parses a kit change list for sub-command 2. On success the fields are read in order: a 4-byte
 * uid, a 2-byte kit id length and the id, a 4-byte last modify time, a 4-byte total, a 2-byte
 * offset, then a 2-byte length and the change-list string.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class KitChangeListResponse extends BusinessSubResponseCommand {
   public int fromUid;
   public String kitId;
   public int lastModefyTime;
   public int total;
   public int offset;
   public String kitChangeList;

   public KitChangeListResponse(int responseLen, int requestId, int code, byte[] resBytes) {
      super(responseLen, requestId, code);
      this.mSubcommand = 2;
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
         int kitIdLen = this.getIntData(this.mBody, resource, 2);
         resource += 2;
         if(kitIdLen > 0) {
            this.kitId = ProtocolUtil.getStringData(this.mBody, resource, kitIdLen);
            // resource is 6 at this point, so this equals advancing by kitIdLen; for example,
            // kitIdLen 5 moves the next read to offset 11. With kitIdLen 0 no id bytes are skipped
            // and kitId stays null.
            resource = kitIdLen + 2 + 4;
         }

         this.lastModefyTime = this.getIntData(this.mBody, resource, 4);
         resource += 4;
         this.total = this.getIntData(this.mBody, resource, 4);
         resource += 4;
         this.offset = this.getIntData(this.mBody, resource, 2);
         resource += 2;
         int dataLen = this.getIntData(this.mBody, resource, 2);
         resource += 2;
         // The change list is kept as one undecoded string of dataLen bytes starting just after
         // its length field.
         this.kitChangeList = ProtocolUtil.getStringData(this.mBody, resource, dataLen);
         int currentIndex = resource + dataLen;
      }

   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(",fromUid:").append(this.fromUid).append(",kitId:").append(this.kitId).append(",lastModefyTime:").append(this.lastModefyTime).append(",total:").append(this.total).append(",offset:").append(this.offset).append(",kitChangeList:").append(this.kitChangeList).toString();
   }
}
