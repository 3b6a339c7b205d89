/*
 * Collects app-wide constants: intent action names, channel and app IDs, URL pieces, special user
 * IDs, file names and storage paths. Most paths are built by string concatenation from
 * APP_ROOT_DIR, inherited from CommonConstants, or from SDCARD_ROOT, which is read once from
 * Environment when the class initializes, so later changes to the mounted storage are not
 * reflected. Static fields are initialized in the order they appear, so any derived field must
 * come after the fields it uses (for example, MAP_IMAGE_SERVER after BAIDU_MAP_IMAGE,
 * DIR_EXTERNAL_CACHE after SDCARD_ROOT). Reading BIG_FACE_DOWNLOAD_URL's initializer triggers
 * Config's class initialization. The several list fields are public, mutable ArrayLists built once
 * in static code.
 */
package com.elvara.android;

import android.graphics.Color;
import android.os.Environment;

import com.elvara.common.CommonConfig;
import com.elvara.common.CommonConstants;
import com.elvara.common.utils.CollectionUtils;

import java.util.ArrayList;

/**
 * Extends CommonConstants, so inherited names such as APP_ROOT_DIR can be used here without
 * qualification.
 */
public class Constants extends CommonConstants {

    /**
     * Broadcast action names share one prefix; a sender and its receiver must use exactly the same
     * string.
     */
    public final static String ACTION_INFO_IMPERFECT = "com.elvara.action.infoimperfect";
    public final static String ACTION_TOP_MSG = "com.elvara.action.topMsg";
    public final static String ACTION_UNREADBLE_MSG = "com.elvara.action.unreadbleMsg";
    public final static String ACTION_UNREAD_NOTI_MSG = "com.elvara.action.unreadNotiMsg";
    public final static String ACTION_FRIEND_ASK = "com.elvara.action.friendAsk";
    public final static String ACTION_REFRESH_FANS_FRIEND = "com.elvara.action.refreshFansFriend";
    public final static String ACTION_REFRESH_ATTENTION_FRIEND = "com.elvara.action.refreshAttentionFriend";
    public final static String ACTION_REFRESH_NORMAL_FRIEND = "com.elvara.action.refreshNormalFriend";

    public final static String KK_Key = "YOUR_KK_KEY";

    /** 渠道：官方安装包(91an项目) */
    public final static String APK_SOURCE_OFFICIAL = "91an";
    /** 渠道：官方 */
    public final static String SOURCE_OFFICIAL = "91an";
    /** 渠道：开发源码包 */
    public final static String SOURCE_DEV = "91an";
    /** 渠道：测试包(常规) */
    public final static String SOURCE_TEST = "test";
    /** 渠道：指定渠道 */
    public final static String SOURCE_SPECIAL = "special_only_for_testing";
    /** APK标识 */
    public final static String APK_ID = "kk-talk";
    /** 操作系统：ANDROID */
    public final static String OS_TYPE_ANDROID = "android";

    /**
     * Name string for the event bus.
     */
    public final static String EVENT_BUS_NAME = "KK";

    /**
     * Pieces for assembling URLs by concatenation; for example, BIG_FACE_DOWNLOAD_URL is
     * MOBILE_SERVER + HTTP_SEPERATOR + "face".
     */
    public final static String HTTP_PROTOCOL = "http://";
    public final static String HTTP_SEPERATOR = "/";
    public final static String HTTP_PORT_SEPERATOR = ":";

    /**
     * Bare path segments with no slashes; callers add HTTP_SEPERATOR between them.
     */
    public final static String FROYO_SEGMENT = "froyo";
    public final static String FILE_SEGMENT = "files";
    public final static String APPS_SEGMENT = "apps";
    public final static String PAY_SEGMENT = "pay";

    /**
     * /d 推荐列表相关url
     */
    public final static String PATH_INTERNAL_RECOMMEND = "/d";
    /**
     * Unlike the segments above, this path already starts with a slash.
     */
    public final static String PATH_VIRTUAL_FRIEND = "/vfriend";

    /**
     * Input mode codes: 0 for text, 1 for voice.
     */
    public final static int INPUT_TEXT = 0;
    public final static int INPUT_VOICE = 1;

    /** 附加数据类型 */
    public final static int DATA_TYPE_NONE = 0;
    /**
     * Type tags for attached data; 0 (DATA_TYPE_NONE) means no data is attached.
     */
    public final static int DATA_TYPE_INT = 1;
    public final static int DATA_TYPE_STRING = 2;
    public final static int DATA_TYPE_SERIALIZABLE = 3;
    public final static int DATA_TYPE_PARCELABLE = 4;
    public final static int DATA_TYPE_STRING_ARRAY = 5;

    /**
     * Fixed file names, so each new write replaces the previous file of the same name.
     */
    public final static String MY_AVATAR_FILENAME = "my_avatar.jpg";
    public final static String CAMERA_TAKING_FILENAME = "camera_taking.png";

