package com.elvara.im.protocol.req;

import android.text.TextUtils;

import com.elvara.common.CommonConfig;
import com.elvara.common.log.Log;
import com.elvara.im.conn.Credentials;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Login Request with UID/Telephone/Email/VirtualNo (vid/virtual uid)
 */
public class ComLogin2RequestCommand extends RequestCommand {

  private final Credentials credentials;
  // client's max wait time (seconds) when sending Bosh request
  private final int wait;

  public ComLogin2RequestCommand(Credentials credentials) {
    super(36);
    this.credentials = credentials;

    mVersion = 5;
    wait = CommonConfig.BOSH_WAIT_SECONDS;
    mFromResource = "a";
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {

    int type = credentials.getLoginType();
    String value = credentials.getAccount();
    // Unless the login type is 1, derive it from the account value:
    // 4 - Mobile Phone (first digit is 1; all 11 digits are numbers)
    // 2 - 6 to 20 digits as normal UID
    // 3 - Match an Email pattern
    if (type != 1) {
      if ( value.matches("^1[0-9]{10}$") ) {
        type = 4; // mobile phone
      } else if (value.length() >= 6 && value.matches("[0-9]{6,20}")) {
        type = 2; // UID
      } else if (value.matches("^([a-z0-9A-Z]+[\\-_\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
        type = 3; // Email
      }
    }
    baos.write(ProtocolUtil.intToByteArray(type, 1)); // 1Byte
    writeTLV2(baos, value); // 2Byte length

    baos.write(getResource(mFromResource)); // 1Byte + String

    baos.write(ProtocolUtil.intToByteArray(wait, 1)); // 1Byte

    // Password Length
    String password = credentials.getPassword();
    if (TextUtils.isEmpty(password)) {
      baos.write(ProtocolUtil.intToByteArray(0, 2)); // 2Byte
      Log.w("ComLogin2", "Unexpected: empty password");
    } else {
      String md5Password = ProtocolUtil.md5Encrypt(password);
      writeTLV2(baos, md5Password); // password length + password
    }

    baos.write(ProtocolUtil.longToByteArray(credentials.getVersionNumber(), 4));// 4Byte
    writeTLV2(baos, credentials.getLoginExtInfo()); // extInfo length
  }

  @Override
  public String toString() {
    return new StringBuilder(super.toString()).append(" -- wait:").append(
        wait).append(", credentials:").append(credentials.toString()).toString();
  }

}
