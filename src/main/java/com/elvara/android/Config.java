/*
 * Holds build-wide settings for the app: fixed constants, a few static flags that stay writable
 * (USE_NATIVE_PLAZA, isBackupData, SOURCE, SPLASH_TIME and the startup and heartbeat intervals),
 * and checks for device and channel quirks. Each quirk check compares Build.MODEL,
 * Build.MANUFACTURER or the current SOURCE channel with a fixed name or with a private list filled
 * in a static initializer. The lists are declared below the methods, but class initialization
 * fills them before any static method can run, so the order in the file does not matter. Because
 * SOURCE can be reassigned, the channel checks use whatever value it holds when they are called.
 */
package com.elvara.android;

import android.os.Build;

import com.elvara.common.CommonConfig;
import com.elvara.common.utils.AndroidUtil;

import java.util.ArrayList;

/**
 * 配置文件，同一个版本号只有一个配置
 */
public class Config extends CommonConfig {

	/** 是否为正式状态 */
	public static final boolean IS_PRODUCT_STATE = true;

	/** 用来判断是否是内网测试状态 */
	public static boolean USE_NATIVE_PLAZA = false;

	/** 是否启用GPS的精确定位，之前为WiFi基站 */
	public static final boolean IS_GPS_ENABLED = false;

	/** 是否为测试模式 */
	public static final boolean IS_TEST_MODE = false;

	/** 是否备份数据 */
	public static boolean isBackupData = false;

	/**
	 * Mail addresses for feedback, support and bug reports.
	 */
	public static final String KK_FEEDBACK_MAIL = "feedback@chatapp.example";
	public static final String KK_SUPPORT_MAIL = "support@chatapp.example";
	public static final String KK_BUGREPORT_MAIL = "bugreport@chatapp.example";

	/** 版本号, 用于检查更新 */
	public static final String VERSION = "4.8.2";

	/** 渠道源 */
	public static String SOURCE = "91an";

	/** 特殊情况下的自启动启动图 */
	public static final String SPECIAL_SPLASH = "";
	/** LOGO启动图的停留时间（毫秒） */
	public static int SPLASH_TIME = 2000;

	/** 开机10秒后自启动 */
	public static int DELAY_SECONDS_TO_STARTUP_FROM_BOOT_COMPLETE = 10;

	/** 间隔1小时上送在线状态 */
	public static int INTERVAL_HOURS_USER_ONLINE_HEART_BEAT = 1;

	/** PSS超过35M就要杀死进程 */
	public static final int MAX_PSS_SIZE_TO_BE_KILLED = 70 * 1024 / 2;

	/** 每隔3分钟，检查一次 */
	public static final long TIME_TO_CHECK_PSS = 3 * 60 * 1000;

	/**
	 * The development TCP server is one combined host-and-port string.
	 */
	public static final String DEFAULT_TCP_SERVER_DEV = "devtp.chatapp.example:6000";

	/**
	 * Production counterpart of DEFAULT_TCP_SERVER_DEV, in the same host-and-port form.
	 */
	public static final String DEFAULT_TCP_SERVER = "tp.chatapp.example:6100";

	/**
	 * Production IM endpoint with host and port kept as separate fields, unlike the combined
	 * strings above.
	 */
	public static final String IM_TCP_ADDRESS_PROD = "s.chatapp.example";
	public static final int IM_TCP_PORT_PROD = 6100;
	/**
	 * Production BOSH endpoint over plain HTTP.
	 */
	public static final String BOSH_URL_PROD_HTTP = "http://s.chatapp.example";

	/**
	 * Production and development HTTP root servers, kept as a pair.
	 */
	public static final String DEFAULT_HTTP_ROOT_SERVER = "http://hp.chatapp.example";
	public static final String DEFAULT_HTTP_ROOT_SERVER_DEV = "http://devhp.chatapp.example";

	/**
	 * The production and development photo servers hold the same value, so switching to
	 * development leaves the photo host unchanged.
	 */
	public static final String DEFAULT_PHOTO_SERVER = "http://u.chatapp.example";
	public static final String DEFAULT_PHOTO_SERVER_DEV = "http://u.chatapp.example";

	/**
	 * Has no development variant, and Constants.BIG_FACE_DOWNLOAD_URL is built from it.
	 */
	public static final String MOBILE_SERVER = "http://m.chatapp.example";

	/** 服务器命令的UID */
	public static final int SERVER_COMMAND_UID = 2;

	/** SD卡中的高清大图只保存大一点，否则请求流量、存储空间浪费 */
	public static final int NORMAL_CROP_WIDTH = 640;
	/** 特殊情况下的裁剪宽度 */
	public static final int SPECIAL_CROP_WIDTH = 320;

	/** 需要重新设计图片的大小可以与界面设计师商议 */
	/** 120爹变成139 */
	public static final int PHOTO_DEFAULT_WIDTH = 139;
	/** 大图为320 */
	public static final int PHOTO_FULL_WIDTH = 320;
	/** 小头像为64爹变成74 */
	public static final int PHOTO_AVATAR_WIDTH = 74;

	/**
	 * Image quality levels per image kind; small avatars get the higher value.
	 */
	public static final int QUALITY_WALL_PAPER = 80;
	public static final int QUALITY_SMALL_AVATAR = 90;
	public static final int QUALITY_BIG_THUMB = 80;

	/** tcp固定命令的响应时间 */
	public static final int DEFAULT_IM_COMMAND_RESP_TIME = 20000;

	/** 最多重试3次 */
	public static final int MAX_MEDIA_LOAD_RETRY_TIMES = 3;

	/** 更新位置，间隔2小时 */
	public static final long UPDATE_LOCATION_AUTO_INTERVAL = 2 * 60 * 60 * 1000;

