package com.elvara.im.protocol;

import com.elvara.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * Byte helpers of the wire protocol: every integer is big-endian, 1- and 2-byte fields unsigned.
 */
public class ProtocolUtil {

	public static byte[] intToByteArray(int value) {
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len) {
		return longToByteArray(value, len);
	}

	public static byte[] longToByteArray(long value, int len) {
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			b[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return b;
	}

	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < b.length; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	public static long byteArrayToLong(byte[] b) {
		long value = 0;
		for (int i = 0; i < b.length; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	public static byte[] getDefaultByte(int length) {
		return new byte[length];
	}

	public static int getIntData(byte[] data, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return byteArrayToInt(b);
	}

	public static String getStringData(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String md5Encrypt(String value) {
		return StringUtils.toMD5(value);
	}
}
