package com.elvara.common.util;

import com.elvara.common.utils.AndroidUtil;

/**
 * External storage checks; hands on to com.elvara.common.utils.AndroidUtil.
 */
public class SdCardUtils {

    /**
     * True when the SD card is mounted; with requireWriteAccess it must also take a new file
     * (AndroidUtil.hasStorage).
     */
    public static boolean isWritable(boolean requireWriteAccess) {
        return AndroidUtil.hasStorage(requireWriteAccess);
    }
}