	/** 5分钟刷新下本地位置 */
	public static final int LOCATION_REFRESH_PASS_TIME = 5 * 60 * 1000;

	/** 移动100米刷新下本地位置 */
	public static final int LOCATION_REFRESH_DISTANCE = 100;

	/** 可以远程登录，但10分钟后logout */
	public static final long MINUTES_C2DM_LOGOUT_TIMEOUT = 10;

	/** 通知里最多保存100条 */
	public static final int SAVE_MAX_NOTIFICATION_MSG_NUM = 100;

	/** 正在打字状态发送间隔，4秒 */
	public static final int MSG_TYPING_SECONDS = 4;

	/** 横竖屏图片缩放尺寸，暂时不去掉 */
	public static final int SAMPLE = 2;

	/**
	 * Uses ArrayList.contains, so the model must match exactly, including case.
	 */
	public static boolean isNotCreateShortcut() {
		return NOT_CREATE_SHORTCUT.contains(Build.MODEL);
	}

	/**
	 * Unlike the list checks, this one compares two model names and ignores case.
	 */
	public static boolean isSpecMoto() {
		return "MB525".equalsIgnoreCase(Build.MODEL)||"ME525".equalsIgnoreCase(Build.MODEL);
	}

	/**
	 * The list backing this check has one entry.
	 */
	public static boolean isSonyErisson() {
		return sonyErisson.contains(Build.MODEL);
	}

	/**
	 * Strictly greater than 8, so a device on SDK level 8 itself returns false.
	 */
	public static boolean isSdkAfterVersion8() {
		return AndroidUtil.getCurrentSdkVersion() > 8;
	}

	/**
	 * Exact, case-sensitive match on the model.
	 */
	public static boolean isRecorderNewNeeded() {
		return RECORDER_NEW_NEEDED.contains(Build.MODEL);
	}

	/**
	 * Checks only the "meizu_m9" name, ignoring case; a device that reports "M9" returns false
	 * here but is still matched by the lists that contain "M9".
	 */
	public static boolean isOldM9() {
		return "meizu_m9".equalsIgnoreCase(Build.MODEL);
	}
	
	/**
	 * Exact match on Build.MODEL against NOT_OPEN_SENSOR_PROXIMITY.
	 */
	public static boolean isNotOpenSensorProximity() {
		return NOT_OPEN_SENSOR_PROXIMITY.contains(Build.MODEL);
	}

	/**
	 * Matches the manufacturer, not the model; the comparison is case-sensitive, so the
	 * manufacturer string must match the entry exactly.
	 */
	public static boolean isSendSMSNewNeeded() {
		return SEND_SMS_NEW_NEEDED.contains(Build.MANUFACTURER);
	}

	/**
	 * Keyed on the SOURCE channel. With the default "91an", which is not in the list, this returns
	 * false.
	 */
	public static boolean isNotAllowUpdateInternally() {
		return NOT_ALLOW_UPDATE_INTERNALLY.contains(SOURCE);
	}

	/**
	 * Keyed on SOURCE like the check above; "91an" is not listed, so the default result is false.
	 */
	public static boolean isNotAllowConsumeLink() {
		return NOT_ALLOW_SONSUME_LINK_CHANNEL.contains(SOURCE);
	}

	/** 添加不创建快捷图标的机型 */
	private static ArrayList<String> NOT_CREATE_SHORTCUT = new ArrayList<String>();
	static {
		// Both model spellings are listed because contains matches only exact strings.
		NOT_CREATE_SHORTCUT.add("M9");
		NOT_CREATE_SHORTCUT.add("meizu_m9");
		// A third model name in the shortcut exclusion list.
		NOT_CREATE_SHORTCUT.add("E15i");
	}
	private static ArrayList<String> sonyErisson = new ArrayList<String>();
	static {
		// The only entry that isSonyErisson matches.
		sonyErisson.add("X10i");
	}
	/** 听筒播放的录音，采取新的方法 */
	private static ArrayList<String> RECORDER_NEW_NEEDED = new ArrayList<String>();
	static {
		// The same pair of model names as the shortcut list, for the new recorder path.
		RECORDER_NEW_NEEDED.add("M9");
		RECORDER_NEW_NEEDED.add("meizu_m9");
	}
	/** 不开接近传感器 */
	private static ArrayList<String> NOT_OPEN_SENSOR_PROXIMITY = new ArrayList<String>();
	static {
		// Three models for which the proximity sensor is not opened.
		NOT_OPEN_SENSOR_PROXIMITY.add("ZTE-T U880");
		NOT_OPEN_SENSOR_PROXIMITY.add("M9");
		NOT_OPEN_SENSOR_PROXIMITY.add("meizu_m9");
	}

	/** 发送短信采取新的方法 */
	private static ArrayList<String> SEND_SMS_NEW_NEEDED = new ArrayList<String>();
	static {
		// Compared with Build.MANUFACTURER, not with the model.
		SEND_SMS_NEW_NEEDED.add("samsung");
	}
	/** 不允许内升级提示，采取下载方式 */
	private static ArrayList<String> NOT_ALLOW_UPDATE_INTERNALLY = new ArrayList<String>();
	static {
		// Channel names compared with SOURCE, not device names.
		NOT_ALLOW_UPDATE_INTERNALLY.add("unicom");
		NOT_ALLOW_UPDATE_INTERNALLY.add("samsung");
	}
	/** 不允许给聊吧链接奖励KK币 */
	private static ArrayList<String> NOT_ALLOW_SONSUME_LINK_CHANNEL = new ArrayList<String>();
	static {
		// The single channel that isNotAllowConsumeLink matches.
		NOT_ALLOW_SONSUME_LINK_CHANNEL.add("motorola");
	}

}
