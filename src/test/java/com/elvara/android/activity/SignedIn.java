package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvara.android.Global;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start the settings tests share: an account on the IM stand-in with a complete profile on the
 * device, the app started from LauncherActivity to the main tabs and logged in. The profile is
 * marked as not yet sent, so the app sends it to the server at login as it does after a failed
 * update.
 */
final class SignedIn {

    private SignedIn() {
    }

    static int start(AppHost host, String nick, int sex) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        int uid = host.im.addUser(null, "secret");
        Global.setCommonUid(uid);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = uid; // as Global.init reads it when the app starts with this account
        Global._isNeedStartNewFewtureSplash = false;
        Global.setProfileUpdateFail(true);
        Profile me = new Profile(nick, "", uid);
        me.sex = sex;
        me.age = 24;
        me.starSign = 3;
        me.avatarFileId = "f1";
        ContentValues cv = new ContentValues();
        me.toContentValues(cv);
        cv.put(Profile.UID, uid);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profile.Uri_Profile, cv);
        host.bindTalkService();
        host.launch();
        Intent next = host.nextIntent(5000);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHost.await(() -> Global.isLoggedIn() && !Global.isProfileUpdateFail(), 10000));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main tabs, left to their own tests
        }
        return uid;
    }

    /**
     * The device's media scanner, as far as Android uses it when an app hands a file Uri to the
     * camera (MediaStore.scanFile): the file stays where it is and keeps its Uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts a screen as Android does for an intent naming it. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
    }


    /** The body of an HTTP GET, as a browser would load it from the stand-in. */
    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
