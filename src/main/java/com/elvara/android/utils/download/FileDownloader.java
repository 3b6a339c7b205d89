package com.elvara.android.utils.download;

import android.content.Context;

import com.elvara.android.storage.HandleDownloadApkDB;
import com.elvara.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads one URL into a file with several threads, each fetching its own byte range. How far
 * each thread got is kept in HandleDownloadApkDB, so a download that stops (stopThreads, a
 * failure, the process ending) continues where it was when it is started again with the same
 * URL, file and thread count. The record is deleted once the file is complete.
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    /** How often download() reports progress, saves it and restarts threads that timed out. */
    private static final long CHECK_INTERVAL = 1000;

    public interface DownloadProgressListener {
        /** The bytes downloaded so far; called from download() each time the count has grown. */
        void onDownloadSize(int totalDownloaded);

        /** A thread's read timed out (it is restarted); timesSoFar counts every timeout. */
        void onCatchReadTimeOutException(int timesSoFar);
    }

    private final HandleDownloadApkDB mDownloadDB;
    private final String mDownloadUrl;
    private final File mSaveFile;
    private final DownloadThread[] mThreads;
    private final int mFileSize;
    /** Each thread's share of the file; the last one may be shorter. */
    private final int mBlock;
    /** Bytes written by each thread, keyed by thread id 1..n. */
    private final Map<Integer, Integer> mData = new ConcurrentHashMap<Integer, Integer>();
    private final AtomicInteger mTimeouts = new AtomicInteger();
    private volatile boolean mStopped = false;
    private volatile IOException mError;

    /**
     * Asks the server for the file's size, so it needs the network; throws when the server does
     * not answer 200 with a length.
     */
    public FileDownloader(Context context, String downloadUrl, String saveFilePath, int threadNum) throws Exception {
        mDownloadDB = new HandleDownloadApkDB(context);
        mDownloadUrl = downloadUrl;
        mSaveFile = new File(saveFilePath);
        mThreads = new DownloadThread[threadNum];
        HttpURLConnection conn = openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Server answered " + conn.getResponseCode() + " for " + downloadUrl);
            }
            mFileSize = conn.getContentLength();
        } finally {
            conn.disconnect();
        }
        if (mFileSize <= 0) {
            throw new Exception("Unknown file size for " + downloadUrl);
        }
        mBlock = (mFileSize + threadNum - 1) / threadNum;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /** Makes the threads and download() end soon; the progress so far stays saved. */
    public void stopThreads() {
        mStopped = true;
    }

    /**
     * Downloads until the file is complete or stopThreads is called, and returns the bytes
     * downloaded. Blocks the caller, which also receives the listener calls. A failure other than
     * a read timeout stops the threads and is thrown.
     */
    public int download(DownloadProgressListener listener) throws Exception {
        Map<Integer, Integer> saved = mDownloadDB.getData(mDownloadUrl);
        if (saved != null && saved.size() == mThreads.length && mSaveFile.exists()) {
            mData.putAll(saved);
        } else {
            mDownloadDB.delete(mDownloadUrl);
            for (int id = 1; id <= mThreads.length; id++) {
                mData.put(id, 0);
            }
            mDownloadDB.save(mDownloadUrl, mData);
        }
        File dir = mSaveFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        RandomAccessFile file = new RandomAccessFile(mSaveFile, "rw");
        try {
            file.setLength(mFileSize);
        } finally {
            file.close();
        }

        int reported = -1;
        int timeoutsReported = 0;
        while (!mStopped) {
            boolean finished = true;
            for (int i = 0; i < mThreads.length; i++) {
                if (mData.get(i + 1) < blockLength(i + 1)) {
                    finished = false;
                    if (mThreads[i] == null || !mThreads[i].isAlive()) {
                        mThreads[i] = new DownloadThread(i + 1);
                        mThreads[i].start();
                    }
                }
            }
            int size = getDownloadedSize();
            if (size != reported) {
                reported = size;
                listener.onDownloadSize(size);
            }
            if (finished) {
                mDownloadDB.delete(mDownloadUrl);
                return size;
            }
            int timeouts = mTimeouts.get();
            if (timeouts != timeoutsReported) {
                timeoutsReported = timeouts;
                listener.onCatchReadTimeOutException(timeouts);
            }
            mDownloadDB.update(mDownloadUrl, mData);
            if (mError != null) {
                mStopped = true;
                throw mError;
            }
            Thread.sleep(CHECK_INTERVAL);
        }
        mDownloadDB.update(mDownloadUrl, mData);
        return getDownloadedSize();
    }

    private int getDownloadedSize() {
        int size = 0;
        for (int length : mData.values()) {
            size += length;
        }
        return size;
    }

    private int blockLength(int threadId) {
        return Math.max(0, Math.min(mBlock, mFileSize - mBlock * (threadId - 1)));
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // A compressed answer would hide the length and shift the ranges.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /** Fetches the rest of one thread's block and writes it at its place in the file. */
    private class DownloadThread extends Thread {

        private final int mThreadId;

        DownloadThread(int threadId) {
            mThreadId = threadId;
        }

        @Override
        public void run() {
            int length = blockLength(mThreadId);
            int done = mData.get(mThreadId);
            long start = (long) mBlock * (mThreadId - 1) + done;
            long end = (long) mBlock * (mThreadId - 1) + length - 1;
            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                conn = openConnection();
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                int code = conn.getResponseCode();
                // A server that ignores Range sends the whole file, which is right only when the
                // whole file was asked for.
                boolean wholeFile = start == 0 && end == mFileSize - 1;
                if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && wholeFile)) {
                    throw new IOException("Server answered " + code + " for bytes " + start + "-" + end);
                }
                in = conn.getInputStream();
                out = new RandomAccessFile(mSaveFile, "rw");
                out.seek(start);
                byte[] buffer = new byte[8192];
                int read;
                while (!mStopped && done < length && (read = in.read(buffer)) != -1) {
                    read = Math.min(read, length - done);
                    out.write(buffer, 0, read);
                    done += read;
                    mData.put(mThreadId, done);
                }
            } catch (SocketTimeoutException e) {
                Log.w(TAG, "Thread " + mThreadId + " timed out at " + done);
                mTimeouts.incrementAndGet();
            } catch (IOException e) {
                Log.w(TAG, "Thread " + mThreadId + " failed at " + done, e);
                mError = e;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Close failed", e);
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
