package com.elvara.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Screen measures; hands on to Common.
 */
public class DisplayUtils {

    /** dip to pixels on this screen (Common.dip2px). */
    public static int dipToPx(Context context, float dip) {
        return Common.dip2px(context, dip);
    }

    /** The bitmap with its corners rounded by radius pixels (Common.toRoundCorner). */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        return Common.toRoundCorner(bitmap, radius);
    }

    /** The drawable's bitmap, or the drawable drawn at its own size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
