package com.elvara.android.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvara.android.helper.AvatarCache;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.utils.SU;

/**
 * Avatars by AvatarKey; hands on to helper.AvatarCache.
 */
public class AvatarLoader {

    /**
     * The cached or stored avatar of the key's main photo. When there is none yet the default
     * picture for the sex comes back and the photo is downloaded for next time.
     */
    public static Bitmap load(Context context, AvatarKey key) {
        return AvatarCache.getMayDownload(key.uid, SU.getFirstAvatarFileId(key.photoIds), key.sex,
                null);
    }
}
