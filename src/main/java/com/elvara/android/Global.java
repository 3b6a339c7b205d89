/*
 * Holds process-wide static state for the Android client and the one-time startup sequence that
 * fills it. init runs its body once per process: it builds the ConfigDataAccessor, records the
 * package, process and directory paths, and prepares a wake lock and a crash handler. It then
 * creates the storage directories, sets server and logging settings, registers the special-friend
 * entries, reconciles the stored version with the running one, and starts a thread that loads face
 * data. The many get and set methods at the end forward to that accessor, so none of them may run
 * before init.
 */
package com.elvara.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elvara.android.activity.LauncherActivity;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.BigFaceParserCache;
import com.elvara.android.helper.ConfigDataAccessor;
import com.elvara.android.helper.CustomExceptionHandler;
import com.elvara.android.helper.FroyoHelper;
import com.elvara.android.helper.TextFaceParserCache;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.service.TalkService;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.GenToken;
import com.elvara.android.utils.SU;
import com.elvara.common.CommonConfig;
import com.elvara.common.helper.ReleaseManager;
import com.elvara.common.log.AndroidLogger;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.CollectionUtils;
import com.elvara.common.utils.DateUtil;
import com.elvara.common.utils.UsageStat;
import com.elvara.im.ImConfig;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.utils.PowerUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

/**
 * All members are static and the class is used without instances; most fields are filled by init,
 * apart from those given values in their declarations.
 */
public class Global {

    private static final String TAG = "Global";

    /**
     * isLocalMediaFileId uses this as a lower bound: an id of 10 or more characters counts as
     * local.
     */
    public static final int SECURITY_LOCAL_MAX_LENGTH = 10;

    /**
     * Tag given to the partial wake lock that init creates and hands to PowerUtil.
     */
    private static final String LOCK_NAME_STATIC = "com.elvara.android";

    /**
     * Null until init fills it from the string-array resource.
     */
    public static String[] CONSTELLATIONS;

    /**
     * Backing store for every get and set method at the end of the class. It is assigned only in
     * init, so those methods throw NullPointerException if called first.
     */
    private static ConfigDataAccessor  mConfigDataAccessor;

    /**
     * Absolute path of the app's internal files directory, set in init; PLAZA_PATH is built from
     * it, and initDirs creates the plaza directory there.
     */
    public static String FILES_DIR;
    public static String PLAZA_PATH;

    /**
     * The first init call sets this to true and nothing in this class resets it, so init's body
     * runs at most once per process.
     */
    public static AtomicBoolean mIsInited = new AtomicBoolean(false);

    public static String PURE_PACKAGE_NAME;
    public static String MY_PROCESS_NAME;

    /**
     * Set to true only by checkVersionUpdate, on the first-install path.
     */
    public static boolean _isVersionInstalledForNewSpecialFriend = false;
    /**
     * Set to true only on the upgrade path of checkVersionUpdate, when
     * ReleaseManager.fromVersionNeedDo accepts the previous version.
     */
    public static boolean _isNeedStartNewFewtureSplash = false;

    /**
     * 表示未知用户或者未设置昵称的用户
     */
    public static String mDisplayUnknown;

    public static Adler32 adler32 = new Adler32();

    /**
     * Directories that initDirs creates. The plaza directory is handled apart from them because
     * its path only exists once init sets PLAZA_PATH.
     */
    private static String[] tobeInitDirs = new String[] { Constants.DIR_AVATAR,
            Constants.DIR_THUMB, Constants.DIR_CONTACT,
            Constants.DIR_EXTERNAL_CACHE, Constants.DIR_MEDIA,
            Constants.DIR_MEDIA_AVATAR, Constants.DIR_MEDIA_FULL,
            Constants.DIR_MEDIA_DEFAULT_SPACE, Constants.DIR_MEDIA_FULL_SPACE,
            Constants.DIR_MEDIA_AD_PIC, Constants.DIR_BIG_FACE ,Constants.Dir_Database_Backup};

    /**
     * Calling this again does nothing. A second caller returns at once, even while the first call
     * is still running the steps below, so callers cannot rely on a return from here to mean setup
     * is finished.
     */
    public static void init(Context context) {
        // getAndSet reads the old value and writes true in one atomic step, so of several racing
        // threads only one sees false and goes on.
        if (mIsInited.getAndSet(true) == true) {
            return;
        }

        // Created before anything else because initConfig and checkVersionUpdate read the uid and
        // the stored version through it.
        mConfigDataAccessor = new ConfigDataAccessor(context);

        PURE_PACKAGE_NAME = context.getPackageName();
        MY_PROCESS_NAME = PURE_PACKAGE_NAME + ":talk";

        // A partial wake lock keeps the CPU running while the screen is off. It is only created
        // here, never acquired.
        PowerManager.WakeLock lockStatic = ((PowerManager) context
                .getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
        // With reference counting, each acquire needs its own release before the lock is let go,
        // so separate holders going through PowerUtil do not end each other's hold.
        lockStatic.setReferenceCounted(true);
        PowerUtil.setLockStatic(lockStatic);
        // PLAZA_PATH is derived from this value, so the two assignments must stay in this order.
        FILES_DIR = context.getFilesDir().getAbsolutePath();
        PLAZA_PATH = FILES_DIR + "/" + "plaza";

        // Read once here, so the array keeps the resources in effect at init time.
        CONSTELLATIONS = context.getResources().getStringArray(
                R.array.array_startSign);

        // Label for users with no nickname, also fixed at init time.
        mDisplayUnknown = context.getString(R.string.unknown_nickname);

        // The handler is given whatever default handler was installed before it, and is installed
        // only when Log.isSupportLogDisabled returns false.
        if (!Log.isSupportLogDisabled()) {
            Thread
                    .setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
                            Thread.getDefaultUncaughtExceptionHandler()));
        }

        // Must run after PLAZA_PATH is set above. It creates each missing directory.
        initDirs();
        initLog();
        // initConfig copies getCommonUid into ImConfig.LOGIN_UID, so that field holds the uid
        // stored at this moment.
        initConfig(context);
        // Fills SPECIAL_FRIENDS_UID_MAP with names from string resources, which is why it takes
        // the context.
        buildSpecialFriends(context);
        UserPhotoManager.init(context);
        AvatarCache.init(context);
        FroyoHelper.init();

