package com.elvara.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DialogUtil {

    public static void showToast(final Context context, final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showDefineToast(final Context context, final int textRes, final int iconRes) {
        showDefineToast(context, context.getString(textRes), iconRes);
    }

    /**
     * A toast with the text over the given background image.
     */
    public static void showDefineToast(final Context context, final String text, final int iconRes) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(iconRes);
        final TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        final Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static AlertDialog createConfirmDialog(final Activity activity,
            final DialogInterface.OnClickListener okListener, final String title, final String message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).create();
    }
}
