package com.elvara.common.util;

import com.elvara.common.utils.FileUtil;

import java.io.File;

/**
 * Zip archives; hands on to com.elvara.common.utils.FileUtil.
 */
public class ZipUtils {

    /** Packs the files into the archive destFile. */
    public static void zip(String destFile, File[] files) {
        FileUtil.zipFiles(destFile, files);
    }
}
