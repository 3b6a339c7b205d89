package com.elvara.android;

/**
 * Folders on the SD card; the paths are the main version's (Constants).
 */
public class StoragePaths {

    /** Where short-lived files such as a camera picture go: the folder the main version uses
     * for its camera temp file. */
    public static final String tempDir = Constants.DIR_AVATAR;
}
