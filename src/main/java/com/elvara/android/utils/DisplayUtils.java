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

    /** The name of the phone contact, null when it is gone (Common.getContactName). */
    public static String getContactName(android.content.ContentResolver resolver, int contactId) {
        return Common.getContactName(resolver, contactId);
    }

    /** Puts a launcher shortcut to the target with the icon and name (Common.createShortCut). */
    public static void addShortcut(Context context, android.content.Intent target, int iconRes, String name) {
        Common.createShortCut(context, target, iconRes, name);
    }

    /**
     * Opens the phone's new-contact screen filled with the person's name (the user's own name for
     * the person, else the nickname); the contact saved comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void showAddDialog(android.app.Activity activity, int requestCode, String name,
            String displayName) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_INSERT,
                android.provider.ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME,
                android.text.TextUtils.isEmpty(displayName) ? name : displayName);
        activity.startActivityForResult(intent, requestCode);
    }

    /** showAddDialog for Android before 2.0, through the old Contacts provider. */
    @SuppressWarnings("deprecation")
    public static void showAddDialogCompat(android.app.Activity activity, int requestCode, String name,
            String displayName) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_INSERT,
                android.provider.Contacts.People.CONTENT_URI);
        intent.putExtra(android.provider.Contacts.Intents.Insert.NAME,
                android.text.TextUtils.isEmpty(displayName) ? name : displayName);
        activity.startActivityForResult(intent, requestCode);
    }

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
