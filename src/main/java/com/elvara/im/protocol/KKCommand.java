/*
 * Holds the shared state and byte-level helpers for one frame of a binary command protocol, plus a
 * static table that names each one-byte command id. Static readers pull the length, version and
 * command fields out of a raw frame, so a caller can choose a subclass before parsing. Subclasses
 * fill the public id, uid and resource fields, build a request header from them, and slice
 * fixed-width fields out of received bytes with the protected getters. The predicate methods group
 * command ids into sets that other code tests against.
 */
package com.elvara.im.protocol;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.Inflater;

public class KKCommand implements Serializable {


  /**
   * Ids not put here, such as 0x0c, 0x0f, 0x10, 0x16 and 0x19, make isValidCommand false and
   * getCommandName null; the map is public and mutable, so entries added at run time change both.
   */
  public static HashMap<Integer, String> commandMap = new HashMap<Integer, String>();
  private static final long serialVersionUID = 8017209742844219862L;


  static {
    commandMap.put(0x01, "Session");
    commandMap.put(0x02, "HeartBeat");// 心跳
    commandMap.put(0x03, "Login");
    commandMap.put(0x04, "Bind");
    commandMap.put(0x05, "MessageServerReceived");
    commandMap.put(0x06, "Presence");
    commandMap.put(0x07, "Message");
    commandMap.put(0x08, "SetVcard");
    commandMap.put(0x09, "ChatState");

    commandMap.put(0x0a, "SetRelation");
    commandMap.put(0x0b, "RemoveRelation");

    commandMap.put(0x0d, "SetBlackList");
    commandMap.put(0x0e, "GetBlackList");

    commandMap.put(0x11, "GetVcard");
    commandMap.put(0x12, "IqResult");
    commandMap.put(0x13, "GetRelation");
    commandMap.put(0x14, "GetUpdate");
    commandMap.put(0x15, "GetProfile");
    commandMap.put(0x17, "SetProfile");
    commandMap.put(0x18, "Logout");
    commandMap.put(0x1a, "ComLogin");
    commandMap.put(0x1b, "Business");
    commandMap.put(0x1c, "FindFriend");

    commandMap.put(0x1d, "SetVid");

    commandMap.put(0x20, "SystemPush");
    commandMap.put(0x21, "PreLogin");
    commandMap.put(0x22, "UserScore");

    commandMap.put(0x23, "QuickRegistration");
    commandMap.put(0x24, "ComLogin2");

    commandMap.put(0x25, "ModefyPassword");

    commandMap.put(0x26, "FindPassword");


    commandMap.put(0x27, "Report");
    commandMap.put(0x28, "LoginReport");

    commandMap.put(0x29, "GetInfo");
    commandMap.put(0x2a, "Freeze");
    commandMap.put(0x2b, "SetPhotoId");
    commandMap.put(0x2c, "SetRemark");

    commandMap.put(0xFF, "ServerClosed");
    commandMap.put(0x2d, "GetFacePack");
  }

  public static String getCommandName(Integer commandId) {
    return commandMap.get(commandId);
  }


  public static boolean isValidCommand(int command) {
    return commandMap.containsKey(command);
  }

  public static boolean isIqCommand(int command) {
    return command == 0x04 || command == 0x08 || command == 0x11 || command == 0x12
        || command == 0x13 || command == 0x14 || command == 0x15 || command == 0x0a
        || command == 0x17 || command == 0x2b
        || command == 0x0b || command == 0x1d || command == 0x1b || command == 0x1c;
  }

  public static boolean isPreLoginCommand(int command) {
    return command == 0x21 || command == 0x1a || command == 0x24 || command == 0x27 || command == 0x23 || command == 0x26;
  }

  public static boolean isLoginWithCommand(int command) {
    return 0x06 == command || 0x22 == command || 0x13 == command || 0x14 == command || 0x0e == command || 0x15 == command;
  }

  /**
   * True for HeartBeat, both ComLogin variants, Message and ChatState, and for every id that
   * isLoginWithCommand accepts.
   */
  public static boolean isNoNeedResendCommand(int command) {
    return 0x02 == command || 0x1a == command || 0x24 == command || 0x07 == command || 0x09 == command || isLoginWithCommand(command);
  }

  // 2 bytes for command length, 1 byte for protocol version,
  // 1 byte for command, 2 bytes for rid, 4 bytes for sid
  protected static final int REQUEST_HEADER_LEN = 10;

  /**
   * Only used as RESPONSE_HEADER_LEN - 2 in the static readers, which makes 5 bytes the minimum
   * frame they accept.
   */
  protected static final int RESPONSE_HEADER_LEN = 6;

  protected static final int CURRENT_PROTOCOL_VERSION = 1;

  public int mVersion = CURRENT_PROTOCOL_VERSION;

  public int mCommand;

  public int mSid;

  public int mIqId;

  public int mRid;

  public int mFromUid;

  public int mToUid;

  public String mFromResource;

  public String mToResource;

  protected byte[] mHeader;

  /**
   * Fully encoded command; KKRequest adds its length to the packet size and writes it unchanged
   * into the outgoing packet.
   */
  protected byte[] mData;

  protected byte[] mBody;

  /**
   * Total byte length of this frame; KKResponse advances by this amount to find the next frame in
   * a received buffer.
   */
  public int mLength;

  @Override
  public String toString() {
    return "Command:" + getCommandName(mCommand) + ", mLength:" + mLength + ", version:"
        + mVersion + ", rid:" + mRid + ",sid:" + mSid;

  }

