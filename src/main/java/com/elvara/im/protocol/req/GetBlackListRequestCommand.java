/*
 * Builds request command 14, which asks for one page of the user's blacklist. The body is the
 * 4-byte sender uid, the 2-byte request id and the 2-byte page number, eight bytes in all.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Get User's BlackList Request.
 */
public class GetBlackListRequestCommand extends RequestCommand {

  public int mPage; // 2Byte

  public GetBlackListRequestCommand(int page) {
    super(14);

    this.mPage = page;
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {
    baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
    baos.write(ProtocolUtil.intToByteArray(mIqId, 2));
    baos.write(ProtocolUtil.intToByteArray(mPage, 2));
  }

  @Override
  public String toString() {
    return super.toString() + " --- page:" + mPage;
  }

}
