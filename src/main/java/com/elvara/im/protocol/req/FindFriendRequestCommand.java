/*
 * Builds find-friend request command 28, version 2. The body holds the sender uid, the request id,
 * a one-byte query type and the length-prefixed query text.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Send FindFriend Request, find user by query
 */
public class FindFriendRequestCommand extends RequestCommand {
  public int type;
  public String query;

  public FindFriendRequestCommand(int type, String query) {
    super(28);

    mVersion = 2;
    this.type = type;
    this.query = query;
    // type 0: derive the type from the query
    if(type == 0) {
    	if(query.matches("[0-9]{1,20}")) {
    		this.type = 2;
    	}else if (query.length() >= 6 && query.matches("[0-9]{6,20}")) {
			this.type = 2; // UID
		}  else if (query.matches("^([a-z0-9A-Z]+[_\\-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
			this.type = 4;
		}else{
    		this.type = 1;
    	}
    }
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {
    baos.write(ProtocolUtil.intToByteArray(mFromUid)); // 4Byte
    baos.write(ProtocolUtil.intToByteArray(mIqId, 2)); // 2Byte
    baos.write(ProtocolUtil.intToByteArray(type, 1)); // 1Byte
    writeTLV2(baos, query);
  }

  @Override
  public String toString() {
    return new StringBuilder(super.toString()).append(" -- ").append(type).append(", ").append(query).toString();
  }

}
