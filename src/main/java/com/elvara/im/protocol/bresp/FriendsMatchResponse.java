/*
 * Response for sub-command 1 whose body is read in one of two layouts, chosen by mResponseCode. A
 * positive code gives an error reason; any other code gives a friends list string read through
 * getTLV3Data.
 */
package com.elvara.im.protocol.bresp;

import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.ProtocolUtil;

public class FriendsMatchResponse extends BusinessSubResponseCommand {
   public String friendsListJsonArray;

   public FriendsMatchResponse(int responseLen, int requestId, int code, byte[] resBytes) {
      super(responseLen, requestId, code);
      this.mSubcommand = 1;
      this.mBody = resBytes;
   }

   public void parseResponseData() {
      if(this.mResponseCode > 0) {
         int reasonLen = this.getIntData(this.mBody, 0, 2);
         this.mErrorReason = ProtocolUtil.getStringData(this.mBody, 2, reasonLen);
      } else {
         // On success the first 2 bytes give dataLen and the list data starts at offset 2.
         // friendsListJsonArray stays null until this branch runs.
         int dataLen = this.getIntData(this.mBody, 0, 2);
         this.friendsListJsonArray = this.getTLV3Data(this.mBody, 2, dataLen);
      }

   }

   public String toString() {
      return super.toString();
   }
}
