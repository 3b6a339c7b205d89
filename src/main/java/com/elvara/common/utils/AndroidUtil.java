/*
 * Static helpers that read device, telephony, process and storage state through Android system
 * services, and that build or start intents for mail and sharing. Most methods fetch a system
 * service from the passed Context on each call and keep nothing between calls; the only field is
 * the log tag. getDeviceInfo reuses getNetworkTypeName for its network label,
 * sendEmailWithAttachment checks hasStorage before building its intent, and hasStorage calls
 * checkFsWritable when write access is asked for. The two logcat methods run the logcat binary and
 * name their output files with DateUtil's filename timestamp.
 */
package com.elvara.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elvara.common.CommonConstants;
import com.elvara.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtil {
	private final static String TAG = "AndroidUtil";

    /**
     * Asks for up to 999 running tasks and returns true at the first one whose top activity's
     * package equals purePackagename exactly. A null task list is logged and yields false.
     */
    public static boolean isAppOnForeground(ActivityManager am,
			String purePackagename) {

		List<ActivityManager.RunningTaskInfo> appProcesses = am
				.getRunningTasks(999);
		boolean isAppOnForeground = false;
		if (appProcesses != null) {
		    int count = 0;
			for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
		        // The counter only advances while verbose logging is on, so the logged number is
		        // each task's position in the list.
		        if (Log.isVerboseEnabled()) {
		            count++;
		            Log.v(TAG, count + " - process Name: " + appProcess.baseActivity.getClassName());
		        }
				// Tasks without a top activity are skipped rather than treated as a mismatch.
				if (appProcess.topActivity != null) {
					if (appProcess.topActivity.getPackageName().equals(
							purePackagename)) {
						isAppOnForeground = true;
						break;
					}
				}
			}
		} else {
			Log.d(TAG, "Unexpected: cannot get appProcesses");
		}
		return isAppOnForeground;
	}

	/**
	 * Answers the same question from running processes instead of tasks: a process counts only
	 * when its importance is exactly IMPORTANCE_FOREGROUND and its process name equals the given
	 * string. A process at any other level, such as IMPORTANCE_VISIBLE, does not count.
	 */
	public static boolean isAppOnForegroundForNoService(ActivityManager am,
			String currentPackagename) {
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am
				.getRunningAppProcesses();
		boolean isAppOnForeground = false;
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
						appProcess.processName.equals(currentPackagename)) {
					isAppOnForeground = true;
					break;
				}
			}
		} else {
			Log.d(TAG, "Unexpected: cannot get appProcesses");
		}
		return isAppOnForeground;
	}

	/**
	 * Scans up to 999 running services and returns the first whose process name equals the given
	 * string. Null means either no match or an unavailable list, so callers have to check for it.
	 */
	public static ActivityManager.RunningServiceInfo getRunningServiceInfo(ActivityManager am,
			String currentPackagename) {
		List<ActivityManager.RunningServiceInfo> appProcesses = am
				.getRunningServices(999);
		if (appProcesses != null) {
			for (ActivityManager.RunningServiceInfo appProcess : appProcesses) {
				if (appProcess.process.equals(currentPackagename)) {
					return appProcess;
				}
			}
		} else {
			Log.d(TAG, "Unexpected: cannot get appProcesses");
		}
		return null;
	}

	/**
	 * Acts on the fixed package name written in the calls below, not on the package of the passed
	 * context.
	 */
	public static void exitApplication(Context context) {
		Log.v(TAG, "action:exitApplication");
		ActivityManager mAM = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (getCurrentSdkVersion() >= 8) {
		    // killBackgroundProcesses is only in sdk >= 8
            mAM.killBackgroundProcesses("com.elvara.android");
		} else {
	        // SDK levels below 8 use restartPackage on that same package name.
	        mAM.restartPackage("com.elvara.android");
		}
	}

	/**
	 * Builds a flat JSON object of build properties, telephony identifiers and screen metrics
	 * under fixed keys. The declared JSONException comes from JSONObject.put.
	 */
	public static JSONObject getDeviceInfo(Context context) throws JSONException {
		JSONObject deviceInfo = new JSONObject();

		deviceInfo.put("device_model", Build.MODEL);
		deviceInfo.put("device_manufactory", Build.MANUFACTURER);
        deviceInfo.put("device_brand", Build.BRAND);
        deviceInfo.put("device_product", Build.PRODUCT);
		deviceInfo.put("cpu_abi", Build.CPU_ABI);
		deviceInfo.put("os_version", Build.VERSION.RELEASE);

		/* Gather info about device */
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceInfo.put("network_operator", tm.getNetworkOperatorName());
	    // The numeric type is turned into a label by getNetworkTypeName, so any type outside its
	    // switch is stored as "Unknown".
	    deviceInfo.put("network_type", AndroidUtil.getNetworkTypeName(tm.getNetworkType()));
        deviceInfo.put("sim_serial", tm.getSimSerialNumber());
		deviceInfo.put("imsi", tm.getSubscriberId());

		deviceInfo.put("imei", tm.getDeviceId());

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm in place, so the three reads below depend on this call coming first.
		wm.getDefaultDisplay().getMetrics(dm);
		// Display values are stored as strings rather than numbers, e.g. a density of 2.0 becomes
		// "2.0".
		deviceInfo.put("display_width", String.valueOf(dm.widthPixels));
		deviceInfo.put("display_height", String.valueOf(dm.heightPixels));
		deviceInfo.put("display_density", String.valueOf(dm.density));

        return deviceInfo;
    }

	/**
	 * Maps nine TelephonyManager network-type codes to short labels. Every other code, including
	 * NETWORK_TYPE_UNKNOWN, returns "Unknown".
	 */
	public static String getNetworkTypeName(int type) {
        String name = "Unknown";
	    switch (type) { 
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	            name = "CDMA";
	            break; 
	        case TelephonyManager.NETWORK_TYPE_EDGE: 
	            name = "EDGE";
	            break; 
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "EVDO_0";
                break;  
	        case TelephonyManager.NETWORK_TYPE_EVDO_A: 
                name = "EVDO_A";
                break; 
	        case TelephonyManager.NETWORK_TYPE_GPRS: 
                name = "GPRS";
                break; 
	        case TelephonyManager.NETWORK_TYPE_HSDPA: 
                name = "HSDPA";
                break; 
	        case TelephonyManager.NETWORK_TYPE_HSPA: 
                name = "HSPA";
                break; 
	        case TelephonyManager.NETWORK_TYPE_HSUPA: 
                name = "HSUPA";
                break; 
	        case TelephonyManager.NETWORK_TYPE_UMTS: 
                name = "UMTS";
                break; 
	    } 
        return name;
	}

    /**
     * Returns true only when the current network type is GPRS or EDGE and the network operator
     * code is exactly "46000". Any other code, or another type such as UMTS with that code, gives
     * false.
     */
    public static boolean isChinaMobile2G(Context context) {

		// Starts as true and is cleared in the else branch below, so the condition alone decides
		// the result.
		boolean isCMCC2G = true;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = tm.getNetworkType();

		String operatorCode = tm.getNetworkOperator();
		String operatorName = tm.getNetworkOperatorName();

		Log.v(TAG, "operator: " + operatorName + ", " + operatorCode);

        if ((type == TelephonyManager.NETWORK_TYPE_GPRS ||
                type == TelephonyManager.NETWORK_TYPE_EDGE) &&
                "46000".equals(operatorCode)) {
                Log.d(TAG, "This is china mobile's GPRS or EDGE network");
        } else {
            isCMCC2G = false;
        }

		return isCMCC2G;
	}

    /**
     * Looks only at the leading "460" of the registered network operator code: "46001" gives true,
     * and an empty string gives false. A null code is logged as a warning and reported as false.
     */
    public static boolean isChinaOperator(Context context) {
        boolean isChinaOperator = false;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operatorCode = tm.getNetworkOperator();
        if (operatorCode != null) {
            isChinaOperator = operatorCode.startsWith("460");
        } else {
            Log.w(TAG, "Unexpected: there is no network operator!");
        }

        return isChinaOperator;
    }

	/**
	 * Only GPRS and EDGE count; every other type, CDMA included, returns false.
	 */
	public static boolean is2gNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int type = tm.getNetworkType();
        // TODO: find a way to tell 3G/2G ?
        return (type == TelephonyManager.NETWORK_TYPE_GPRS
                        || type == TelephonyManager.NETWORK_TYPE_EDGE);
	}

    /**
     * Reads the SIM's operator code rather than the network operator that the other checks use.
     */
    public static CommonConstants.KK_OPERATOR resolveOperator(Context context) {
        CommonConstants.KK_OPERATOR operator = CommonConstants.KK_OPERATOR.wifiOrUnknown;

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tm.getSimOperator();

        // A null or empty code keeps the default, wifiOrUnknown.
        if (TextUtils.isEmpty(simOperator)) {
            // no simcard or unknown
            operator = CommonConstants.KK_OPERATOR.wifiOrUnknown;
        } else {
            // Only the exact codes listed here map to an enum value. Any other non-empty code
            // falls through and keeps wifiOrUnknown.
            if (simOperator.equals("46000")
                    || simOperator.equals("46002")
                    || simOperator.equals("46007")) {
                // mobile
                operator = CommonConstants.KK_OPERATOR.cnmobile;
            } else if (simOperator.equals("46001")) {
                // unicom
                operator = CommonConstants.KK_OPERATOR.unicom;
            } else if (simOperator.equals("46003")) {
                // cdma
                operator = CommonConstants.KK_OPERATOR.telecom;
            }
        }

        return operator;
    }

    /**
     * Parses the string form of the SDK level, e.g. "8" becomes 8. exitApplication uses it to pick
     * which call to make.
     */
    public static int getCurrentSdkVersion() {
        String version = Build.VERSION.SDK;
        return Integer.valueOf(version);
    }

    /**
     * Prefers the cached GPS fix and falls back to the network provider only when GPS has none.
     * Both can be absent, so the result may be null, and no new location update is requested.
     * Unlike the other helpers, this is an instance method.
     */
    public Location getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            // fall back to the network provider
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

		return location;
	}
    
    /**
     * Dumps the log buffer to a temporary file under APP_ROOT_DIR, zips it into destFile, deletes
     * the temporary file and then posts finishMessageCode to handler. The message is posted only
     * after every step succeeds. An IOException is logged and an interruption is ignored, and in
     * both cases the handler receives nothing.
     */
    public static void prepareLogcat(Context context, String destFile, String userid,
            Handler handler, int finishMessageCode) {

        Log.v(TAG, "action: prepareLogcat");

        // The name combines userid with a minute-resolution timestamp, so two calls for one user
        // within the same minute use the same path.
        String tmpFile = CommonConstants.APP_ROOT_DIR + "/logcat-" + userid
                + "-" + DateUtil.getTodayDateTimeForFilename() + ".txt";

        try {
            Runtime runtime = Runtime.getRuntime();
            // With -d, logcat dumps the buffer and exits instead of streaming, which lets waitFor
            // return. With -v time, each line gets a timestamp.
            Process process_save = runtime.exec(new String[] {
                    "/system/bin/logcat", "-d", "-v", "time", "-f", tmpFile });
            // Blocking here makes sure the file is complete before zipping starts.
            process_save.waitFor();

            // zip the tmp log file into destFile
            FileUtil.zipFiles(destFile, tmpFile);
            // delete the tmp log file
            runtime.exec(new String[] { "rm", tmpFile });

            // The rm process is started without waitFor, so the deletion may still be running when
            // the handler is notified.
            Log.v(TAG, "Finish read logcat from tmp file");

            handler.sendEmptyMessage(finishMessageCode);
        } catch (IOException e) {
            Log.e(TAG, "save logcat io error\n", e);// 写入错误日志
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Dumps the log buffer to a timestamped file under SUPPORT_EXCEPTION_DIR and keeps it there.
     * Nothing is zipped, deleted or signalled. An IOException is logged and an interruption is
     * ignored.
     */
    public static void saveLogcatForException(Context context) {
        Log.v(TAG, "action: saveLogcatForException");

        String tmpFile = CommonConstants.SUPPORT_EXCEPTION_DIR + "/" + "support_logcat"
                + "-" + DateUtil.getTodayDateTimeForFilename() + ".txt";

        File tmpDirectory = new File(tmpFile);
        // Creates the missing parent directories so logcat can write the file. The boolean is not
        // acted on, since mkdirs also returns false when the directories already exist.
        if (tmpDirectory.getParentFile().mkdirs()) {
        }
        
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process_save = runtime.exec("/system/bin/logcat -d -v time -f "
                    + tmpFile);
            process_save.waitFor();

        } catch (IOException e) {
            Log.e(TAG, "save logcat io error\n", e);// 写入错误日志
        } catch (InterruptedException e) {
        }
    }

	/**
	 * Send email with title and content
	 * 
	 * @param context
	 * @param chooserTitle
	 * @param mailAddress
	 * @param subject
	 * @param preContent
	 */
	public static void sendEmail(Context context, String chooserTitle,
			String mailAddress, String subject, String preContent) {

		// Opens a chooser for an ACTION_SEND mail to one recipient. The body begins with two blank
		// lines, then a separator, then a "Device Environment" heading followed by preContent.
		Log.v(TAG, "action: sendEmail");
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		String content = "\n\n=====================\n"; 
		// add mobile info
		content += "Device Environment: " + "\n----\n" + preContent;

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}

	/**
	 * Send email with attachment(s).
	 * 
	 * @param context
	 * @param chooserTitle
	 * @param mailAddress
	 * @param subject
	 * @param preContent
	 * @param attachment
	 */
	public static void sendEmailWithAttachment(Context context, String chooserTitle,
			String mailAddress, String subject, String preContent, String... attachment) {
		Log.v(TAG, "action: sendEmailWithAttachment");

		// hasStorage(false) accepts read-only media, so only readable external storage is
		// required. Without it, a toast is shown and no chooser opens.
		if (!hasStorage(false)) {
		    Log.d(TAG, "No readable external storage now");
		    DialogUtil.showToast(context, "External storage is not accessable now.");
		    return;
		}
		
		// A null or empty attachment list also returns early, but without a toast.
		if (attachment == null || attachment.length == 0) {
		    Log.d(TAG, "No attachment for sending mail with attachment");
		    return;
		}
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		String content = "\n\n=====================\n"; 
		// add mobile info
        content += "Device Environment: " + "\n----\n" + preContent;

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

		ArrayList<Uri> uris = new ArrayList<Uri>();

		// Only paths that exist become file URIs and missing ones are skipped silently, e.g. three
		// paths with one missing attach two files.
		for (String pathfile : attachment) {
			File fileIn = new File(pathfile);
			if (fileIn.exists()) {
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			}
		}
		// When no path exists, the chooser still opens, without EXTRA_STREAM, so the mail has no
		// attachments.
		if (uris.size() > 0) {
		    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
		    Log.v(TAG, "No attachment to send with email.");
		}
		context
				.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}

	/**
	 * Returns the chooser wrapped around a plain-text ACTION_SEND rather than starting it; the
	 * caller passes it to startActivity.
	 */
	public static Intent getAndroidShareIntent(CharSequence chooseTitle,
			CharSequence subject, CharSequence content) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);

		return Intent.createChooser(shareIntent, chooseTitle);
	}

	/**
	 * Get intent for sharing image
	 * 
	 * @param chooseTitle
	 * @param pathfile
	 */
	public static Intent getAndroidImageShareIntent(CharSequence chooseTitle, String pathfile) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathfile)));
		return Intent.createChooser(share, chooseTitle);
	}

	/**
	 * Each of these three getters queries TelephonyManager afresh on every call and caches
	 * nothing.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = tm.getDeviceId();

		return imei;
	}

	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imsi = tm.getSubscriberId();

		return imsi;
	}

	public static String getSimSerialNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String simSerial = tm.getSimSerialNumber();

		return simSerial;
	}

	/**
	 * Only take numbers in the phone number.
	 * 
	 * @param orginNumber
	 * @return
	 */
	public static String getNormalPhoneNumber(String orginNumber) {
		// Removes a leading "+86" and then every non-digit, e.g. "+86 138-1234" becomes "1381234".
		// Other prefixes only lose their non-digits, so "+1 (555) 0100" becomes "15550100". An
		// empty input, or one that is just "+86", returns the empty string.
		String originPN = orginNumber;

		if (StringUtils.isNotEmpty(originPN)
                && originPN.startsWith("+86")) {
			// remove country code
			originPN = originPN.substring(3);
		}

		if (!StringUtils.isEmpty(originPN)) {
			String pn = originPN.replaceAll("[^\\d]", "");
			return pn;
		} else {
			return "";
		}
	}

    /**
     * Mounted read-write media passes outright when only reading is needed, and passes through the
     * probe file in checkFsWritable when writing is needed. Read-only media passes only when write
     * access is not required. Every other state fails.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        boolean rc = true;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                rc = checkFsWritable();
            } else {
                rc = true;
            }
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            rc = true;
        } else {
            // no sdcard, or nounted, or can't write
            rc = false;
        }

        return rc;
    }

    /**
     * Unlike hasStorage(true), this only checks for MEDIA_MOUNTED and writes no probe file.
     */
    public static boolean hasWritableStorage() {
        boolean rc = false;
        String state = Environment.getExternalStorageState();

        rc = Environment.MEDIA_MOUNTED.equals(state);

        return rc;
    }

    /**
     * Makes sure APP_ROOT_DIR exists, then creates and deletes a .test file inside it. A failed
     * mkdirs, a createNewFile that returns false, or an IOException all yield false.
     */
    private static boolean checkFsWritable() {
        // Create a temporary file to see whether a volume is really writeable.
        String directoryName = CommonConstants.APP_ROOT_DIR;
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }

        File f = new File(directoryName + "/.test");
        try {
            // A leftover probe is removed first because createNewFile returns false for an
            // existing file, which would otherwise read as "not writable".
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) {
                return false;
            }
            f.delete();
        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

}
