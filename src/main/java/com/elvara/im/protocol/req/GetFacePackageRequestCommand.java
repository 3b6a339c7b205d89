/*
 * Builds request command 45 for the face package list. The body is the uid given to the
 * constructor in 4 bytes, not the inherited sender uid, followed by a 2-byte zero, six bytes in
 * all.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Request get face package list.
 */
public class GetFacePackageRequestCommand extends RequestCommand {

  private int uid;

  public GetFacePackageRequestCommand(int uid) {
    super(45);
    this.uid = uid;
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {
    baos.write(ProtocolUtil.intToByteArray(uid, 4));
    baos.write(ProtocolUtil.intToByteArray(0, 2));
  }

  @Override
  public String toString() {
    return super.toString() + "; uid:" + uid;
  }

}