        // Runs after the configuration and caches are ready. It may create a launcher shortcut on
        // a first install or after an upgrade.
        checkVersionUpdate(context);
        // Started last, so the face-data loading does not hold up the rest of init; init returns
        // without waiting for it.
        initInBackground(context);
    }

    /**
     * One new thread loads the text-face data at once, then the big-face data after a two-second
     * pause. The thread keeps the captured context for its whole run.
     */
    private static void initInBackground(Context context) {
        (new Thread() {
            @Override
            public void run() {
                TextFaceParserCache.initialFaceData();
          
                try {
                    // An interrupt only cuts the pause short: the message is logged and the
                    // big-face load still runs.
                    sleep(2000);
                } catch (InterruptedException e) {
                    Log.v(TAG, "initInBackground sleep error"
                            + e.getMessage());
                }

                BigFaceParserCache.initialFaceData(context);
            }
        }).start();
    }

    /**
     * Compares the current time with the value getAndSetToday returns, using DateUtil.isSameDay;
     * true means the two fall on different days.
     */
    public static boolean isNewDay() {
        long now = System.currentTimeMillis();
        long before = Global.getAndSetToday();
        return !DateUtil.isSameDay(now, before);
    }

    /**
     * 是否已登入（包括logout的情况），如果uid>0，未必表示已登入
     * 
     * @return
     */
    public static boolean isUserRegistered() {
        // Any nonzero uid counts, including one still stored after logout. For example, uid 0
        // gives false, and uid 12 gives true whether or not a password is stored.
        return getCommonUid() != 0;
    }

    /**
     * 是否登出状态
     * 
     * @return
     */
    public static boolean isUserLogout() {
        // Logged out means a positive uid and no stored password. With uid 12 and no password this
        // returns true, and isUserLogin returns false for the same state.
        return (getCommonUid() > 0 && isUserPasswordNone());
    }

    /**
     * 是否已登入状态
     * 
     * @return
     */
    public static boolean isUserLogin() {
        // Mirror of isUserLogout: a positive uid with a password. A negative uid makes both false,
        // while isUserRegistered still returns true.
        return (getCommonUid() > 0 && !isUserPasswordNone());
    }

    /**
     * 获取原始REGID的Adler32校验值（取绝对值）
     * 
     * @return
     */
    public static int getRegidCrc32() {
        // A new checksum object for each call, so no checksum state carries over between calls or
        // threads.
        Adler32 adler32 = new Adler32();
        adler32.update(getOldRegId().getBytes());
        // getValue returns an unsigned 32-bit checksum in a long. Casting it to int turns values
        // of 2^31 and above negative, and the next step flips the sign of those.
        int regidCrc32 = (int) adler32.getValue();

        if (regidCrc32 < 0) {
            regidCrc32 = Math.abs(regidCrc32);
        }

        return regidCrc32;
    }

    /**
     * 是否是系统用户
     * 
     * @param uid
     * @return
     */
    public static boolean isSystemUser(int uid) {
        // The special friends that buildSpecialFriends registers, 1000000001 and 1000000002, are
        // above this bound, as is 1000000003 tested in isSpaceUser.
        return uid > 1000000000;
    }

    /**
     * 是否是KK内部用户
     * 
     * @param uid
     * @return
     */
    public static boolean isInternalUser(int uid) {
        // Same bound as isSystemUser plus one fixed uid, so every uid that isSystemUser accepts is
        // accepted here too.
        return uid == 3615 || uid > 1000000000;
    }

    /**
     * 是否是空间分享 用户
     * 
     * @param uid
     * @return
     */
    public static boolean isSpaceUser(int uid) {
        return uid == 1000000003;
    }

    /**
     * The UUID string is 36 characters long, which passes the length test in isLocalMediaFileId.
     */
    public static String generateFileId() {
        // A random UUID, so two calls in the same millisecond still return different ids.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * 生成本地&服务器消息标识
     * 
     * @param messageKind :消息类型
     * @return
     */
    public synchronized static String generateMessageId(int messageKind) {
        // Builds kind_number: kind 7 with number 4521 gives "7_4521", and getMessageKindFromId
        // turns that back into 7. Static synchronized methods all lock Global.class, so the inner
        // call re-enters the lock this method already holds.
        return messageKind + "_" + generateMessageId();
    }

    /**
     * 生成8位数以内消息ID :上限为99,000,000（不含）
     * 
     * @return
     */
    public synchronized static int generateMessageId() {
        // A new Random with the default seed on each call, which differs between calls even
        // within the same millisecond.
        Random rnd = new Random();
        // The result lies between 0 and 98,999,999 inclusive.
        return rnd.nextInt(99000000);
    }

    /**
     * 根据消息ID（自定义格式）获取消息类型
     * 
     * @param messageId :定义格式为messageKind_randomNumber
     * @return
     */
    public synchronized static int getMessageKindFromId(String messageId) {
        // Every failure path returns 0 and writes a log line. For example, "7_4521" gives 7, while
        // "7", "7_1_2" and "x_5" each give 0.
        int kind = 0;
        if (TextUtils.isEmpty(messageId)) {
            Log.d(TAG, "Unexpected: message id should not be empty");
        } else {
            // split drops trailing empty strings, so "7_" gives a single part and the length check
            // rejects it.
            String[] ids = messageId.split("_");
            if (ids.length != 2) {
                Log.w(TAG, "Invalid message id - " + messageId);
            } else {
                try {
                    kind = Integer.parseInt(ids[0]);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid message kind - " + ids[0]);
                }
            }
        }
        return kind;
    }

    /**
     * Passes a fixed product tag, the client version string used throughout this class, and
     * Config.SOURCE to UsageStat.
     */
    public static String getCurrentEnviroment(Context context) {
        return UsageStat.getUsageInfo(context, "kk-talk", "4.8.2",
                Config.SOURCE);
    }

    /**
     * 生成正式登陆token
     * 
     * @return
     */
    public static String generateAfterLoginToken() {
        // Built from the stored uid and password, so it only reflects a login once setCommonUid
        // and setCommonUserPassword have run.
        return GenToken.generateTokenV2(String.valueOf(getCommonUid()),
                getCommonUserPassword());
    }

    /**
     * 生成预登陆IM token
     * 
     * @return
     */
    public static String generatePreLoginIMToken() {
        // Keyed by the old registration id and the client version string rather than by a uid.
        return GenToken.generateTokenV2(Global.getOldRegId(), "4.8.2");
    }

    /**
     * 生成预登陆HTTPtoken，现在版本不需要
     * 
     * @return
     */
    public static String generatePreLoginHttpToken() {
        // Always returns null, so callers must handle a null token.
        return null;
    }

    /**
     * 生成登陆空间token
     * 
     * @return
     */
    public static String generateFileSystemToken(int uid) {
        // Any uid that is not positive becomes "0000": uid 0 and uid -5 give the same token. The
        // second argument is empty.
        return GenToken.generateTokenV2((uid > 0) ? String.valueOf(uid)
                : "0000", "");
    }

    /** 获取从哪个端登录（“a”安卓，“web”网页, “i”iPhone） */
    public static String getUserResource(Context context, String userResource) {
        // Matching ignores case, so "A" and "WEB" are accepted. Null or any other code returns
        // null.
        String clientVersion = null;
        if ("a".equalsIgnoreCase(userResource)) {
            clientVersion = context.getString(R.string.user_resource_android);
        } else if ("i".equalsIgnoreCase(userResource)) {
            clientVersion = context.getString(R.string.user_resource_iphone);
        } else if ("web".equalsIgnoreCase(userResource)) {
            clientVersion = context.getString(R.string.user_resource_web);
        }
        return clientVersion;
    }

    /**
     * 拍照临时文件存放位置
     * 
     * @return
     */
    public static String getCameraTakingTempFilepath() {
        // The file name is fixed, so each capture overwrites the previous temporary file in the
        // avatar directory.
        return Constants.DIR_AVATAR + "/" + "camera_taking.png";
    }

    /**
     * An id counts as local when SU.isEmpty rejects it and it has at least 10 characters; a
     * 9-character id gives false.
     */
    public static boolean isLocalMediaFileId(String fileId) {
        return !SU.isEmpty(fileId)
                && fileId.length() >= SECURITY_LOCAL_MAX_LENGTH;
    }

    public static PendingIntent getTalkServiceStartPendingIntent(Context context) {
        Intent intent = new Intent("com.elvara.android.talk.start");
        // With request code 0 and flags 0, repeated calls for an equal intent get back the same
        // PendingIntent from the system rather than a new one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static PendingIntent getTalkServiceHeartCheckPendingIntent(
            Context context) {
        Intent intent = new Intent("com.elvara.android.talk.heartcheck");
        // Its action differs from the start intent's, so the two PendingIntents stay distinct even
        // though both use request code 0.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Each call sends a new start request carrying the start_type extra. If the service is already
     * running, Android delivers the request to onStartCommand again instead of creating a second
     * instance.
     */
    public synchronized static void startTalkService(Context context,
            int startType) {
        Intent i = new Intent(context, TalkService.class);
        i.putExtra("start_type", startType);
        context.startService(i);
    }

    /**
     * Packs obj under one key together with a type code, so resolveMessageData can read it back.
     * obj must match the code: type 1 needs a non-null Integer, or the cast or unboxing throws.
     * Codes not handled here, such as 4, store only the type.
     */
    public static Bundle buildMessageData(int dataType, Object obj) {

        Bundle data = new Bundle();

        // These keys must stay identical to the ones in resolveMessageData.
        final String DATA_TYPEKEY = "data_type";
        final String DATA_KEY = "data";

        data.putInt(DATA_TYPEKEY, dataType);

        // 1: int, 2: String, 3: Serializable, 5: String[]
        switch (dataType) {
        case 1: {
            data.putInt(DATA_KEY, (Integer) obj);
            break;
        }

        case 2: {
            data.putString(DATA_KEY, (String) obj);
            break;

        }

        case 3: {
            data.putSerializable(DATA_KEY, (Serializable) obj);
            break;

        }

        case 5: {
            data.putStringArray(DATA_KEY, (String[]) obj);
            break;

        }

        default:
            break;
        }

        // The data_type entry is always present, even when obj was not stored.
        return data;
    }

    /**
     * Inverse of buildMessageData: buildMessageData(2, "hi") passed to this returns "hi". An
     * unknown code returns null, and so does a Bundle without data_type, which reads as 0.
     */
    public static Object resolveMessageData(Bundle data) {

        Object obj = null;

        final String DATA_TYPEKEY = "data_type";
        final String DATA_KEY = "data";

        int dataType = data.getInt(DATA_TYPEKEY);

        // 1: int, 2: String, 3: Serializable, 5: String[]
        switch (dataType) {
        case 1: {
            // The int is autoboxed to an Integer; a missing data key reads as 0.
            obj = data.getInt(DATA_KEY);
            break;
        }

        case 2: {
            obj = data.getString(DATA_KEY);
            break;

        }

        case 3: {
            obj = data.getSerializable(DATA_KEY);
            break;

        }

        case 5: {
            obj = data.getStringArray(DATA_KEY);
            break;

        }

        default:
            break;
        }

        return obj;
    }

    /**
     * The delay extra is added only when it is positive, so a delay of 0 or less sends the
     * broadcast without it.
     */
    public static void stopTalkService(Context context, int delay) {
        Intent i = new Intent("com.elvara.android.talk.close");
        if (delay > 0) {
            i.putExtra("delay_ms", delay);
        }
        // An implicit broadcast with no target component, unlike startTalkService, which names
        // TalkService directly.
        context.sendBroadcast(i);
    }

    /**
     * Needs PLAZA_PATH from init. Before init it is null, and new File(null) throws
     * NullPointerException. mkdirs also creates any missing parent directories.
     */
    public static void initDirs() {
        for (String dir : tobeInitDirs) {
            File fileDir = new File(dir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }
        File fileDir = new File(PLAZA_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    /**
     * A logger installed before init is kept and not replaced.
     */
    private static void initLog() {
        // set logger if not set yet
        if (Log.getLogger() == null) {
            AndroidLogger logger = new AndroidLogger();
            Log.setLogger(logger);
        }
    }

    /**
     * Writes process-wide settings into CommonConfig, ImConfig, Config and ServerAddress. Default
     * servers are set first, then replaced by local servers if there are any, and
     * resetAccessServers runs only after all three server lists are final.
     */
    private static void initConfig(Context context) {
        // 网络状态
        if (AndroidUtil.isChinaMobile2G(context)) {
            // Set only when AndroidUtil.isChinaMobile2G returns true; otherwise the CommonConfig
            // default stays.
            CommonConfig.BOSH_WAIT_SECONDS = 27;
        }
        

        ImConfig.CLIENT_VERSION = "4.8.2";
        // Copies the uid stored at startup, read through the accessor created earlier in init.
        ImConfig.LOGIN_UID = Global.getCommonUid();

        CommonConfig.IS_PRODUCT_STATE = true;

        Config.BOSH_URL = "http://s.chat.example";
        Config.IM_TCP_ADDRESS = "s.chat.example";
        Config.IM_TCP_PORT = 6100;

        ServerAddress.REMOTE_HTTP_SERVER = new CollectionUtils.ArrayCreate<String>().createArrayList(
                new String[] { "http://hp.chat.example" });
        ServerAddress.REMOTE_TCP_SERVER = new CollectionUtils.ArrayCreate<String>().createArrayList(
                new String[] { "tp.chat.example:6100" });
        ServerAddress.REMOTE_PHOTO_SERVER = new CollectionUtils.ArrayCreate<String>()
        .createArrayList(new String[] { "http://u.chat.example" });
        // Local servers, when present, replace all three lists. Element 0 is the TCP address and
        // element 1 the HTTP host, so the array needs at least two entries. Afterwards the photo
        // list is the same list object as the HTTP list.
        String[] localServers = CommonConfig.getLocalServers();
        if (localServers != null) {
            ServerAddress.REMOTE_TCP_SERVER = new CollectionUtils.ArrayCreate<String>().createArrayList(
                    new String[] { localServers[0] });
            ServerAddress.REMOTE_HTTP_SERVER = new CollectionUtils.ArrayCreate<String>().createArrayList(
                    new String[] { "http://" + localServers[1] });
            ServerAddress.REMOTE_PHOTO_SERVER = ServerAddress.REMOTE_HTTP_SERVER;
        }
            
        Log.i(TAG, "Running in prod state. source:" + Config.SOURCE);
        Config.SYSTEM_LOG_LEVEL = 5;
        Config.SUPPORT_LOG_LEVEL = 99;
        Config.USE_NATIVE_PLAZA = false;
        ServerAddress.resetAccessServers();

        
        // The IM and common debug flags are only cleared here, never set, so they keep their own
        // defaults when Config.IS_DEBUG_MODE is true.
        if (!Config.IS_DEBUG_MODE) {
            ImConfig.IS_DEBUG_MODE = false;
            CommonConfig.IS_DEBUG_MODE = false;
        }

        // set map api state
        if (KKPreferenceManager.getMapApiState() == 0) {
            // check the google map status
            try {
                // A stored state of 0 means the check has not run yet. The class lookup records 1
                // if the map class loads and -1 if it throws, so later starts skip the lookup.
                Class.forName("com.google.android.maps.MapActivity");
                KKPreferenceManager.setMapApiState(1);
            } catch (Exception e) {
                KKPreferenceManager.setMapApiState(-1);
            }
        }
    }

    /**
     * Compares the version stored in preferences with the running one and takes one of three
     * paths: none stored (first install), a positive diff, or a zero or negative diff. The first
     * two paths store the running version, so the next start takes the zero branch.
     */
    private static void checkVersionUpdate(Context context) {

        // 从PREF读取版本信息
        String currentVersion = getCurrentVersion();
        if (currentVersion == null) {
            // 首次安装
            KKPreferenceManager.setFirstIntall(true);
            setCurrentVersion("4.8.2");
            // 创建快捷方式
            if (!Config.isNotCreateShortcut()) {
                // Skipped when Config.isNotCreateShortcut returns true. createShortcut also checks
                // the stored shortcut state itself.
                createShortcut(context);
            }
            _isVersionInstalledForNewSpecialFriend = true;
            // 记录本版本KK统计的初始时间
            KKPreferenceManager.setStatBeginTime(System.currentTimeMillis());

        } else {
            int diff = ReleaseManager.checkVersionDiff("4.8.2", currentVersion);
            // The log messages of the three branches show how each sign from
            // ReleaseManager.checkVersionDiff is read: positive means an upgrade, zero a restart,
            // negative a lower version.
            if (diff > 0) {
                Log.i(TAG, "Update intalled a new version - last:"
                        + currentVersion + ", new:4.8.2");
                // 删除旧快捷方式,和之前重新创建
                checkOldShortCut(currentVersion, context);

                // Receives the previous version along with 4 and 8; when it returns true, the
                // new-feature splash flag is set.
                if (ReleaseManager.fromVersionNeedDo(currentVersion, 4, 8)) {
                    _isNeedStartNewFewtureSplash = true;
                }
                // 删除之前版本的apk安装包
                UpdateManager.removeOldUpdateApks(context);

                // 更新版本信息
                Global.setNewVersionManatory(false);
                // Clears any stored new-version notice and the mandatory-update flag, and marks
                // the main screen as first-run again.
                Global.setNewVersionInfo(null);
                Global.setMainFirstTime(true);
                setCurrentVersion("4.8.2");
                // 更新本版本统计的起始时间
                KKPreferenceManager.setStatBeginTime(System.currentTimeMillis());
            } else if (diff == 0) {
                Log.d(TAG, "KK restarted, OR, installed a same NEW version.");
            } else {
                // Only logs and clears the new-version info. The stored version is left as it is,
                // so this branch runs again on each start until the two versions match.
                Log.e(TAG,
                        "FATAL: update installed version is lower than last version");
                setNewVersionInfo(null);
            }
        }

    }

    /**
     * Parses the previous version and, when its major number is below 4, removes the old shortcut,
     * clears the stored shortcut state and creates a new one. Clearing the state is what lets
     * createShortcut run again.
     */
    private static void checkOldShortCut(String currentVersion, Context context) {
        String[] spotCurrentVersion = currentVersion.split("\\.");
        String regex = "\\d+";
        String StrtoInt = "";
        Pattern pattern = Pattern.compile(regex);
        // Keeps the last run of digits in the first segment, so "v3" becomes 3. If that segment
        // has no digits, the empty string reaches parseInt and throws NumberFormatException. The
        // later segments must also be plain digits.
        Matcher matcher = pattern.matcher(spotCurrentVersion[0]);
        while (matcher.find()) {
            StrtoInt = matcher.group();
        }
        int StrtoInt1[] = new int[spotCurrentVersion.length];
        spotCurrentVersion[0] = StrtoInt;
        for (int i = 0; i < spotCurrentVersion.length; i++) {
            StrtoInt1[i] = Integer.parseInt(spotCurrentVersion[i]);
        }
        // For example, "3.9.1" gives a major of 3 and recreates the shortcut, while "4.5" gives 4
        // and leaves it alone.
        if (StrtoInt1[0] < 4 || StrtoInt1[0] <= 3 && StrtoInt1[1] < 5) {
            delShortcut(context);
            KKPreferenceManager.setShortCutState(false);
            createShortcut(context);
        }

    }

	/**
	 * Plain holder for one fixed friend entry; the builders below set its public fields directly.
	 */
	public static class SpecialFriend {
        public int uid;
        public String displayName;
    }
	
	/**
	 * 特殊好友（uid -> SpecialFriend）
	 */
	public static HashMap<Integer, SpecialFriend> SPECIAL_FRIENDS_UID_MAP = new HashMap<Integer, SpecialFriend>();
	
	/**
	 * Each builder puts one entry keyed by its uid, so calling this again overwrites the same two
	 * keys instead of adding duplicates.
	 */
	public static void buildSpecialFriends(Context context) {
        setFriendRequest(context);
        setSinaWeibo(context);
    }
	
	/**
	 * The map lookup uses the boxed key. null returns false, since HashMap allows a null key.
	 */
	public static boolean isSpecialFriend(Integer uid) {
        return SPECIAL_FRIENDS_UID_MAP.containsKey(uid);
    }
	
	 /**
	  * Returns null for any uid that buildSpecialFriends did not register.
	  */
	 public static SpecialFriend getSpecialFriend(Integer uid) {
	        return SPECIAL_FRIENDS_UID_MAP.get(uid);
	    }
	 private static void setFriendRequest(Context context) {
	        SpecialFriend friend = new SpecialFriend();
	        friend.displayName = context
	                .getString(R.string.name_request_friend);
	        friend.uid = 1000000001;
	        SPECIAL_FRIENDS_UID_MAP.put(friend.uid, friend);
	    }
	 private static void setSinaWeibo(Context context) {
	        SpecialFriend friend = new SpecialFriend();
	        friend.displayName = context.getString(R.string.name_sina_weibo);
	        friend.uid = 1000000002;
	        SPECIAL_FRIENDS_UID_MAP.put(friend.uid, friend);
	    }
	 /**
	  * Does nothing while the stored shortcut state is true. After creating the shortcut it sets
	  * that state, so later calls add no second shortcut until checkOldShortCut clears the state.
	  */
	 public static void createShortcut(Context context) {
			if (!KKPreferenceManager.getShortCutState()) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);   //动作
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				//open LauncherActivity
				intent.setClass(context, LauncherActivity.class);
				// The same flags a launcher uses, so opening the app from the shortcut brings an
				// existing task to the front instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
				
				Common.createShortCut(context, intent, R.drawable.logo02, context.getString(R.string.app_name));
				KKPreferenceManager.setShortCutState(true);
			}
		}
	 
	/**
	 * Asks the launcher by broadcast to remove a shortcut named with app_name whose intent targets
	 * MainTabActivity. The shortcut is removed only if the launcher finds a matching name and
	 * intent; it may also ignore the broadcast.
	 */
	private static void delShortcut(Context context) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getString(R.string.app_name));
		ComponentName comp = new ComponentName("com.elvara.android",
				"com.elvara.android.activity.MainTabActivity");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		context.sendBroadcast(shortcut);
	}

    /* ConfigDataAccessor method begin */
    public static int getCommonUid() {
        // Each wrapper from here on forwards straight to mConfigDataAccessor and caches nothing,
        // so every call reads the stored value as it is then. All of them need init to have run.
        return mConfigDataAccessor.getUserUid();
    }

    public static int getCommonUidPref() {
        return mConfigDataAccessor.getUserUidPref();
    }

    public static String getCommonUserPassword() {
        return mConfigDataAccessor.getUserPassword();
    }

    public static void setCommonUid(int uid) {
        mConfigDataAccessor.setUserUid(uid);
    }

    public static void setCommonUserPassword(String password) {
        mConfigDataAccessor.setUserPassword(password);
    }

    public static void setUserPasswordNone() {
        mConfigDataAccessor.setUserPasswordNone();
    }

    public static boolean isUserPasswordNone() {
        return mConfigDataAccessor.isUserPasswordNone();
    }

    public static long getStatTrafficDay(boolean isWifi) {
        return mConfigDataAccessor.getStatTrafficDay(isWifi);
    }

    public static void addStatTrafficDay(long newTraffic, boolean isWifi) {
        mConfigDataAccessor.addStatTrafficDay(newTraffic, isWifi);
    }

    public static long getStatTrafficTotal(boolean isWifi) {
        return mConfigDataAccessor.getStatTrafficTotal(isWifi);
    }

    public static void addStatTrafficTotal(long lastDayTraffic, boolean isWifi) {
        mConfigDataAccessor.addStatTrafficTotal(lastDayTraffic, isWifi);
    }

    public static void clearAllStatTraffic() {
        mConfigDataAccessor.clearAllStatTraffic();
    }

    public static void addStatTrafficTotalAndClearDay() {
        mConfigDataAccessor.addStatTrafficTotalAndClearDay();
    }

    public static long getLastUserActiveTime() {
        return mConfigDataAccessor.getLastUserActiveTime();
    }

    public static void setLastUserActiveTime(long activeTime) {
        mConfigDataAccessor.setLastUserActiveTime(activeTime);
    }

    public static int getDevicesFrozenDays() {
        return mConfigDataAccessor.getDeviceFrozenDays();
    }

    public static void setDevicesFrozenDays(int unfreezeDays) {
        mConfigDataAccessor.setDeviceFrozenDays(unfreezeDays);
    }

    public static int getAccountFrozenDays() {
        return mConfigDataAccessor.getAccountFrozenDays();
    }

    public static void setAccountFrozenDays(int unfreezeDays) {
        mConfigDataAccessor.setAccountFrozenDays(unfreezeDays);
    }

    public static void clearUserAllConfig() {
        mConfigDataAccessor.clearUserAllConfig();
    }

    // 是否已经已经获取了KITLIST
    public static boolean isDoneFetchKitList() {
        return mConfigDataAccessor.isDoneFetchKitList();
    }

    // 设置是否已经获取了KITLIST
    public static void setDoneFetchKitList(boolean done) {
        mConfigDataAccessor.setDoneFetchKitList(done);
    }

    // 用户主Activity首次运行标志位
    public static boolean isMainFristTime() {
        return mConfigDataAccessor.isMainFristTime();
    }

    // 设置用户主Activity首次运行标志位
    public static void setMainFirstTime(boolean first) {
        mConfigDataAccessor.setMainFirstTime(first);
    }

    // 清除一些用户信息（用于反注册初始化）
    public static void clearAllSystemParamsForUnregister() {
        mConfigDataAccessor.clearAllSystemParamsForUnregister();
    }

    // 是否执行过检查更新任务
    public static boolean isDoneTodayUpdateCheck() {
        return mConfigDataAccessor.isDoneTodayUpdateCheck();
    }

    // 设置是否执行过检查更新任务
    public static void setDoneTodayUpdateCheck(boolean done) {
        mConfigDataAccessor.setDoneTodayUpdateCheck(done);
    }

    // 清空每日后台任务所有状态
    public static void clearAllDailyTaskState() {
        mConfigDataAccessor.clearAllDailyTaskState();
    }

    // 是否已经获取过用户关系
    public static boolean isDoneFetchRelation() {
        return mConfigDataAccessor.isDoneFetchRelation();
    }

    // 设置用户关系获取标志位
    public static void setDoneFetchRelation(boolean done) {
        mConfigDataAccessor.setDoneFetchRelation(done);
    }

    // 是否完成抓取好友更新动态
    public static boolean isDoneTodayFetchUpdates() {
        return mConfigDataAccessor.isDoneTodayFetchUpdates();
    }

    // 设置抓取好友更新动态
    public static void setDoneTodayFetchUpdates(boolean done) {
        mConfigDataAccessor.setDoneTodayFetchUpdates(done);
    }

    // 是否升级提示
    public static boolean isDoneTodayUpgradePrompt() {
        return mConfigDataAccessor.isDoneTodayUpgradePrompt();
    }

    // 设置升级提示完成
    public static void setDoneTodayUpgradePrompt(boolean done) {
        mConfigDataAccessor.setDoneTodayUpgradePrompt(done);
    }

    public static String getNewVersionInfo() {
        return mConfigDataAccessor.getNewVersionInfo();
    }

    public static void setNewVersionInfo(String newVersionInfo) {
        mConfigDataAccessor.setNewVersionInfo(newVersionInfo);
    }

    // Kit表最后更新的时间
    public static long getKitLastmodefytime() {
        return mConfigDataAccessor.getKitLastmodefytime();
    }

    // Kit表最后更新的时间
    public static void setKitLastmodefytime(long time) {
        mConfigDataAccessor.setKitLastmodefytime(time);
    }

    /**
     * The to-do friendship methods are synchronized on Global.class, so puts, removes and reads
     * made through this class from different threads run one at a time.
     */
    public synchronized static void putTodoUploadFriendship(String friendship) {
        mConfigDataAccessor.putTodoUploadFriendship(friendship);
    }

    public synchronized static void removeTodoUploadFriendship(String friendship) {
        mConfigDataAccessor.removeTodoUploadFriendship(friendship);
    }

    public synchronized static void removeTodoUploadFriendshipByUid(
            int friendUid) {
        mConfigDataAccessor.removeTodoUploadFriendshipByUid(friendUid);
    }

    public synchronized static String getTodoUploadFriendships() {
        return mConfigDataAccessor.getTodoUploadFriendships();
    }

    public synchronized static String[] getTodoUploadFriendshipArray() {
        return mConfigDataAccessor.getTodoUploadFriendshipArray();
    }

    public static String getOldRegId() {
        return mConfigDataAccessor.getOldRegId();
    }

    public static String getNewRegId() {
        return mConfigDataAccessor.getNewRegId();
    }

    // 获取来自服务器修改过的密码
    public static String getUserModefyPassword() {
        return mConfigDataAccessor.getUserModefyPassword();
    }

    // 设置来自服务器修改过的密码
    public static void setUserModefyPassword(String password) {
        mConfigDataAccessor.setUserModefyPassword(password);
    }

    public static void setUserModefyPasswordNone() {
        mConfigDataAccessor.setUserModefyPasswordNone();
    }

    public synchronized static int getRegisterSuccessSerialNo() {
        return mConfigDataAccessor.getRegisterSuccessSerialNo();
    }

    public static void setRegisterSuccessSerailNo(int serialNo) {
        mConfigDataAccessor.setRegisterSuccessSerailNo(serialNo);
    }

    /**
     * 是否已经向服务器报告过注册成功了
     * 
     * @return true: 是 false：否
     */
    public synchronized static boolean isReportRegisterSuccess() {
        return mConfigDataAccessor.isReportRegisterSuccess();
    }

    /**
     * 设置报告注册成功的状态
     * 
     * @param success 是否已报告注册成功
     */
    public static void setReportRegisterSuccess(boolean success) {
        mConfigDataAccessor.setReportRegisterSuccess(success);
    }

    // 是否完成抓取黑名单用户列表
    public static boolean isDoneFetchBlackList() {
        return mConfigDataAccessor.isDoneFetchBlackList();
    }

    // 设置完成抓取黑名单用户列表
    public static void setDoneFetchBlackList(boolean done) {
        mConfigDataAccessor.setDoneFetchBlackList(done);
    }

    /**
     * These delete-friend to-do methods share the same Global.class lock as the friendship and
     * attention lists.
     */
    public synchronized static void putTodoDeleteFriendUid(int todoUid) {
        mConfigDataAccessor.putTodoDeleteFriendUid(todoUid);
    }

    public synchronized static String[] getTodoDeleteFriendUidArray() {
        return mConfigDataAccessor.getTodoDeleteFriendUidArray();
    }

    public synchronized static void removeTodoDeleteFriendId(int todoUid) {
        mConfigDataAccessor.removeTodoDeleteFriendId(todoUid);
    }

    public static boolean isProfileUpdateFail() {
        return mConfigDataAccessor.isProfileUpdateFail();
    }

    public static void setProfileUpdateFail(boolean value) {
        mConfigDataAccessor.setProfileUpdateFail(value);
    }

    public static boolean isDoneFetchScore() {
        return mConfigDataAccessor.isDoneFetchScore();
    }

    public static void setDoneFetchScore(boolean done) {
        mConfigDataAccessor.setDoneFetchScore(done);
    }

    public static boolean isLoggedIn() {
        return mConfigDataAccessor.isLoggedIn();
    }

    public static void setLoggedIn(boolean value) {
        mConfigDataAccessor.setLoggedIn(value);
    }

    public static String getAppUserAccountId() {
        return mConfigDataAccessor.getAppUserAccountId();
    }

    public static void setAppUserAccountId(String account) {
        mConfigDataAccessor.setAppUserAccountId(account);
    }

    // 获取用户Talk账号
    public static String getUserAcountID() {
        return mConfigDataAccessor.getUserAcountID();
    }

    // 设置用户Talk账号
    public static void setUserAccountID(String accout) {
        mConfigDataAccessor.setUserAccountID(accout);
    }

    // 获取已按地址获取到的好友数量
    public static int getLocationFriendCount() {
        return mConfigDataAccessor.getLocationFriendCount();
    }

    // 设置已按地址获取到的好友数量
    public static void setLocationFriendCount(int count) {
        mConfigDataAccessor.setLocationFriendCount(count);
    }

    // 获取已按地址获取到的好友页数
    public static int getLocationCurrentPage() {
        return mConfigDataAccessor.getLocationCurrentPage();
    }

    // 设置已按地址获取到的好友页数
    public static void setLocationCurrentPage(int currentPage) {
        mConfigDataAccessor.setLocationCurrentPage(currentPage);
    }

    // 返回新用户
    public static boolean isNewUser() {
        return mConfigDataAccessor.isNewUser();
    }

    // 设置新用户
    public static void setNewUser(boolean isnew) {
        mConfigDataAccessor.setNewUser(isnew);
    }

    // 服务器时间戳
    public static long getServerTimestampe() {
        return mConfigDataAccessor.getServerTimestampe();
    }

    // 服务器时间戳
    public static void setServerTimestampe(long time) {
        mConfigDataAccessor.setServerTimestampe(time);
    }

    // 客户端时间戳
    public static long getLocalTimestampe() {
        return mConfigDataAccessor.getLocalTimestampe();
    }

    // 客户端时间戳
    public static void setLocalTimestampe(long time) {
        mConfigDataAccessor.setLocalTimestampe(time);
    }

    // Web页面登录Token
    public static String getWebAppToken() {
        return mConfigDataAccessor.getWebAppToken();
    }

    // Web页面登录Token
    public static void setWebAppToken(String token) {
        mConfigDataAccessor.setWebAppToken(token);
    }

    // 网络速率
    public static int getKBRate() {
        return mConfigDataAccessor.getKBRate();
    }

    // 网络速率
    public static void setKBRate(int rate) {
        mConfigDataAccessor.setKBRate(rate);
    }

    // 是否允许多终端登录
    public static boolean getMultiLogin() {
        return mConfigDataAccessor.getMultiLogin();
    }

    // 是否允许多终端登录
    public static void setMultiLogin(boolean status) {
        mConfigDataAccessor.setMultiLogin(status);
    }

    // 设备是否被冻结
    public static boolean getDevicesFreezingStatus() {
        return mConfigDataAccessor.getDevicesFreezingStatus();
    }

    // 设置设备是否被冻结
    public static void setDevicesFreezingStatus(boolean status) {
        mConfigDataAccessor.setDevicesFreezingStatus(status);
    }

    // 账号是否被冻结
    public static boolean getAccountFreezingStatus() {
        return mConfigDataAccessor.getAccountFreezingStatus();
    }

    // 设置账号是否被冻结
    public static void setAccountFreezingStatus(boolean status) {
        mConfigDataAccessor.setAccountFreezingStatus(status);
    }

    // 是否无权
    public static boolean getUnAuthorizedStatus() {
        return mConfigDataAccessor.getUnAuthorizedStatus();
    }

    // 设置是否无权
    public static void setUnAuthorizedStatus(boolean status) {
        mConfigDataAccessor.setUnAuthorizedStatus(status);
    }

    // 获取广场数据时间戳
    public static long getPlazaTimestamp() {
        return mConfigDataAccessor.getPlazaTimestamp();
    }

    // 设置广场数据时间戳
    public static void setPlazaTimestamp(long time) {
        mConfigDataAccessor.setPlazaTimestamp(time);
    }

    // 是否完成抓取关注列表
    public static boolean isDoneFetchAttentionList() {
        return mConfigDataAccessor.isDoneFetchAttentionList();
    }

    // 设置完成抓取关注列表
    public static void setDoneFetchAttentionList(boolean done) {
        mConfigDataAccessor.setDoneFetchAttentionList(done);
    }

    // 是否完成抓取被关注列表
    public static boolean isDoneFetchConcernedList() {
        return mConfigDataAccessor.isDoneFetchConcernedList();
    }

    // 设置完成抓取被关注列表
    public static void setDoneFetchConcernedList(boolean done) {
        mConfigDataAccessor.setDoneFetchConcernedList(done);
    }

    /**
     * Synchronized like the other to-do lists, so the attention add and delete queues are changed
     * one call at a time through this class.
     */
    public synchronized static void removeTodoDeleteFriendsAttentionId(
            int todoUid) {
        mConfigDataAccessor.removeTodoDeleteFriendsAttentionId(todoUid);
    }

    public synchronized static void removeTodoAddFriendsAttentionId(int todoUid) {
        mConfigDataAccessor.removeTodoAddFriendsAttentionId(todoUid);
    }

    public synchronized static void putTodoDeleteFriendsAttentionUid(int todoUid) {
        mConfigDataAccessor.putTodoDeleteFriendsAttentionUid(todoUid);
    }

    public synchronized static void putTodoAddFriendsAttentionUid(int todoUid) {
        mConfigDataAccessor.putTodoAddFriendsAttentionUid(todoUid);
    }

    public synchronized static String[] getTodoDeleteFriendsAttentionUidArray() {
        return mConfigDataAccessor.getTodoDeleteFriendsAttentionUidArray();
    }

    public synchronized static String[] getTodoAddFriendsAttentionUidArray() {
        return mConfigDataAccessor.getTodoAddFriendsAttentionUidArray();
    }

    // 用户本人KK币
    public static void setMyKKMoney(int value) {
        mConfigDataAccessor.setMyKKMoney(value);
    }

    // 用户本人KK币
    public static int getMyKKMoney() {
        return mConfigDataAccessor.getMyKKMoney();
    }

    // 用户本人KK贝壳
    public static void setMyKKKd(int value) {
        mConfigDataAccessor.setMyKKKd(value);
    }

    // 用户本人KK贝壳
    public static int getMyKKKd() {
        return mConfigDataAccessor.getMyKKKd();
    }

    // 获取用户邮箱绑定状态
    public static int getMyEmailBindStatus() {
        return mConfigDataAccessor.getMyEmailBindStatus();
    }

    // 设置用户邮箱绑定状态
    public static void setMyEmailBindStatus(int status) {
        mConfigDataAccessor.setMyEmailBindStatus(status);
    }

    // 获取下一个IQID
    public static int getNextIqId() {
        // The counter is kept in the accessor; this wrapper adds no locking of its own.
        return mConfigDataAccessor.getNextIqId();
    }

    // 是否新版本强制升级
    public static boolean isNewVersionManatory() {
        return mConfigDataAccessor.isNewVersionManatory();
    }

    // 设置新版本是否强制升级
    public static void setNewVersionManatory(boolean manatory) {
        mConfigDataAccessor.setNewVersionManatory(manatory);
    }

    // 添加个人正式档案文件待上传用户ID
    public static void putTodoProfileUpdateUid(int todoUid) {
        mConfigDataAccessor.putTodoProfileUpdateUid(todoUid);
    }

    // 添加个人资料文件待上传用户ID
    public static void putTodoProfileUpdateUidPref(int todoUid) {
        mConfigDataAccessor.putTodoProfileUpdateUidPref(todoUid);
    }

    // 删除完成的任务ID
    public static void removeTodoProfileUpdateId(int todoUid) {
        mConfigDataAccessor.removeTodoProfileUpdateId(todoUid);
    }

    // 获取未完成的任务ID
    public static String[] getTodoProfileUpdateUidArray() {
        return mConfigDataAccessor.getTodoProfileUpdateUidArray();
    }

    public static boolean isTodoProfileUpdateTaskEmpty() {
        return mConfigDataAccessor.isTodoProfileUpdateTaskEmpty();
    }

    /**
     * 是否安装新浪微博客户端
     * 
     * @return
     */
    public static boolean isSinaWeiboInstalled() {
        return mConfigDataAccessor.isSinaWeiboInstalled();
    }

    /**
     * 设置是否安装新浪微博客户端
     * 
     * @param value
     */
    public static void setSinaWeiboInstalled(boolean value) {
        mConfigDataAccessor.setSinaWeiboInstalled(value);
    }

    public static boolean isFriendRequestInstalled() {
        return mConfigDataAccessor.isFriendRequestInstalled();
    }

    public static void setFriendRequestInstalled(boolean value) {
        mConfigDataAccessor.setFriendRequestInstalled(value);
    }

    /**
     * Synchronized on the class lock, so concurrent isNewDay calls reach the accessor one at a
     * time.
     */
    public synchronized static long getAndSetToday() {
        return mConfigDataAccessor.getAndSetToday();
    }

    public static void setWallPaperFilePath(String filePath) {
        mConfigDataAccessor.setWallPaperFilePath(filePath);
    }

    public static String getWallPaperFilePath() {
        return mConfigDataAccessor.getWallPaperFilePath();
    }

    public synchronized static boolean getWifiConnection() {
        return mConfigDataAccessor.getWifiConnection();
    }

    public static void setWifiConnection(boolean isWifi) {
        mConfigDataAccessor.setWifiConnection(isWifi);
    }

    public static String getCurrentVersion() {
        return mConfigDataAccessor.getCurrentVersion();
    }

    public static void setCurrentVersion(String version) {
        mConfigDataAccessor.setCurrentVersion(version);
    }

    public static boolean isStatusRingtoneEnabled() {
        return mConfigDataAccessor.isStatusRingtoneEnabled();
    }

    public static boolean isStatusVibraEnabled() {
        return mConfigDataAccessor.isStatusVibraEnabled();
    }

    public static boolean isChatRingtoneEnabled() {
        return mConfigDataAccessor.isChatRingtoneEnabled();
    }

    public static boolean isChatVibraEnabled() {
        return mConfigDataAccessor.isChatVibraEnabled();
    }
    
    /**
     * Forwards to isHideNoticesEnabled; the setter to pair it with is setHideNoticesContent, which
     * forwards to setDHideNotices.
     */
    public static boolean isHideNoticesContentEnabled(){
        return mConfigDataAccessor.isHideNoticesEnabled();
    }

    public static void setDStatusRingtone(boolean arg) {
        mConfigDataAccessor.setDStatusRingtone(arg);
    }

    public static void setDStatusVibra(boolean arg) {
        mConfigDataAccessor.setDStatusVibra(arg);
    }

    public static void setDChatRingtone(boolean arg) {
        mConfigDataAccessor.setDChatRingtone(arg);
    }

    public static void setDChatVibra(boolean arg) {
        mConfigDataAccessor.setDChatVibra(arg);
    }

    public static void setHideNoticesContent(boolean arg) {
        mConfigDataAccessor.setDHideNotices(arg);
    }

    public static void setFriendRefreshTime(long time) {
        mConfigDataAccessor.setFriendRefreshTime(time);
    }

    public static void setAttentionRefreshTime(long time) {
        mConfigDataAccessor.setAttentionRefreshTime(time);
    }

    public static void setConcernedRefreshTime(long time) {
        mConfigDataAccessor.setConcernedRefreshTime(time);
    }

    public static void setBlackFriendRefreshTime(long time) {
        mConfigDataAccessor.setBlackFriendRefreshTime(time);

    }

    public static long getFriendRefreshTime() {
        return mConfigDataAccessor.getFriendRefreshTime();
    }

    public static long getAttentionRefreshTime() {
        return mConfigDataAccessor.getAttentionRefreshTime();

    }

    public static long getConcernedRefreshTime() {
        return mConfigDataAccessor.getConcernedRefreshTime();

    }

    public static long getWeiboEndTime() {
        return mConfigDataAccessor.getWeiboEndTime();

    }

    public static long getBlackRefreshTime() {
        return mConfigDataAccessor.getBlackFriendRefreshTime();

    }

    public static void setWeiboEndTime(long endTime) {
        mConfigDataAccessor.setWeiboEndTime(endTime);
    }

    /**
     * True when the stored friend refresh time falls on the same day as now, per
     * DateUtil.isSameDay. For example, a time set at 09:00 and checked at 23:00 gives true, while
     * a check after midnight gives false.
     */
    public static boolean isFriendRefresh() {
        long now = System.currentTimeMillis();
        long before = mConfigDataAccessor.getFriendRefreshTime();
        return DateUtil.isSameDay(now, before);
    }

    /**
     * Same-day test as isFriendRefresh, applied to the attention refresh time.
     */
    public static boolean isAttentionRefresh() {
        long now = System.currentTimeMillis();
        long before = mConfigDataAccessor.getAttentionRefreshTime();
        return DateUtil.isSameDay(now, before);
    }

    /**
     * Same-day test as isFriendRefresh, applied to the concerned refresh time.
     */
    public static boolean isConcernedRefresh() {
        long now = System.currentTimeMillis();
        long before = mConfigDataAccessor.getConcernedRefreshTime();
        return DateUtil.isSameDay(now, before);
    }

    /**
     * Passes the database to the accessor, which decides what is copied.
     */
    public static void copyConfigData(SQLiteDatabase db) {
        mConfigDataAccessor.copyConfigData(db);
    }

    /**
     * Reads the download flag that setApkDownloadingStatus writes; the accessor's method names
     * differ from these wrappers'.
     */
    public static boolean getApkDownloadingStatus() {
        return mConfigDataAccessor.isDownloadingNewApk();

    }
    
    public static void setApkDownloadingStatus(boolean isDownloading) {
        mConfigDataAccessor.setIsDownloadingNewApk(isDownloading);
    }
 

    /* ConfigDataAccessor method end */
}
