package com.elvara.android.helper;

/**
 * Where the chat's media files (voice, pictures, maps, wallpapers) are kept; the paths are
 * MediaFileManager's.
 */
public class AvatarPaths {

    /** The local file of the media fileId. */
    public static String getPath(String fileId) {
        return MediaFileManager.getLocalMediaPathfile(fileId);
    }
}
