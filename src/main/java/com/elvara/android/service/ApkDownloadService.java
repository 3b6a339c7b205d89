/*
 * Downloads a newer APK in the background and reports the outcome to whoever started the service.
 * onHandleIntent reads the pending version info from Global as JSON and builds an update-server
 * URL from it. It then has FileDownloader fetch the file to a temporary path, updating an ongoing
 * progress notification from the listener callbacks. When the byte count reaches the file size,
 * the file is renamed and the notification is switched to open the package installer. Each ending
 * that replies sends the shared result field back through a Messenger taken from the intent
 * extras.
 */
package com.elvara.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.LauncherActivity;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.download.FileDownloader;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloadService extends IntentService {

    private static final String TAG = "ApkDownloadService";
    private static final String DOWNLOAD_PATH = "/download";
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_DOWNLOAD_TYPE = "type";
    private static final String PARAM_VERSION = "version";

    public static final String EXTRA_MESSENGER = "download.EXTRA_MESSENGER";

    /**
     * Holds the same resource id that the code below passes to notify, cancel and both
     * PendingIntent.getActivity calls.
     */
    public static final int notificationId = R.string.download_noti_id;

    /**
     * Passed to FileDownloader as its thread count.
     */
    public static final int THREAD_NUMS = 1;

    /**
     * Static, so it is shared by every instance. It is set when handling starts and cleared only
     * in onDestroy, so while it is true onHandleIntent ignores new intents.
     */
    private static boolean _isDownloading = false;

    private NotificationManager notificationManager;
    /**
     * Kept in a field so that onDestroy and the listener callbacks can stop its threads.
     */
    private FileDownloader loader = null;

    /**
     * Reset to 0 before each download and set to 1 only after a successful rename; sendMsg reports
     * it as arg1.
     */
    private int result = 0;

    private String newVersion = null;

    public ApkDownloadService() {
        super("Downloader");
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        int ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Clearing the static flag lets a later instance download again, and stopping the loader
        // ends any download still running when the service dies.
        _isDownloading = false;
        if (loader != null) {
            loader.stopThreads();
        }

        super.onDestroy();
    }

    /**
     * Replies only when the intent has extras holding a Messenger under EXTRA_MESSENGER; otherwise
     * nothing is sent. arg2 copies the int extra "fromType", which is 0 when absent, and a failed
     * send is only logged.
     */
    private void sendMsg(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger)extras.get(ApkDownloadService.EXTRA_MESSENGER);
            if (messenger == null) {
                Log.v(TAG, "No handler to send back apk download result");
            } else {
                Message msg = Message.obtain();
                msg.what = 521;
                msg.arg1 = result;
                msg.arg2 = extras.getInt("fromType");
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "Exception sending message", e);
                }
            }
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent()");

        // IntentService calls this on one worker thread, one intent at a time. The flag is not
        // cleared when this method returns, so later intents queued to the same instance are
        // skipped.
        if (!_isDownloading) {
            _isDownloading = true;
            // Final copy so the anonymous listener can pass the original intent to sendMsg.
            final Intent mIntent = intent;

            String newVersionInfo = Global.getNewVersionInfo();
            try {
                // A malformed string or a missing "new_version" key throws JSONException. That
                // clears the stored version info and returns without downloading or replying.
                JSONObject object = new JSONObject(newVersionInfo);
                newVersion = object.getString("new_version");

                // When the advertised version equals the built-in version string, handling ends
                // with no download and no reply.
                if (newVersion == null
                        || "4.8.2".equals(newVersion)) {
                    Log.d(TAG, "SHOULD not be here: already latest version");
                    return;
                }
            } catch (JSONException e1) {
                Log.e(TAG, "SHOULD not be here: new version info is invalid", e1);
                Global.setNewVersionInfo(null);
                return;
            } catch (NumberFormatException e) {
                Log.e(TAG, "SHOULD not be here: file size is not integer", e);
                Global.setNewVersionInfo(null);
                return;
            }

            Log.i(TAG, "开始组装下载地址");

            // Produces <update
            // server>/download?source=<Config.SOURCE>&type=internal_update&version=<newVersion>&uid=<common
            // uid>.
            String downloadUrl = new StringBuilder(String.valueOf(ServerAddress.getUpdateServer()))
                                    .append(DOWNLOAD_PATH).append("?")
                                    .append(PARAM_SOURCE).append("=").append(Config.SOURCE).append("&")
                                    .append(PARAM_DOWNLOAD_TYPE).append("=").append("internal_update").append("&")
                                    .append(PARAM_VERSION).append("=").append(newVersion).append("&")
                                    .append("uid").append("=").append(Global.getCommonUid())
                                    .toString();

            // Reset so that a reply from this run reports 0 unless this run's rename succeeds.
            result = 0;

            // Temporary download target; on completion it is renamed to the name from the
            // three-argument getApkFilename.
            final String newVersionFilePath = UpdateManager.getApkFilename(newVersion, Config.SOURCE);
            // Downloads only when external storage is mounted; otherwise it logs a warning and
            // shows no notification and sends no reply.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { //判断是否插入SD卡
                notificationManager = (NotificationManager) this
                        .getSystemService(NOTIFICATION_SERVICE);

                final RemoteViews remoteView = new RemoteViews(getPackageName(),
                        R.layout.notification_progressbar);
                remoteView.setImageViewResource(R.id.notification_logo_image,
                        R.drawable.logo02);
                remoteView.setTextViewText(R.id.apk_download_tips, getText(R.string.apk_downloading));

                // Until the download completes, tapping the notification opens LauncherActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        R.string.download_noti_id,
                        new Intent(this, LauncherActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                final Notification notification = new Notification(); //新建状态栏通知
                notification.icon = android.R.drawable.stat_sys_download;
                notification.flags = Notification.FLAG_ONGOING_EVENT; //将此通知放到通知栏的"Ongoing"即"正在运行"组中
                notification.contentIntent = pendingIntent;
                try {
                    loader = new FileDownloader(getApplicationContext(), downloadUrl, newVersionFilePath, THREAD_NUMS);

                    // Read once before downloading and captured by the listener as the expected
                    // total used for every progress check.
                    final int fileSize = loader.getFileSize();

                    loader.download(new FileDownloader.DownloadProgressListener() {

                        @Override
                        public void onDownloadSize(int downloadSize) {

                            if (Log.isVerboseEnabled()) {
                                Log.v(TAG, "一共下载了:" + downloadSize);
                            }

                            Global.setApkDownloadingStatus(true);

                            // A count above the expected size, such as 2100 against 2048, stops
                            // the threads and replies with result still 0.
                            if (downloadSize > fileSize) {
                                Log.e(TAG,"下载异常，下载的数据超过APK本身包的大小!!!!!");
                                loader.stopThreads();
                                Global.setApkDownloadingStatus(false);
                                sendMsg(mIntent);
                            } else {

                                // Completion is detected only by exact equality with the expected
                                // size.
                                if (fileSize == downloadSize) {
                                    Log.i(TAG,"下载APK包完毕");
                                    Global.setApkDownloadingStatus(false);

                                    //                            修改通知
                                    remoteView.setTextViewText(R.id.apk_download_tips, getText(R.string.download_finish));

                                    String newCompleteFileNamePath = UpdateManager.getApkFilename(null, newVersion, Config.SOURCE);

                                    //                            最新版本的包,下载完成后,将文件名改为xxx.apk
                                    if (Common.fileRename(newVersionFilePath, newCompleteFileNamePath)) {
                                        result = 1;
                                        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                                        updateIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // A file Uri with the package-archive MIME type makes the
                                        // view intent hand the APK to the system installer.
                                        updateIntent.setDataAndType(Uri.fromFile(new File(newCompleteFileNamePath)), "application/vnd.android.package-archive");

                                        PendingIntent pendingIntent = PendingIntent.getActivity(ApkDownloadService.this,
                                                R.string.download_noti_id,
                                                updateIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        notification.tickerText = getText(R.string.download_apk_finish);
                                        // Replacing the flags drops FLAG_ONGOING_EVENT so the user
                                        // can dismiss the notification, and FLAG_AUTO_CANCEL
                                        // removes it when tapped.
                                        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                                        notification.icon = android.R.drawable.stat_sys_download_done;
                                        notification.contentIntent = pendingIntent;
                                    } else {
                                        Log.e(TAG,"最新升级安装包下载完毕但改名失败！！！！");
                                    }

                                    // The reply is sent on completion whether or not the rename
                                    // worked; result tells the receiver which happened.
                                    sendMsg(mIntent);
                                }

                                // Also runs on the completing callback, so the bar ends full. For
                                // example, 512 of 2048 bytes gives 0.25 × 100, shown as "25%".
                                remoteView.setProgressBar(R.id.notification_progressbar,
                                        fileSize, downloadSize, false);
                                remoteView.setTextViewText(R.id.notification_progresstext, (int)(((float)downloadSize/(float)fileSize)*100) + "%");
                                notification.contentView = remoteView;
                                // Reusing one id makes each call replace the same notification
                                // rather than add a new one.
                                notificationManager.notify(R.string.download_noti_id, notification);
                            }
                        }

                        @Override
                        public void onCatchReadTimeOutException(int times) {

                            // The download is abandoned only after more than 30 read timeouts, so
                            // on the 31st report; the notification is then removed and a reply is
                            // sent.
                            if (times > 30) {
                                loader.stopThreads();
                                Global.setApkDownloadingStatus(false);
                                notificationManager.cancel(R.string.download_noti_id);
                                sendMsg(mIntent);
                            }
                        }
                    });

                    // Runs once download returns, however the listener ended, so threads are
                    // stopped and the status flag cleared.
                    loader.stopThreads();
                    Global.setApkDownloadingStatus(false);

                } catch (Exception e) {
                    // Any exception from building the loader, reading the size or downloading
                    // replies with the current result, which is 0 unless the rename already
                    // succeeded.
                    Log.w(TAG,"download new APK Exception", e);
                    sendMsg(mIntent);
                }
            } else {
                Log.w(TAG,"SDCARD有问题");
            }
        }
    }
}
