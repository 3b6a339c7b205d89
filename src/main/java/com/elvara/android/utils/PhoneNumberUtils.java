/*
 * Normalises a phone number: blank or shorter than 13 characters gives null, exactly 13 characters
 * gets "86" prefixed (15 characters), and longer numbers are returned unchanged.
 */
package com.elvara.android.utils;

/**
 * 电话号码转换工具类
 */
public class PhoneNumberUtils {
  public static String getStandardPhoneNumber(String phoneNumber) {
    String newPhoneNumber = null;
    if (SU.isEmpty(phoneNumber)) {
      // NULL
    } else if (phoneNumber.length() < 13) {
      // 长度不足，返回null
    } else if (phoneNumber.length() == 13) {
      // 补上86前缀
      newPhoneNumber = "86" + phoneNumber;
    } else {
      newPhoneNumber = phoneNumber;
    }
    return newPhoneNumber;
  }
}
