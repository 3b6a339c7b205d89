/*
 * Parses the attention list for sub-command 3. On success the body is a 4-byte uid, a 2-byte
 * count, then that many 4-byte uids, read in sequence with startIndex tracking the current offset.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.util.Arrays;

public class GetFriendAttentionResponse extends BusinessSubResponseCommand {
   public int uid;
   public int attentionCount;
   public int[] attentionUid = null;

   public GetFriendAttentionResponse(int respLen, int requestId, int mResponseCode, byte[] respBody) {
      super(respLen, requestId, mResponseCode);
      this.mSubcommand = 3;
      this.mBody = respBody;
   }

   public void parseResponseData() {
      if(this.mResponseCode > 0) {
         int reasonLen = 0;
         reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      } else {
         int startIndex = 0;
         this.uid = this.getIntData(this.mBody, startIndex, 4);
         startIndex += 4;
         this.attentionCount = this.getIntData(this.mBody, startIndex, 2);
         startIndex += 2;
         // Example: a count of 2 puts the uid in bytes 0-3, the count in 4-5 and the two uids in
         // 6-9 and 10-13, so the body needs 6 + 4 × count bytes. A count of zero yields an empty
         // array, not null.
         this.attentionUid = new int[this.attentionCount];

         for(int i = 0; i < this.attentionCount; ++i) {
            this.attentionUid[i] = this.getIntData(this.mBody, startIndex, 4);
            startIndex += 4;
         }
      }

   }

   public String toString() {
      String ret;
      // attentionUid is still null after the error path or before parsing, and that is what
      // selects the error text here.
      if(this.attentionUid == null) {
         ret = (new StringBuilder(String.valueOf(super.toString()))).append(" - error").toString();
      } else {
         ret = (new StringBuilder(String.valueOf(super.toString()))).append(" - size: + ").append(this.attentionUid.length).append("attentionUids:").append(Arrays.toString(this.attentionUid)).toString();
      }

      return ret;
   }
}
