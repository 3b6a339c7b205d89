/*
 * Builds login request command 26, version 4, which logs in by uid. The body carries the uid from
 * the credentials and the resource "a". Then come the wait seconds, the MD5 of the password with a
 * 2-byte length, a 4-byte client version and the length-prefixed login extra info.
 */
package com.elvara.im.protocol.req;

import android.text.TextUtils;

import com.elvara.common.CommonConfig;
import com.elvara.common.log.Log;
import com.elvara.im.conn.Credentials;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Login Request with UID
 */
public class ComLoginRequestCommand extends RequestCommand {

  private final Credentials credentials;
  // client's max wait time (seconds) when sending Bosh request
  private final int wait;

  public ComLoginRequestCommand(Credentials credentials) {
    super(26);
    this.credentials = credentials;
    // The uid is an int read once here, so later changes to the credentials' uid do not reach the
    // body.
    mFromUid = credentials.getUid();

    wait = CommonConfig.BOSH_WAIT_SECONDS;
    mVersion = 4;
    mFromResource = "a";
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {
    baos.write(ProtocolUtil.intToByteArray(mFromUid)); // 4Byte
    baos.write(getResource(mFromResource)); // 1Byte + String
    baos.write(ProtocolUtil.intToByteArray(wait, 1)); // 1Byte

    // Password Length
    String password = credentials.getPassword();
    // An empty or null password writes a zero length and no bytes. The request is still sent, and
    // only a warning is logged.
    if (TextUtils.isEmpty(password)) {
      baos.write(ProtocolUtil.intToByteArray(0, 2)); // 2Byte
      Log.w("ComLogin", "Unexpected: empty password");
    } else {
      String md5Password = ProtocolUtil.md5Encrypt(password);
      writeTLV2(baos, md5Password); // password length + password      
    }

    // The client version is written in 4 bytes, followed by the extra info with its 2-byte length
    // prefix.
    baos.write(ProtocolUtil.longToByteArray(credentials.getVersionNumber(), 4));// 4Byte
    writeTLV2(baos, credentials.getLoginExtInfo()); // extInfo length
  }

  @Override
  public String toString() {
    return new StringBuilder(super.toString()).append(" -- wait:").append(
        wait).append(", credentials:").append(credentials).toString();
  }

}
