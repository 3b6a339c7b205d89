package com.elvara.common.utils;

/**
 * Hands on to android.util.Base64.
 */
public class Base64 {

    public static String encodeToString(final byte[] input, final int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(final String str, final int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
