package com.elvara.android;

/**
 * Local ids for new files; hands on to Global.generateFileId.
 */
public class IdGenerator {

    public static String newFileId() {
        return Global.generateFileId();
    }
}
