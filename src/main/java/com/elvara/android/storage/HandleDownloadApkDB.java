/*
 * Keeps resume points for a multi-threaded download in SQLite, as one row per (download link,
 * thread id) in file_download_log holding the length that thread has fetched. The helper and the
 * open writable database are static, so every instance and the static isTaskFinish share one
 * connection. Each method reopens that connection lazily when it is null or closed. A download
 * reads its rows with getData, inserts them with save, refreshes them with update and removes them
 * with delete; closeDB drops both shared objects.
 */
package com.elvara.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvara.common.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：本地更新文件多线程下载时，用此SQLite数据库保存断点下载信息。
 */
public class HandleDownloadApkDB {
    private static final String TAG = "HandleDownloadApk";
    public static final String DATABASE_NAME = "kk_talk_download.db";
    private static final int VERSION = 25;

    private Context mContext;
    /**
     * Static, so the first constructor creates it and later instances reuse it until closeDB
     * clears it.
     */
    private static DownloadDBHelper dbHelper = null;
    /**
     * Shared connection: each method sets it lazily, and only closeDB nulls it.
     */
    private static SQLiteDatabase dbWritable = null;

    public HandleDownloadApkDB(Context context) {
        this.mContext = context;
        if (dbHelper == null) {
            dbHelper = new DownloadDBHelper(context, DATABASE_NAME, null, VERSION);
        }
    }

    /**
     * Rebuilds the helper from this instance's context when closeDB has cleared it; the
     * constructor alone would not do this for an instance that already exists.
     */
    private synchronized DownloadDBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = new DownloadDBHelper(mContext, DATABASE_NAME, null, VERSION);
        }
        return dbHelper;
    }

    /**
     * 判断对应的链接是否已经下载完成
     * 
     * @param path 下载链接
     * @return 没有下载记录时为true；有记录或出错时为false
     */
    public static boolean isTaskFinish(String path) {
        Cursor cursor = null;
        try {
            // This static method uses dbHelper without going through getDBHelper. It therefore
            // needs a live helper: after closeDB, and before a new instance is built, the null
            // helper throws here and the catch leads to false.
            if (dbWritable == null || !dbWritable.isOpen()) {
                dbWritable = dbHelper.getWritableDatabase();
            }
            cursor = dbWritable.rawQuery("select * from file_download_log where download_path=?", new String[] { path });
            int num = cursor.getCount();
            // Any row for the link means the download is still on record, whatever its length, so
            // any record yields false.
            if (num > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "HandleDownloadApkDB isTaskFinishByUrlPath() Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 返回特定线程已经下载的位置
     * 
     * @param path 下载路径
     * @return 目前特定线程已经下载的位置
     */
    public synchronized HashMap<Integer, Integer> getData(String path) {
        Cursor cursor = null;
        try {
            if (dbWritable == null || !dbWritable.isOpen()) {
                dbWritable = getDBHelper().getWritableDatabase();
            }
            cursor = dbWritable.rawQuery("select thread_id, download_length from file_download_log where download_path=?",
                    new String[] { path });
            // Keyed by thread id. An empty map means there is no resume data, while null further
            // down signals a failure. If save has written two rows for the same thread, the row
            // read later overwrites the earlier one in the map.
            HashMap<Integer, Integer> data = new HashMap<Integer, Integer>();
            while (cursor.moveToNext()) {
                data.put(cursor.getInt(0), cursor.getInt(1));
            }
            return data;
        } catch (Exception e) {
            Log.e(TAG, "HandleDownloadApkDB getData() Exception", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存每条线程已经下载的文件长度
     * 
     * @param path 下载的路径
     * @param map 现在的下载长度
     */
    public synchronized void save(String path, Map<Integer, Integer> map) {
        try {
            if (dbWritable == null || !dbWritable.isOpen()) {
                dbWritable = getDBHelper().getWritableDatabase();
            }
            // The inserts share one transaction, and setTransactionSuccessful is reached only when
            // every insert succeeded. endTransaction therefore commits the whole set or rolls all
            // of it back.
            dbWritable.beginTransaction();
            // Each entry becomes a new row and no existing row is replaced, so save suits links
            // that have no rows yet.
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                dbWritable.execSQL("insert into file_download_log(download_path, thread_id, download_length) values(?,?,?)", new Object[] {
                        path, entry.getKey(), entry.getValue() });
            }
            dbWritable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "HandleDownloadApkDB save() Exception", e);
        } finally {
            try {
                if (dbWritable != null) {
                    dbWritable.endTransaction();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 实时更新每条线程已经下载的文件长度
     * 
     * @param path 下载的路径
     * @param map 现在的下载长度
     */
    public synchronized void update(String path, Map<Integer, Integer> map) {
        try {
            if (dbWritable == null || !dbWritable.isOpen()) {
                dbWritable = getDBHelper().getWritableDatabase();
            }
            dbWritable.beginTransaction();
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                // Only rows written earlier by save are changed; a thread id that has no row stays
                // unrecorded.
                dbWritable.execSQL("update file_download_log set download_length=? where download_path=? and thread_id=?", new Object[] {
                        entry.getValue(), path, entry.getKey() });
            }
            dbWritable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "HandleDownloadApkDB update() Exception", e);
        } finally {
            try {
                if (dbWritable != null) {
                    dbWritable.endTransaction();
                }
            } catch (Exception e) {
                Log.e(TAG, "HandleDownloadApkDB update() endTransaction Exception", e);
            }
        }
    }

    /**
     * 当文件下载完成后，删除对应的下载记录
     * 
     * @param path 下载路径
     */
    public synchronized void delete(String path) {
        try {
            if (dbWritable == null || !dbWritable.isOpen()) {
                dbWritable = getDBHelper().getWritableDatabase();
            }
            dbWritable.execSQL("delete from file_download_log where download_path=?", new Object[] { path });
        } catch (Exception e) {
            Log.e(TAG, "HandleDownloadApkDB delete() Exception", e);
        }
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDB() {
        // Both statics are nulled, so the next call to an instance method rebuilds them through
        // getDBHelper.
        if (dbWritable != null) {
            dbWritable.close();
            dbWritable = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
}
