package com.elvara.android.storage;

import com.elvara.android.helper.UserPhotoManager;

/**
 * Sends a new avatar to the photo server; hands on to UserPhotoManager.
 */
public class AvatarUploader {

    /**
     * Uploads the full-size picture of the local fileId (AvatarPaths.getBigPath). Returns the id
     * the server gave it, or null when the upload failed. Blocks; call it off the main thread.
     */
    public static String upload(String fileId) {
        return UserPhotoManager.upload(fileId);
    }
}