  public KKCommand() {

  }
  /**
   * Writes length, version, command, rid and sid in that order. The length field carries the
   * constant 10, not a body size. Any exception is swallowed; if it happens before toByteArray,
   * mHeader stays the 10 zero bytes allocated first.
   */
  public void buidRequestHeader() {
    mHeader = new byte[REQUEST_HEADER_LEN];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      bos.write(ProtocolUtil.intToByteArray(REQUEST_HEADER_LEN, 2));
      bos.write(ProtocolUtil.intToByteArray(mVersion, 1));
      bos.write(ProtocolUtil.intToByteArray(mCommand, 1));
      bos.write(ProtocolUtil.intToByteArray(mRid, 2));
      bos.write(ProtocolUtil.intToByteArray(mSid));
      mHeader = bos.toByteArray();
    } catch (Exception e) {

    } finally {
      try {
        bos.close();
      } catch (IOException e) {

      }
    }
  }

  /**
   * Encodes a resource as a fixed 4-byte field: null or empty gives 4 zero bytes, otherwise the
   * UTF-8 bytes are cut to 4, so "phone" keeps "phon", while "ab" fills only the first 2 bytes.
   */
  protected byte[] getResource(String resource) {
    byte[] resData = null;

    if (TextUtils.isEmpty(resource)) {
      resData = new byte[4];
    } else {
      byte[] bRes = null;
      try {
        bRes = resource.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {

      }
      resData = ProtocolUtil.getDefaultByte(4);
      System.arraycopy(bRes, 0, resData, 0,
          bRes.length <= 4 ? bRes.length : 4);
    }
    return resData;
  }

  /**
   * Reads a zero-terminated field: text stops before the first 0 byte, so bytes 'a','b',0,0 give
   * "ab"; with no 0 byte the whole slice is decoded. A slice outside the array is caught and
   * yields "".
   */
  protected String getResource(byte[] data, int offset, int length) {
    String ret = "";
    try {
      byte[] b = ProtocolUtil.getDefaultByte(length);
      System.arraycopy(data, offset, b, 0, b.length);

      for (int i = 0; i < b.length; i++) {
        if (b[i] == 0) {

          return new String(b, 0, i, "UTF-8");
        }
      }
      ret = new String(b, "UTF-8");
    } catch (Exception e) {

    }

    return ret;
  }

  /**
   * No bounds check or catch, so an offset plus length past the array end throws to the caller;
   * byte order is whatever ProtocolUtil.byteArrayToInt uses.
   */
  protected int getIntData(byte[] data, int offset, int length) {
    byte[] intData = ProtocolUtil.getDefaultByte(length);
    System.arraycopy(data, offset, intData, 0, intData.length);

    return ProtocolUtil.byteArrayToInt(intData);

  }

  protected long getLongData(byte[] data, int offset, int length) {
    byte[] intData = ProtocolUtil.getDefaultByte(length);
    System.arraycopy(data, offset, intData, 0, intData.length);

    return ProtocolUtil.byteArrayToLong(intData);

  }

  /**
   * Unlike the zero-terminated getResource, trailing 0 bytes are kept and show up as NUL
   * characters.
   */
  protected String getStringData(byte[] data, int offset, int length) {
    String ret = "";
    try {
      byte[] b = ProtocolUtil.getDefaultByte(length);
      System.arraycopy(data, offset, b, 0, b.length);
      ret = new String(b, "UTF-8");
    } catch (Exception e) {

    }

    return ret;

  }

  protected static String getTLV3Data(byte[] data, int offset, int length) {
    byte[] b = ProtocolUtil.getDefaultByte(length);
    System.arraycopy(data, offset, b, 0, b.length);
    return decompress(b);

  }

  /**
   * Inflates a zlib stream in 1024-byte steps. The loop breaks when inflate returns 0 while it
   * needs input or a dictionary, as with a truncated stream that would never reach finished(). If
   * inflation throws, the raw input is decoded instead, so an uncompressed payload still comes
   * back as text.
   */
  public static String decompress(byte[] data) {

    String outputString = "";
    Inflater decompresser = new Inflater();
    decompresser.reset();
    decompresser.setInput(data);

    ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);

    byte[] output = null;
    try {
      byte[] buf = new byte[1024];
      while (!decompresser.finished()) {
        int i = decompresser.inflate(buf);
        if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
          break;
        }
        o.write(buf, 0, i);
      }
      output = o.toByteArray();
    } catch (Exception e) {

      output = data;
      e.printStackTrace();
    } finally {
      try {
        o.close();
      } catch (IOException e) {

        e.printStackTrace();
      }
    }

    try {

      outputString = new String(output, "UTF-8");
    } catch (UnsupportedEncodingException e) {

    }
    decompresser.end();
    return outputString;
  }

  /**
   * The command id is byte 3, after the 2-byte length and the 1-byte version. Masking turns a
   * signed byte such as -1 into 255, which is how 0xFF maps to ServerClosed.
   */
  public static int getCommand(byte[] data) throws KKException {
    if (data.length <= RESPONSE_HEADER_LEN - 2) {
      throw new KKException(KKException.ERROR_CODE_DATA_LENGTH_WRONG);
    }
    byte bCommand = data[3];
    return bCommand & 0x000000FF;
  }
  
  public static int getCommandVersion(byte[] data) throws KKException {
    if (data.length <= RESPONSE_HEADER_LEN - 2) {
      throw new KKException(KKException.ERROR_CODE_DATA_LENGTH_WRONG);
    }
    byte bCommand = data[2];
    return bCommand & 0x000000FF;
  }


  /**
   * Reads bytes 0 and 1 with no length check, so an array shorter than 2 bytes throws.
   */
  public static int getCommandLength(byte[] data) {
    byte[] bLen = new byte[2];
    System.arraycopy(data, 0, bLen, 0, bLen.length);
    return ProtocolUtil.byteArrayToInt(bLen);
  }

}
