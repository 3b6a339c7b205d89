/*
 * Builds a download URL from the best known photo server address, the file id and the current
 * common uid, fetches the bytes with retries, and writes them to the given path. The callback's
 * success method runs only after the bytes are written and flushed. Every failure path returns
 * null without calling the callback: an empty file id, no storage, a null fetch result, or a write
 * error.
 */
package com.elvara.android.helper;

import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.im.conn.ServerAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadHelper {

    private static final String TAG = "FileDownload";

    // download pdf from server, the callback is called on success
    public static File download(String SavePath, String fileId, int failRetryCount,
            long failRetryIntervalInMillis, DownloadCallBack calback) {
        File downloadFile = null;
        String urlFileDownload = null;
        String address = ServerAddress.getMemoryBestServer(ServerAddress.REMOTE_PHOTO_SERVER);
        // Falls back to a fixed address when no server address is known, so a URL is always built.
        if (SU.isEmpty(address)) {
            address = "http://files.example";
        }
        urlFileDownload = address + "/pdf";
        if (TextUtils.isEmpty(fileId)) {
            Log.d(TAG, "Try to downlod empty fileId photo");
            return null;
        }
        int uid = Global.getCommonUid();
        // Example: fileId abc and uid 42 give the server address followed by /pdf?fid=abc&uid=42,
        // with the id appended as given.
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(urlFileDownload + "?");
        urlBuilder.append("fid=" + fileId + "&");
        urlBuilder.append("uid=" + uid);
        final String url = urlBuilder.toString();
        urlBuilder.setLength(0);
        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "Download file from - " + url);
        }
        // Returns before any directory is created when storage is unavailable.
        if (!AndroidUtil.hasStorage(true)) {
            return null;
        }
        downloadFile = new File(SavePath);
        if (!downloadFile.getParentFile().exists()) {
            downloadFile.getParentFile().mkdirs();
        }
        // The retry count and interval are passed straight to the GET; a null result means
        // failure, and the method falls through to return null.
        byte[] content = FroyoHelper.httpGet(url, failRetryCount, failRetryIntervalInMillis);
        if (content != null) {
            FileOutputStream outputFileStream = null;
            try {
                outputFileStream = new FileOutputStream(downloadFile);
                outputFileStream.write(content);
                outputFileStream.flush();
                calback.onDownLoadSuccess(downloadFile);
                return downloadFile;
            } catch (IOException ex) {
                Log.e(TAG, "BigFaceDownload httpSimpleGet2 IOException!", ex);
                return null;
            } finally {
                // The stream is closed even after a write error, and a failure while closing is
                // ignored; a returned file has already been written and flushed.
                if (outputFileStream != null) {
                    try {
                        outputFileStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * @Desc: file download finished callback
     */
    public interface DownloadCallBack {
        public void onDownLoadSuccess(File file);

        public void onDownLoadfail();
    }

}
