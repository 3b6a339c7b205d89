package com.elvara.common.utils;

import java.security.MessageDigest;

public class StringUtils {

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String emptyStringIfNull(final String s) {
        return s == null ? "" : s;
    }

    /**
     * Pads with spaces or cuts to exactly the given length.
     */
    public static String fixedLengthString(final String s, final int length) {
        final String str = emptyStringIfNull(s);
        if (str.length() >= length) {
            return str.substring(0, length);
        }
        final StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String toMD5(final String s) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return toHex(digest, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Bytes as space-separated hex, for logs.
     */
    public static String toHexLog(final byte[] data) {
        return data == null ? "null" : toHex(data, " ").trim();
    }

    private static String toHex(final byte[] data, final String separator) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF)).append(separator);
        }
        return sb.toString();
    }

    public static String humanReadableByteCount(final long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
