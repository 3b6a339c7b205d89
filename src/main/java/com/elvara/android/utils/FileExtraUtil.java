/*
 * Counts the bytes in the file at the given path by reading it to the end in 10 KB chunks. If
 * opening or reading fails, the error is printed and the bytes counted so far are returned, which
 * is 0 when the file cannot be opened.
 */
package com.elvara.android.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileExtraUtil {

  public static int getSize(String dir) {
    int count = 0;
    InputStream in = null;
    byte[] buffer = new byte[10240];
    try {
      in = new FileInputStream(dir);
      int len = 0;
      while ((len = in.read(buffer)) > 0) {
        count += len;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return count;
  }

}
