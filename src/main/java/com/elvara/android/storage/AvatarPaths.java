package com.elvara.android.storage;

import com.elvara.android.helper.UserPhotoManager;

/**
 * Where avatar pictures are kept on the SD card; the paths are UserPhotoManager's.
 */
public class AvatarPaths {

    /** The small avatar of fileId. */
    public static String getSmallPath(String fileId) {
        return UserPhotoManager.getAvatarPathfile(fileId);
    }

    /** The full-size picture of fileId; this file is what UserPhotoManager.upload sends. */
    public static String getBigPath(String fileId) {
        return UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
    }

    /** The picture of fileId as it is shown on its own: the full-size one. */
    public static String getPath(String fileId) {
        return getBigPath(fileId);
    }

    /** The avatar file of fileId as the settings screen shows it: the small one. */
    public static String getAvatarFilePath(String fileId) {
        return getSmallPath(fileId);
    }
}
