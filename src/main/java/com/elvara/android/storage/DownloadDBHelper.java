package com.elvara.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database in which HandleDownloadApkDB keeps how far each download thread got: one
 * file_download_log row per link and thread.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

    public DownloadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS file_download_log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " download_path TEXT, thread_id INTEGER, download_length INTEGER)");
    }

    /**
     * The rows only let an interrupted download resume, so an upgrade drops them and such a
     * download starts over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS file_download_log");
        onCreate(db);
    }
}
