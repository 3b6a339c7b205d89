/*
 * Loads the kknative library once, when the class initialises. It builds tokens by passing a
 * payload, a timestamp and the fixed KEY constant to the native getToken2 method.
 */
package com.elvara.android.utils;

public class GenToken {

  static {
    System.loadLibrary("kknative");
  }

  private static final String KEY = "YOUR_TOKEN_KEY";

  public static String generateTokenV2(String payload, String timestamp) {
    GenToken genToken = new GenToken();
    String token = genToken.getToken2(payload, timestamp, KEY);
    return token;
  }

  /**
   * 获取Token.
   */
  public native String getToken2(String payload, String timestamp, String key);
}
