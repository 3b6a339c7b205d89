package com.elvara.common.util;

import android.content.Intent;

import com.elvara.common.utils.AndroidUtil;

/**
 * External storage and sharing; hands on to com.elvara.common.utils.AndroidUtil.
 */
public class StorageUtils {

    /** True when the SD card is mounted; with requireWriteAccess it must also take a new file. */
    public static boolean isSdcardWritable(boolean requireWriteAccess) {
        return AndroidUtil.hasStorage(requireWriteAccess);
    }

    /** A chooser that shares the text with the subject through another app. */
    public static Intent createShareIntent(String chooserTitle, String subject, String text) {
        return AndroidUtil.getAndroidShareIntent(chooserTitle, subject, text);
    }
}
