package com.elvara.android.model;

/**
 * What an avatar is looked up by: the user, the phone contact, the photo ids and the sex (for
 * the default picture).
 */
public class AvatarKey {

    public final int uid;

    public final int contactId;

    /** Photo ids, comma separated, the main avatar first. */
    public final String photoIds;

    public final int sex;

    /** The name shown under the avatar. */
    public String name;

    public AvatarKey(int uid, int contactId, String photoIds, int sex) {
        this.uid = uid;
        this.contactId = contactId;
        this.photoIds = photoIds;
        this.sex = sex;
    }
}
