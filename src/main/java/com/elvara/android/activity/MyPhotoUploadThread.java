/*
 * Background thread that reads the current user's profile through the activity's content resolver
 * and passes one avatar file id to the activity's uploadUserPhoto.
 */
package com.elvara.android.activity;

import com.elvara.android.data.Profile;
import com.elvara.android.utils.SU;

class MyPhotoUploadThread extends Thread {
    final MyProfileActivity.MyHandler handler;
    private final MyProfileActivity activity;

    MyPhotoUploadThread(MyProfileActivity.MyHandler handler, MyProfileActivity activity) {
        super();
        this.handler = handler;
        this.activity = activity;
    }

    public void run() {
        Profile profile = Profile.getMyProfile(this.activity.getContentResolver());
        if (!SU.isEmpty(profile.avatarFileId)) {
            // Avatar ids are stored comma-separated and currentClickIndex picks one: for "a,b,c"
            // with index 1 it passes "b", and an index past the last id throws.
            String[] fileIds = profile.avatarFileId.split(",");
            this.activity.uploadUserPhoto(fileIds[MyProfileActivity.currentClickIndex]);
        }
    }
}
