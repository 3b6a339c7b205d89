package com.elvara.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.elvara.android.Global;
import com.elvara.android.data.Photo;
import com.elvara.android.data.Profile;

/**
 * A user's profile as the other version's screens see it. It is read from and written to the
 * main version's profile columns (data.Profile, stored in the chat_friend rows).
 */
public class ProfileEntity {

    public int uid = -1;

    public int sex;

    /** The avatar's photo ids, comma separated, the main one first (Profile.avatarFileId). */
    public String avatarId = "";

    /** What the user says about themself (Profile.desc). */
    public String signature = "";

    /** Profile.sex, under the name the settings screen reads. */
    public int gender;

    public String phoneNum = "";

    public String vid = "";

    /** The account number, "" when there is none (Profile.accountId). */
    public String kid = "";

    /** A self-introduction apart from the signature; the main version keeps none, so it stays "". */
    public String intro = "";

    /** Profile tags; the main version keeps none, so it stays 0. */
    public int tagCount;

    /** The photos of the user's album (data.Photo); counted by load only. */
    public int albumCount;

    public String hobby = "";

    /** The avatar ids again (Profile.avatarFileId), under the name the settings screen reads. */
    public String avatarPaths = "";

    /** The entity of a profile read elsewhere; an empty one for null. */
    public static ProfileEntity from(Profile profile) {
        ProfileEntity entity = new ProfileEntity();
        if (profile != null) {
            entity.name = profile.nickName;
            entity.age = profile.age;
            entity.starSign = profile.starSign;
            entity.job = profile.job;
            entity.weibo = profile.weibo;
            entity.email = profile.email;

            entity.uid = profile.uid;
            entity.sex = profile.sex;
            entity.avatarId = profile.avatarFileId;
            entity.signature = profile.desc;
            entity.gender = profile.sex;
            entity.phoneNum = profile.phone;
            entity.vid = profile.vid;
            entity.kid = profile.accountId > 0 ? String.valueOf(profile.accountId) : "";
            entity.hobby = profile.hobby;
            entity.avatarPaths = profile.avatarFileId;
        }
        return entity;
    }

    /** The user's own profile; when none is stored yet, an empty one for the user's uid. */
    public static ProfileEntity load(ContentResolver resolver) {
        ProfileEntity entity = from(Profile.getMyProfile(resolver));
        if (entity.uid <= 0) {
            entity.uid = Global.getCommonUid();
        }
        entity.albumCount = Photo.getAllPhoto(resolver, entity.uid).size();
        return entity;
    }

    public static ProfileEntity getInstance(ContentResolver resolver) {
        return load(resolver);
    }

    /** Writes the avatar ids back to this user's row. */
    public void save(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(Profile.AVATAR_FILE_IDS, avatarId);
        update(resolver, values);
    }

    /** Writes the given columns to this user's row; returns the rows changed. */
    public int update(ContentResolver resolver, ContentValues values) {
        return Profile.updateProfile(resolver, values, uid);
    }

    // ---- the profile settings and chat screens

    /** The nickname (Profile.nickName). */
    public String name = "";

    public int age;

    /** The star sign, 1 to 12; 0 when not set. */
    public int starSign;

    public String job = "";

    public String weibo = "";

    public String email = "";

    /** The account the person logs in with. */
    public String account = "";

    /** The profile as the main version's screens take it from an intent (data.Profile). */
    public Profile serialize() {
        Profile profile = new Profile(name, "", uid);
        profile.jid = account;
        profile.sex = sex;
        profile.avatarFileId = avatarId;
        profile.desc = signature;
        return profile;
    }
}
