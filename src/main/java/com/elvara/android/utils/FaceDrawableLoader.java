package com.elvara.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.elvara.android.helper.BigFaceListener;

import java.util.HashMap;

/**
 * The image of a big face sent in a chat; hands on to BigFaceListener, which downloads a face
 * not on the SD card yet.
 */
public class FaceDrawableLoader {

    /** The callbacks of the downloads under way, by face code (BigFaceListener's). */
    public static final HashMap<String, BigFaceListener.BigFaceCallBack> callbacks = BigFaceListener.mBigFaceCallBackMap;

    private final BigFaceListener listener;

    /** The face faceName as uid sent it. */
    public FaceDrawableLoader(String faceName, int uid) {
        listener = new BigFaceListener(faceName, uid);
    }

    /** The face's image, or null while it downloads; callback then hears the result. */
    public Drawable load(FaceCallback callback) {
        Bitmap bitmap = listener.getLargeBitmap(callback);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }
}
