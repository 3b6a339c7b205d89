package com.elvara.android.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.android.camera.CropImage;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.AboutKKTalkDetailActivity;
import com.elvara.android.activity.LoginActivity;
import com.elvara.android.activity.UserProfileActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.common.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens, services and data classes.
 */
public class Common {
    private static final String TAG = "Common";

    private static final String ACTION_FETCH_PROFILE = "android.elvara.action.fetchprofile";

    /** First day of the star sign that begins in each month, January to December. */
    private static final int[] STAR_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private static final Random RANDOM = new Random();

    // ======= UI / system ==========================================================

    public static int dip2px(Context context, float dip) {
        return (int) (dip * getScreenDensity(context) + 0.5f);
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getPhoneWidthPix(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Title-bar back button; a click finishes the activity when the context is one.
     */
    public static Button getBackBut(final Context context) {
        Button button = getBackButNoClick(context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        return button;
    }

    /** Title-bar back button without a click listener. */
    public static Button getBackButNoClick(Context context) {
        Button button = newTitleButton(context, R.string.btn_back);
        button.setBackgroundResource(R.drawable.opt_back_action_selector);
        return button;
    }

    /** Title-bar button on the right side, with the given text and no listener. */
    public static Button getFunctionBut(Context context, int stringRes) {
        Button button = newTitleButton(context, stringRes);
        button.setBackgroundResource(R.drawable.go_next_icon_selector);
        return button;
    }

    private static Button newTitleButton(Context context, int stringRes) {
        Button button = new Button(context);
        button.setPadding(-1, 0, -1, 0);
        button.setText(stringRes);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * A tiled drawable of the given image; mode is a Shader.TileMode ordinal (0 clamp, 1 repeat,
     * 2 mirror).
     */
    public static Drawable setModeREPEAT(Context context, int drawableRes, int mode) {
        Bitmap bitmap = readBitmap(context, drawableRes);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        Shader.TileMode tileMode = Shader.TileMode.values()[mode];
        drawable.setTileModeXY(tileMode, tileMode);
        return drawable;
    }

    /** Hides the soft keyboard of an activity's window; other contexts have no window to hide it from. */
    public static void hideKeyBoard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Brings up the soft keyboard for the focused input. */
    public static void popSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /** Asks the launcher for a home-screen shortcut that starts target. */
    public static void createShortCut(Context context, Intent target, int iconRes, String name) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        context.sendBroadcast(shortcut);
    }

    /**
     * Intent for the crop screen: a square crop, NORMAL_CROP_WIDTH wide, or SPECIAL_CROP_WIDTH on
     * screens narrower than that. The caller adds the image (data/type) and the "output" Uri.
     */
    public static Intent getCropIntent(Activity activity) {
        int size = getPhoneWidthPix(activity) < Config.NORMAL_CROP_WIDTH
                ? Config.SPECIAL_CROP_WIDTH : Config.NORMAL_CROP_WIDTH;
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        return intent;
    }

    /**
     * Finishes every activity of the task. An activity embedded in a tab group finishes through
     * its top-level parent.
     */
    public static void killAllActivity(Activity activity) {
        Activity root = activity;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        root.finishAffinity();
    }

    /** Logs out locally (account kept, password cleared) and shows the login screen alone. */
    public static void logoutToLogin(Context context) {
        Global.setAppUserAccountId(Global.getUserAcountID());
        Global.setUserPasswordNone();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        startLoginAlone(context);
    }

    /** Another device logged in with this account: LoginActivity shows the multi-login notice. */
    public static void multiLogin(Context context) {
        Global.setMultiLogin(true);
        startLoginAlone(context);
    }

    /** The account is frozen for days days: LoginActivity shows the notice. */
    public static void accountIsFreezing(Context context, int days) {
        Global.setAccountFreezingStatus(true);
        Global.setAccountFrozenDays(days);
        startLoginAlone(context);
    }

    /** The device is frozen for days days: LoginActivity shows the notice. */
    public static void devicesIsFreezing(Context context, int days) {
        Global.setDevicesFreezingStatus(true);
        Global.setDevicesFrozenDays(days);
        startLoginAlone(context);
    }

    private static void startLoginAlone(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** New-feature pages; their last page goes on to the main tabs. */
    public static void goAboutKKTalkDetailFace(Activity activity) {
        Intent intent = new Intent(activity, AboutKKTalkDetailActivity.class);
        intent.putExtra("mNeedStartAboutDetailPage", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the friend's profile; a user not stored locally is fetched from the server, seeded
     * with the profile carried by chatFriend.
     */
    public static void goFriendProfile(Context context, ChatFriend chatFriend) {
        int uid = chatFriend.profile != null ? chatFriend.profile.uid : chatFriend.uid;
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("uid", uid);
        if (chatFriend.profile != null && ChatFriend.containsUid(context.getContentResolver(), uid) < 0) {
            intent.setAction(ACTION_FETCH_PROFILE);
            intent.putExtra("profile", chatFriend.profile);
        }
        context.startActivity(intent);
    }

    public static void goUserProfileByUid(Activity activity, int uid) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }

    /** True when the app is installed in the system image. */
    public static boolean isSystemInstall(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Language of the UI, e.g. "zh_CN" or "en_US" ("en" when no country is set). */
    public static String getLanguage(Context context) {
        Locale locale = getLocale(context);
        String country = locale.getCountry();
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /** Any UI language but Chinese gets the English texts. */
    public static boolean isEnglishEnvironment(Context context) {
        return !"zh".equals(getLocale(context).getLanguage());
    }

    /** Chinese in traditional characters (Taiwan, Hong Kong, Macau or the Hant script). */
    public static boolean isZh_HantEnvironment(Context context) {
        Locale locale = getLocale(context);
        String country = locale.getCountry();
        return "zh".equals(locale.getLanguage()) && ("Hant".equals(locale.getScript())
                || "TW".equals(country) || "HK".equals(country) || "MO".equals(country));
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    // ======= bitmaps / files ======================================================

    public static Bitmap readBitmap(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap readBitmap(File file) {
        return readBitmap(file.getAbsolutePath());
    }

    /** The resource's own pixels, without density scaling. */
    public static Bitmap readBitmap(Context context, int resId) {
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            closeQuietly(is);
        }
    }

    public static Bitmap getBitmapByFilePath(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getBitmapInSample(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes an image from the assets, e.g. "smallgift/&lt;fileId&gt;"; null when absent. */
    public static Bitmap getImageBitmapFromAsset(Context context, String assetPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.d(TAG, "No asset image " + assetPath);
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /** A copy of bitmap with rounded corners of radiusPx; null for a null bitmap. */
    public static Bitmap toRoundCorner(Bitmap bitmap, int radiusPx) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Cuts cell (row, col) out of a sprite sheet of rowNum rows and colNum columns. */
    public static Bitmap getEmoj(Bitmap sheet, int row, int col, int rowNum, int colNum) {
        int cellWidth = sheet.getWidth() / colNum;
        int cellHeight = sheet.getHeight() / rowNum;
        return Bitmap.createBitmap(sheet, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
    }

    /** Writes bitmap as PNG to dir/fileName, then recycles it when asked. */
    public static void bitmapToPng(Bitmap bitmap, String dir, String fileName, boolean recycle) {
        new File(dir).mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot save png " + fileName, e);
        } finally {
            closeQuietly(out);
        }
        if (recycle) {
            bitmap.recycle();
        }
    }

    public static boolean fileRename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** True when the SD card is mounted and has at least megabytes MB free. */
    public static boolean isAvaiableSpace(int megabytes) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long freeBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        return freeBytes >= megabytes * 1024L * 1024L;
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed", e);
            }
        }
    }

    // ======= text / time / data ===================================================

    /** Puts the text on one line: every line feed becomes a space. */
    public static String replaceOneLineFeed(String text) {
        return text == null ? null : text.replaceAll("\r\n|\r|\n", " ");
    }

    /** Collapses each run of line feeds into a single one. */
    public static String replaceMoreLineFeed(String text) {
        return text == null ? null : text.replaceAll("(\r?\n)+", "\n");
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Two digits at least: 3 gives "03". */
    public static String format(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** A random number from 0 to bound - 1. */
    public static int getRamdomNum(int bound) {
        return RANDOM.nextInt(bound);
    }

    /** Whole days in seconds; less than a day gives 0. */
    public static int getDayNumBySeconds(int seconds) {
        return seconds / (24 * 60 * 60);
    }

    /** Midnight of the given date in milliseconds; month is 1 to 12. */
    public static long getScheduledDateTimeMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /** Age in full years today for a "yyyyMMdd" birthday. */
    public static int getYearByBirthday(String birthday) {
        int year = Integer.parseInt(birthday.substring(0, 4));
        int monthDay = Integer.parseInt(birthday.substring(4, 8));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        int nowMonthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return nowMonthDay < monthDay ? age - 1 : age;
    }

    /** Star sign 1 to 12 from Aries (21 March) to Pisces; month is 1 to 12. */
    public static int getStar(int month, int day) {
        int offset = day < STAR_START_DAY[month - 1] ? 4 : 3;
        return (month - offset + 12) % 12 + 1;
    }

    /** "yyyyMMdd" of a birthday in milliseconds. */
    public static String getBirthDayStr(long birthMillis) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(birthMillis));
    }

    /** Big-endian bytes: the low-order byte is at index 3. */
    public static byte[] intToByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * The server's current time in milliseconds: the server time received at login plus the local
     * time elapsed since; the device clock before any login.
     */
    public static long getCurrentAvailableTime() {
        long serverTime = Global.getServerTimestampe();
        if (serverTime <= 0) {
            return System.currentTimeMillis();
        }
        return serverTime + (System.currentTimeMillis() - Global.getLocalTimestampe());
    }

    /** True when time (milliseconds, server clock) has passed, e.g. an expired VIP end. */
    public static boolean isBeforeTimeInCurrent(long time) {
        return time < getCurrentAvailableTime();
    }

    /** True when my profile has VIP that has not expired. */
    public static boolean isAvailableVipStatus(ContentResolver resolver) {
        Profile myProfile = Profile.getMyProfile(resolver);
        return myProfile != null && myProfile.vip > 0 && !isBeforeTimeInCurrent(myProfile.vipEnd);
    }

    /**
     * True when a "checked you out" notice from fromUid is kept from me: the visitor hides from
     * everyone, or from friends and is my friend. A valid VIP sees every visitor.
     */
    public static boolean isNotNeedShowCheckoutMessage(ContentResolver resolver, int fromUid,
            boolean myVipValid) {
        if (myVipValid) {
            return false;
        }
        ChatFriend visitor = ChatFriend.getChatFriendByUid(resolver, fromUid);
        if (visitor == null || visitor.profile == null) {
            return false;
        }
        return visitor.profile.isHideAll()
                || (visitor.friendType == ChatFriend.TYPE_FRIEND && visitor.profile.isHideFriend());
    }

    /** The robot and system accounts, whose chats have no friend controls. */
    public static boolean isSpecialChatFriend(int uid) {
        return Global.isInternalUser(uid);
    }

    /** Display name of a phone contact; null when the contact is gone. */
    public static String getContactName(ContentResolver resolver, int contactId) {
        Cursor cursor = resolver.query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** How long ago the friend's location was updated, e.g. "5 minutes ago online"; "" when unknown. */
    public static String getFriendUpdateLocationTime(Context context, ChatFriend chatFriend) {
        if (chatFriend.locationTime <= 0) {
            return "";
        }
        return SU.calcLocalLbsUpdateTime(context, chatFriend.locationTime);
    }
}
