package com.elvara.android;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.elvara.android.helper.FroyoHelper;
import com.elvara.android.utils.DataUtils;
import com.elvara.common.CommonConstants;
import com.elvara.common.util.ToastUtils;
import com.elvara.im.conn.ServerAddress;

/**
 * The other version's fixed settings; each value is the main version's (Config, Constants,
 * ServerAddress).
 */
public class AppConfig {

    /** How long the splash screen stays, in milliseconds (Config.SPLASH_TIME). */
    public static final int splashDelay = Config.SPLASH_TIME;

    /** The froyo HTTP server, as it is when this class is first used. */
    public static final String BASE_URL = ServerAddress.getFroyoServer();

    /** The app's folder on the SD card. */
    public static final String rootDir = CommonConstants.APP_ROOT_DIR;

    /** Android before 2.0 (API 5), whose contacts are kept by the old Contacts provider. */
    public static boolean isOldVersion() {
        return com.elvara.common.utils.AndroidUtil.getCurrentSdkVersion() < 5;
    }

    /** Models whose camera hands the picture back as data rather than into a file (Config.isSonyErisson). */
    public static boolean cameraReturnsData() {
        return Config.isSonyErisson();
    }

    /** The Meizu M9, whose voice records while the button is held and is timed in tenths (Config.isOldM9). */
    public static boolean useTouchRecorder() {
        return Config.isOldM9();
    }

    /** Models whose recorder must be released once stopped (Config.isRecorderNewNeeded). */
    public static boolean releaseRecorderOnStop() {
        return Config.isRecorderNewNeeded();
    }

    /** Motorola models whose crop screen hands back the picture as data (Config.isSpecMoto). */
    public static boolean isMotoDevice() {
        return Config.isSpecMoto();
    }

    /** The setting that swaps locations with the user's contacts on the server. */
    public static final int AUTO_BACKUP_UPDATE_TYPE_LOCATION = 1;

    /** The server took the setting; obj is the Boolean asked for. */
    public static final int MSG_AUTO_BACKUP_SUC = 1;

    /** The server refused the setting; obj is the Boolean asked for. */
    public static final int MSG_AUTO_BACKUP_FAIL = 2;

    /** There is no network to reach the server. */
    public static final int MSG_AUTO_BACKUP_NETWORK = 3;

    /** Automatic backup of the user's data (KKPreferenceManager.setIsAutoBackupData). */
    public static void setAutoBackup(boolean on) {
        KKPreferenceManager.setIsAutoBackupData(on);
    }

    /**
     * Turns the server setting of the given type on or off, off the main thread: the froyo
     * server's lbs path is asked (m=setSync), a taken setting is kept (the location sync time, 0
     * when off) and the handler gets MSG_AUTO_BACKUP_SUC, MSG_AUTO_BACKUP_FAIL or, with no
     * network, MSG_AUTO_BACKUP_NETWORK, each with the Boolean asked for.
     */
    public static void setUserBackupLocationSetting(Context context, final Handler handler, final int type,
            DialogInterface.OnClickListener listener, final boolean open) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            handler.sendMessage(handler.obtainMessage(MSG_AUTO_BACKUP_NETWORK, open));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String url = ServerAddress.getFroyoServer() + "/lbs?m=setSync&type=" + type + "&sync=" + (open ? 1 : 0);
                if (FroyoHelper.isResponseOk(FroyoHelper.httpSimpleGet(url, 1, 0, true))) {
                    AppConfig2.setLocationSyncTime(open ? System.currentTimeMillis() : 0);
                    handler.sendMessage(handler.obtainMessage(MSG_AUTO_BACKUP_SUC, open));
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_AUTO_BACKUP_FAIL, open));
                }
            }
        }.start();
    }

    /** Saves the friend list to the backup file, encrypted with the password (DataUtils), and says how it went. */
    public static void exportFriendList(Context context, Handler handler, String password) {
        ToastUtils.show(context, DataUtils.exportFriendList(context, password) ? R.string.settint_export_friendList_OK
                : R.string.settint_export_friendList_fail);
    }

    /** Adds the friends of the backup file, decrypted with the password; DataUtils says how it went. */
    public static void importFriendList(Context context, Handler handler, String password) {
        DataUtils.importFriendList(context, password);
    }
}
