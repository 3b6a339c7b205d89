package com.elvara.android.activity;

import com.elvara.android.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the skin package to the app's skin folder while the screen wants it (downloading),
 * telling the screen's download handler: 1 progress (arg1 = percent), 2 done, 3 failed or
 * stopped.
 */
class SkinDownloadThread extends Thread {

    private final SkinSettingActivity activity;

    private final String url;

    SkinDownloadThread(SkinSettingActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        File dir = new File(AppConfig.rootDir, "skin");
        dir.mkdirs();
        File file = new File(dir, activity.skinName + ".apk");
        activity.downloadFile = file;
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count = 0;
                int n;
                while (activity.downloading && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    count += n;
                    if (total > 0) {
                        activity.downloadHandler.sendMessage(activity.downloadHandler.obtainMessage(1, count * 100 / total, 0));
                    }
                }
                done = activity.downloading;
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            done = false;
        }
        if (!done) {
            file.delete();
        }
        activity.downloadHandler.sendEmptyMessage(done ? 2 : 3);
    }
}
