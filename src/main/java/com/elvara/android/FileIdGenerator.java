package com.elvara.android;

/**
 * Local ids for new media files; hands on to Global.generateFileId.
 */
public class FileIdGenerator {

    public static String generate() {
        return Global.generateFileId();
    }
}
