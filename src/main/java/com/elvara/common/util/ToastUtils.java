package com.elvara.common.util;

import android.content.Context;

import com.elvara.common.utils.DialogUtil;

/**
 * Short toasts; hands on to com.elvara.common.utils.DialogUtil.
 */
public class ToastUtils {

    public static void show(Context context, String text) {
        DialogUtil.showToast(context, text);
    }

    public static void show(Context context, int textRes) {
        DialogUtil.showToast(context, context.getString(textRes));
    }
}
