package com.elvara.android.utils;

import android.content.Context;

/**
 * Screen measures; hands on to Common.
 */
public class DisplayUtils {

    /** dip to pixels on this screen (Common.dip2px). */
    public static int dipToPx(Context context, float dip) {
        return Common.dip2px(context, dip);
    }
}