    /** 分享到新浪微博,新浪微博文本限制的长度 */
    public final static int SINA_WEIBO_TEXT_LIMIT_LENGTH = 140;

    /** 聊天信息最大长度限制： 1000字 */
    public final static int CHAT_MESSAGE_MAX_LENGTH = 1000;

    /** 跳转用户微博主页URL */
    public final static String GOUSERWEIBO = "http://weibo.cn/dpool/ttt/h5/home.php?uid=";

    /**
     * The same parameter names as PARAM_UID and PARAM_TOKEN.
     */
    public static final String FROYO_PARAM_UID = "uid";
    public static final String FROYO_PARAM_TOKEN = "token";
    /**
     * Each web-app ID pairs with the path of the same kind below: 110 with kmoney, 111 with vip,
     * 113 with ranking.
     */
    public static final int WEBAPP_KMONEY_APPID = 110;
    public static final int WEBAPP_VIP_APPID = 111;
    public static final int WEBAPP_RANKING_APPID = 113;
    public static final String WEBAPP_KMONEY_PATH = "/kmoney.html";
    public static final String WEBAPP_VIP_PATH = "/vip.html";
    public static final String WEBAPP_RANKING_PATH = "/ranking.do";

    /**
     * A special user ID, like the other fixed UIDs in this class.
     */
    public static final int SPACE_UID = 1000000003;

    /** 手机请求KK币支付的接口 */
    public static final String ALIPAY_SERVER_URL = "https://msp.alipay.com/x.htm";

    /**
     * File name of the payment plugin APK.
     */
    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_2.5.0_1221.apk";

    /** 大表情单张下载地址 */
    public static final String BIG_FACE_DOWNLOAD_URL = Config.MOBILE_SERVER + HTTP_SEPERATOR + "face";
    /** 动态表情单张下载地址 */
    public static final String DYNAMIC_PHIZ_SINGLE_DOWNLOAD_URL = "http://203.0.113.23:8080/gifFace";
    /** 百度地图静态图地址 */
    public static final String BAIDU_MAP_IMAGE = CommonConfig.pointAt("http://api.map.baidu.com/staticimage");
    /** 搜搜地图静态图地址 */
    public static final String SOSO_MAP_IMAGE = "http://st.map.soso.com/api";

    /** 新浪微博UID */
    public final static int SINA_WEIBO_UID = 1000000002;

    /** KK机器人UID */
    public static final int KK_ROBOT_UID = 3615;

    /** 请求添加uid = 1000000001 */
    public final static int FRIEND_REQUEST_UID = 1000000001;

    /**
     * Request parameter names; the same values as FROYO_PARAM_UID and FROYO_PARAM_TOKEN.
     */
    public final static String PARAM_UID = "uid";
    public final static String PARAM_TOKEN = "token";

    /** 手机SD卡存储路径 */
    public final static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Subfolders of the inherited APP_ROOT_DIR, fixed at class initialization.
     */
    public final static String DIR_AVATAR = APP_ROOT_DIR + "/avatar";
    public final static String DIR_THUMB = APP_ROOT_DIR + "/thumb";
    public final static String DIR_CONTACT = APP_ROOT_DIR + "/vcard_contact";
    /** 手机自身存储根目录，如"/system" */
    public final static String ANDROID_SYSTEM_ROOT = Environment.getRootDirectory().getAbsolutePath();
    /**
     * 外部缓存目录
     */
    public final static String DIR_EXTERNAL_CACHE = SDCARD_ROOT + "/Android/data/com.elvara.android";

    /** 图片缓存路径 */
    public final static String DIR_MEDIA = APP_ROOT_DIR + "/media";
    /**
     * Sibling media cache folders directly under APP_ROOT_DIR, one per image kind.
     */
    public final static String DIR_MEDIA_FULL = APP_ROOT_DIR + "/media_full";
    public final static String DIR_MEDIA_AVATAR = APP_ROOT_DIR + "/media_small";
    public final static String DIR_MEDIA_DEFAULT_SPACE = APP_ROOT_DIR + "/media_space";
    public final static String DIR_MEDIA_FULL_SPACE = APP_ROOT_DIR + "/media_full_space";
    public final static String DIR_MEDIA_AD_PIC = APP_ROOT_DIR + "/media_ad_pic";

    /** 大表情缓存存储路径 */
    public final static String DIR_BIG_FACE = APP_ROOT_DIR + "/big_face";

