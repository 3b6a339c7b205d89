package com.elvara.android.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store, as far as the chat uses it: the gallery's pictures (a content Uri
 * whose DATA column is the file) and the scan Android runs when an app hands a file Uri to the
 * camera (the file stays where it is and keeps its Uri).
 */
public class DeviceMediaStore extends ContentProvider {

    private static final List<String> pictures = new ArrayList<String>();

    static void install() {
        pictures.clear();
        Robolectric.buildContentProvider(DeviceMediaStore.class).create(MediaStore.AUTHORITY);
    }

    /** Adds a picture file to the gallery and gives its Uri, as the gallery hands it to a picker. */
    static Uri addPicture(File file) {
        pictures.add(file.getAbsolutePath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
    }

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
        MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        int id = (int) ContentUris.parseId(uri);
        if (id >= 1 && id <= pictures.size()) {
            c.addRow(new Object[] { pictures.get(id - 1) });
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
