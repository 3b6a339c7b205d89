/*
 * Checks a server for a newer app release, keeps the server's JSON reply through Global, and
 * manages the downloaded APK files. check posts the request on a background thread and reports
 * through RequestCallback. The other methods reparse the stored JSON to read the new version and
 * file size. downloadNewVersion checks for a usable file and writable storage before it starts
 * ApkDownloadService. Finished downloads are named with .apk and partial ones with .apk.tmp, in
 * one directory. The current version is the literal string "4.8.2", compared by string equality
 * only, so any different version string counts as new.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.service.ApkDownloadService;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.im.conn.ServerAddress;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    private static final String TAG = "UpdateManager";
    public static final String DIR_UPDATE = "update";

    /**
     * Written only by isUpgradeNeeded, as a side effect of parsing the stored info.
     */
    public static String newVersion = "";

    private static final String UPDATE_CHECK_PATH = "/checkversion_v2";
    private static final String DOWNLOAD_PATH = "/download";

    // HTTP请求参数组装
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_OS_TYPE = "os_type";
    private static final String PARAM_CURRENT_CHANNEL = "channel";
    private static final String PARAM_CURRENT_VERSION = "current_version";
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_DOWNLOAD_TYPE = "type";

    /**
     * Results of isNewApkPackageExsitCompletely; the temp file is checked first, so it decides the
     * result when both files exist.
     */
    public static final int NEW_APK_NOT_EXSIT = 3;
    public static final int NEW_APK_EXSIT_COMPLETELY = 1;
    public static final int NEW_APK_EXSIT_INCOMPLETELY = 2;

    // 新版本更新参数
    public static final String NEW_VERSION_PARAM_VERSION = "new_version";
    public static final String NEW_VERSION_PARAM_FILE_SIZE = "file_size";
    public static final String NEW_VERSION_PARAM_UPDATE_NEEDED = "update_needed";
    public static final String NEW_VERSION_RELEASE_NOTES = "release_notes";
    public static final String NEW_VERSION_RELEASE_NOTES_EN = "release_notes_en";
    public static final String NEW_VERSION_IS_FORCE = "is_force";
    public static final String NEW_VERSION_MANDATORY = "mandatory";

    public static final String FROM_TYPE = "fromType";

    public static final int FROM_TYPE_ACTIVITY = 0;
    public static final int FROM_TYPE_DAILY = 1;
    public static final int FROM_TYPE_FROYO = 2;

    public interface RequestCallback {
        void onResult(boolean isNewVersionAvailable);
        void onNetWorkErr(boolean isNetWorkErr);
    }

    /**
     * Returns at once without calling back when internal updates are disabled; otherwise the
     * callback runs on the worker thread, never on the caller's thread.
     */
    public static void check(final Context context, final int fromType,
            final boolean isWifi, final RequestCallback callback) {
        Log.v(TAG, "action:check new version");

        if (Config.isNotAllowUpdateInternally()) {
            Log.d(TAG, "Special appStore not allowed update internally - " + Config.SOURCE);
            return;
        }

        new Thread() {
            @Override
            public void run() {

                // Marked done before the request, and reset to false below when the request or the
                // parse fails, so a later check can retry the same day.
                Global.setDoneTodayUpdateCheck(true);

                ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                paramList.add(new BasicNameValuePair(PARAM_OS_TYPE, "android"));
                paramList.add(new BasicNameValuePair(PARAM_CURRENT_CHANNEL, Config.SOURCE));
                paramList.add(new BasicNameValuePair(PARAM_CURRENT_VERSION, "4.8.2"));
                paramList.add(new BasicNameValuePair("uid", "" + Global.getCommonUid()));
                // 在加入token之前记录参数，避免token写入日志
                Log.v(TAG, "Check version params - " + paramList.toString());
                paramList.add(new BasicNameValuePair("token", Global.generateAfterLoginToken()));

                String response = FroyoHelper.httpSimplePost(
                        ServerAddress.getUpdateServer() + UPDATE_CHECK_PATH, paramList, 3, 10, true);

                if (FroyoHelper.isResponseOk(response)) {
                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "Got new version info - " + response);
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // getInt throws when the key is missing or not numeric; the catch then
                        // treats it as a parse error.
                        boolean isUpdateNeeded = jsonObj.getInt(NEW_VERSION_PARAM_UPDATE_NEEDED) == 1;
                        if (isUpdateNeeded && jsonObj.has(NEW_VERSION_PARAM_VERSION)) {
                            // The whole reply is stored, because the other methods read both the
                            // version and the file size from it.
                            Global.setNewVersionInfo(response);

                            boolean isMandatory = false;
                            if (jsonObj.has(NEW_VERSION_MANDATORY)) {
                                // Only the value 1 makes the update mandatory; a missing key
                                // leaves it false.
                                isMandatory = jsonObj.getInt(NEW_VERSION_MANDATORY) == 1 ? true : false;
                            }
                            Global.setNewVersionManatory(isMandatory);
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            Log.v(TAG, "No need to update");
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Parse version update json error", e);
                        Global.setDoneTodayUpdateCheck(false);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                } else {
                    // A failed or rejected response reaches the callback only through
                    // onNetWorkErr; onResult is not called.
                    if (callback != null) {
                        callback.onNetWorkErr(true);
                    }

                    // 请求失败，重置今日已检查的标志
                    Global.setDoneTodayUpdateCheck(false);
                }
            }
        }.start();
    }

    /**
     * 从本地获取最新版本的版本信息
     * @return 返回新版本的版本号
     */
    public static String getNewVersion() {
        String versionJson = Global.getNewVersionInfo();
        String newVersionStr = null;
        try {
            JSONObject jsonObj = new JSONObject(versionJson);
            newVersionStr = jsonObj.getString(NEW_VERSION_PARAM_VERSION);
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        return newVersionStr;
    }

    /**
     * Reads the version through getNewVersion; this local variable shadows the static newVersion
     * field, which is left unchanged. The uid is added as a plain query parameter.
     */
    public static String getDownloadUrl() {
        String newVersion = getNewVersion();
        String downloadUrl = ServerAddress.getUpdateServer() + DOWNLOAD_PATH
                + "?" + PARAM_SOURCE + "=" + Config.SOURCE + "&" + PARAM_DOWNLOAD_TYPE + "=" + "internal_update"
                + "&" + PARAM_VERSION + "=" + newVersion
                + "&" + "uid" + "=" + Global.getCommonUid();
        return downloadUrl;

    }

    /**
     * Steps run in order and stop at the first reason not to download: a same-version reply, which
     * is cleared; an unreadable size; an already valid APK; no writable storage; a finished file.
     * Only then is the download service started.
     */
    public static void downloadNewVersion(Context context, Handler userHandler, String updateInfo, int fromType) {
        Log.v(TAG, "action:downloadNewVersion");

        try {
            JSONObject json = new JSONObject(updateInfo);
            String newVersion = json.getString(NEW_VERSION_PARAM_VERSION);
            Log.d(TAG, "new version is: " + newVersion + ", current version:4.8.2");

            // 检测是否新版本
            if ("4.8.2".equals(newVersion)) {
                Log.w(TAG, "Abnormal here: current version is already new version");
                Global.setNewVersionInfo(null);
                return;
            }

            String fileSizeStr = json.getString(NEW_VERSION_PARAM_FILE_SIZE);
            int fileSize = 0;
            try {
                // The size arrives as a JSON string, so it is parsed here; a bad value ends the
                // method without clearing the stored info.
                fileSize = Integer.parseInt(fileSizeStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Downloaded version info's file size is invalid: " + fileSizeStr);
                return;
            }

            // This call may delete a finished APK that is too small, which makes the next check
            // fall through to a new download.
            if (existValidUpdateApk(context, newVersion, fileSize)) {
                Log.v(TAG, "Already downloaded the version, to be installed");
                return;
            }

            if (!AndroidUtil.hasStorage(true)) {
                Log.v(TAG, "No writable storage now, do not download");
                return;
            }

            // Example: when only the .apk.tmp file exists the result is
            // NEW_APK_EXSIT_INCOMPLETELY, so the service is started to go on with the download.
            if (isNewApkPackageExsitCompletely(newVersion) == NEW_APK_EXSIT_COMPLETELY)
            {
                Log.i(TAG, "最新的APK包已经完整的存在了");
                return;
            }

            Intent service = new Intent(context, ApkDownloadService.class);
            if (userHandler != null) {
                // The Messenger wraps the caller's Handler so the service can send progress back
                // to it.
                service.putExtra("download.EXTRA_MESSENGER",
                        new Messenger(userHandler));
            }
            service.putExtra(FROM_TYPE, fromType);
            context.startService(service);
        } catch (JSONException e) {
            Log.e(TAG, "new version info json error", e);
        }
    }

    /**
     * Despite the name, it returns one of three codes: INCOMPLETELY when the temp file exists,
     * COMPLETELY when only the final file exists, else NOT_EXSIT.
     */
    public static int isNewApkPackageExsitCompletely(String newVersion)
    {

        String newVersionFilename = getApkFilename(newVersion, Config.SOURCE);
        File newVerFile = new File(newVersionFilename);
        if (newVerFile.exists())return NEW_APK_EXSIT_INCOMPLETELY;

        newVersionFilename = getApkFilename(null, newVersion, Config.SOURCE);
        newVerFile = new File(newVersionFilename);
        if (newVerFile.exists()) return NEW_APK_EXSIT_COMPLETELY;

        return NEW_APK_NOT_EXSIT;

    }


    /**
     * True whenever the stored info parses and its version differs from the current string. A
     * same-version reply or a parse error clears the stored info, so the next call finds it empty.
     */
    public static boolean isUpgradeNeeded() {
        String newVersionInfo = Global.getNewVersionInfo();
        boolean isNeeded = false;
        if (SU.isEmpty(newVersionInfo)) {
            Log.v(TAG, "newVersionInfo is empty, no need to upgrade.");
            return isNeeded;
        }
        try {
            JSONObject jsonObj = new JSONObject(newVersionInfo);
            newVersion = jsonObj.getString(NEW_VERSION_PARAM_VERSION);
            // 检测是否新版本
            if ("4.8.2".equals(newVersion)) {
                Log.w(TAG, "Abnormal here: current version is already new version");
                Global.setNewVersionInfo(null);
                return isNeeded;
            }

            Log.d(TAG, "new version is: " + newVersion + ", current version:4.8.2");

            isNeeded = true;
        } catch (JSONException e) {
            Log.d(TAG, "New version info parse error", e);
            // 解析异常，删除当前无效的newVersionInfo
            Global.setNewVersionInfo(null);
        }
        return isNeeded;
    }


    /**
     * Deletes the files listed directly in the update directory, then the directory itself.
     */
    public static void removeOldUpdateApks(Context context) {
        File appExternalDir = new File(Constants.UPDATE_DOWNLAOD_APK_PATH);
        if (appExternalDir.exists()) {
            File[] apks = appExternalDir.listFiles();
            for (File f : apks) {
                f.delete();
            }
            appExternalDir.delete();
        }
    }

    /**
     * Builds the final file path: "kk-talk_r" + version + "_" + source + ".apk", leaving out the
     * source part when the source equals "91an" in any letter case. The context argument does not
     * affect the path.
     */
    public static String getApkFilename(Context context, String version, String source) {
        String apkFilename = "kk-talk_r" + version;
        if ("91an".equalsIgnoreCase(source)) {
            apkFilename += ".apk";
        } else {
            apkFilename += ("_" + source + ".apk");
        }
        String path = Constants.UPDATE_DOWNLAOD_APK_PATH + "/" + apkFilename;
        return path;
    }

    /**
     * Same naming as the three-argument overload but with a .apk.tmp suffix, giving the path of a
     * partial download.
     */
    public static String getApkFilename(String version, String source) {
        String apkFilename = "kk-talk_r" + version;
        if ("91an".equalsIgnoreCase(source)) {
            apkFilename += ".apk.tmp";
        } else {
            apkFilename += ("_" + source + ".apk.tmp");
        }
        String path = Constants.UPDATE_DOWNLAOD_APK_PATH + "/" + apkFilename;
        return path;
    }

    /**
     * A file at least fileSize bytes long counts as valid; a shorter one is deleted and false is
     * returned.
     */
    public static boolean existValidUpdateApk(Context context, String newVersion, int fileSize) {
        boolean result = false;
        String newVersionFilename = getApkFilename(context, newVersion, Config.SOURCE);
        File newVersionFile = new File(newVersionFilename);
        if (newVersionFile.exists()) {
            if (newVersionFile.length() < fileSize) {
                Log.d(TAG, "Downloaded file size is not greater than: " + fileSize + ", delete it");
                newVersionFile.delete();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Unlike existValidUpdateApk, this requires the file length to equal the expected size
     * exactly, and it never deletes a mismatched file.
     */
    public static boolean isInstallNeeded(Context context) {
        boolean result = false;
        Log.v(TAG, "action:isInstallNeeded");
        String updateInfo = Global.getNewVersionInfo();
        if (updateInfo == null) {
            Log.v(TAG, "no newVersionInfo exist");
            return result;
        }
        String newVersion;
        String fileSizeStr;
        int fileSize = 0;

        JSONObject json;
        try {
            json = new JSONObject(updateInfo);
            // optString does not throw for a missing version, while getString does for a missing
            // size, so only a missing size ends here with false.
            newVersion = json.optString(NEW_VERSION_PARAM_VERSION);
            fileSizeStr = json.getString(NEW_VERSION_PARAM_FILE_SIZE);
        } catch (JSONException e) {
            Log.e(TAG, "parse new version info json error - " + updateInfo, e);
            return result;
        }

        if (newVersion != null && !"4.8.2".equals(newVersion)) {
            try {
                fileSize = Integer.parseInt(fileSizeStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Downloaded version info's file size is invalid: " + fileSizeStr);
                return result;
            }
            String newVersionFileName = getApkFilename(context, newVersion, Config.SOURCE);
            File newVersionFile = new File(newVersionFileName);
            if (!newVersionFile.exists()) {
                Log.w(TAG, "New release is not empty, but no downloaded file yet");
            } else if (fileSize != newVersionFile.length()) {
                Log.w(TAG, "New release is not empty, but downloaded file is invalid");
            } else {
                Log.v(TAG, "Existed new apk is valid, size is ok. To install...");
                result = true;
            }
        } else {
            Log.w(TAG, "SHOULD not be here: already latest version");
        }
        return result;
    }

    /**
     * 从本地保存的版本信息中获取最新版本号
     *
     * @return 最新版本号，没有或解析失败时为null
     */
    public static String getLatestVersion() {
        String newVersion = null;
        String versionJson = Global.getNewVersionInfo();
        if (versionJson != null) {
            try {
                JSONObject json = new JSONObject(versionJson);
                newVersion = json.getString(NEW_VERSION_PARAM_VERSION);
            } catch (JSONException e) {
                Log.e(TAG, "parse new version info json error", e);
            }
        }
        if (newVersion != null && !"4.8.2".equals(newVersion)) {
            Log.v(TAG, "KKtalk have new version");
        }
        return newVersion;
    }
}