    /**
     * 数据库备份文件夹
     */
    public final static String Dir_Database_Backup = APP_ROOT_DIR + "/backup";
    /**
     * Despite the DIR_ prefix, these are files inside the backup folder; the "/backup" part is
     * written out again rather than derived from Dir_Database_Backup, so renaming one does not
     * change the other.
     */
    public final static String DIR_FRIEND_LIST_BACKUP = APP_ROOT_DIR + "/backup/friendList.data";
    public final static String DIR_CHAT_MESSAGE_BACkUP = APP_ROOT_DIR + "/backup/chatmessage.data";

    /**
     * 基站定位Server列表
     */
    public final static ArrayList<String> GOOGLE_STATION_URL = new CollectionUtils.ArrayCreate<String>().createArrayList(
            new String[]{CommonConfig.pointAt("http://googleloc.chatapp.example"), CommonConfig.pointAt("http://googleloc.talkapp.example")});

    /**
     * 谷歌地址Server列表
     */
    public final static ArrayList<String> GOOGLE_MAP_ADDRESS = new CollectionUtils.ArrayCreate<String>().createArrayList(
            new String[]{CommonConfig.pointAt("http://googleloc.chatapp.example/addr"), CommonConfig.pointAt("http://googleloc.talkapp.example/addr")});

    /**
     * 地图image静态图列表
     */
    public final static ArrayList<String> MAP_IMAGE_SERVER = new CollectionUtils.ArrayCreate<String>().createArrayList(
            new String[]{BAIDU_MAP_IMAGE, CommonConfig.pointAt("http://googleloc.chatapp.example/image"),
            CommonConfig.pointAt("http://googleloc.talkapp.example/image")});

    /** KK通文件夹存储地址 */
    public final static String WALL_PAPER_FILE_DIR = SDCARD_ROOT + "/kk-talk";

    /**
     * KKTALK_ROOT_DIR, SKIN_FILE_DIR and WALL_PAPER_FILE_DIR all resolve to the same folder under
     * SDCARD_ROOT, which is separate from APP_ROOT_DIR.
     */
    public static final String KKTALK_ROOT_DIR = SDCARD_ROOT + "/kk-talk";
    /**
     * Subfolder of KKTALK_ROOT_DIR for small gift images downloaded from the server.
     */
    public static final String SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER = KKTALK_ROOT_DIR + "/small_gift";
    public static final String SKIN_FILE_DIR = SDCARD_ROOT + "/kk-talk";
    /**
     * Download location for the update package, under APP_ROOT_DIR rather than the SD card folder.
     */
    public final static String UPDATE_DOWNLAOD_APK_PATH = APP_ROOT_DIR + "/update";

    /** 内部更新下载类型 */
    public static final String UPDATE_DOWNLOAD_TYPE_INTERNAL = "internal_update";

    /** 日志压缩文件路径 */
    public static final String LOG_ZIP_FILE = CommonConstants.APP_ROOT_DIR + "/log.zip";

    /**
     * Color.parseColor gives the six-digit form full alpha, so "#858585" becomes 0xFF858585.
     */
    public static final int COLOR_GRAY = Color.parseColor("#858585");
    public static final int COLOR_WHITE = Color.parseColor("#ffffff");

    /** 会话列表——对于来自热门推荐跳过来的对话，在发聊天信息或打开聊天记录时，将不会重新排序(使其位于列表顶部) */
    public final static String CATEGORY_FROM_ACTIVITY = "category_from_activity";
    /** 会话列表——对于来自新建对话(选择好友)跳过来的对话，在发聊天信息或打开聊天记录时，将不会重新排序(使其位于列表顶部) */
    public final static String CATEGORY_FROM_SELECT_FRIEND = "category_from_select_friend";
    /** 会话列表——对于来自聊天通知跳转过来的对话 */
    public final static String CATEGORY_FROM_NOTIFICATION = "category_from_notification";
    /**
     * Category name for conversations opened from a shortcut.
     */
    public final static String CATEGORY_FROM_SHORTCUT = "category_from_shortcut";
    /** 用于判断该聊天窗口是否加载聊天记录 */
    public final static String LOAD_PAIR_CHAT_CATEGORY = "load_pair_chat_category";

    /** 不允许有半角特殊字符 */
    public final static ArrayList<Character> CHAR_NOT_ALLOWED = new ArrayList<Character>();
    static {
        // The list holds only '<'; because it is a public ArrayList, other code can add to it at
        // runtime.
        CHAR_NOT_ALLOWED.add('<');
    }

    /** 默认头图的固定ID */
    public static final String DEFAULT_SQUARE_CROSS_FILEID = "adInlinePic1";
    /**
     * Fixed file ID and message ID for the charm ranking default header image, alongside the
     * cross-square pair declared above.
     */
    public static final String DEFAULT_SQUARE_CHARM_RANKING_FILEID = "adInlinePic2";
    public static final int DEFAULT_SQUARE_CROSS_ADMSGID = 1000000000;
    public static final int DEFAULT_SQUARE_CHARM_RANKING_ADMSGID = 1000000001;

}
