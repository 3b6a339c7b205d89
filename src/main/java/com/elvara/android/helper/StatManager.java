/*
 * Builds JSON strings for statistics, registration steps, user reports, login extra info and
 * location distance requests, and derives a device key. Values are read from Global, Config,
 * KKPreferenceManager, LocationHelper and the system at call time, and nothing is kept between
 * calls. JSON errors are logged or printed, and the object built so far is still serialized.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatManager {
    
    private static final String PARAM_REG_ID = "reg_id";
    private static final String PARAM_IS_SYSTEM_INSTALLED = "is_sys_installed";
    private final static String TAG = "StatManager";
    
    /**
     * Step values that getRegisterStepJsonStr sends as step. Their numbers do not follow
     * declaration order; for example, SET_PASSWORD is 15, which falls between 10 and 20.
     */
    final public static int REGISTER_STEP_FIRST_LAUNCH = 10;
    final public static int REGISTER_STEP_FINISH_SMS_VALIDATION = 20;
    final public static int REGISTER_STEP_SET_PASSWORD=15;
    final public static int REGISTER_STEP_NAME_SEX = 32;
    final public static int REGISTER_STEP_SET_BIRTHDAY = 33;
    final public static int REGISTER_STEP_AVATAR= 34;
    final public static int REGISTER_STEP_FINISHED_REGISTRATION = 40;
    final public static int REGISTER_STEP_MAIN= 50;
	final public static int LOGIN_BUTTON_CLICKED = 16;
	final public static int LOGIN_STEP_SUCCEED = 17;

	
	/**
	 * Gives the date and the time to the second in the default time zone. A new formatter on each
	 * call means no SimpleDateFormat instance is shared.
	 */
	public static String getTodayDateStr(){
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return simpleDateFormat.format(System.currentTimeMillis()).toString();
	}

    /**
     * With addDeviceInfo, the fields below are added to the object from AndroidUtil.getDeviceInfo
     * and replace any keys of the same name. Without it, they start from an empty object.
     */
    public static String getStatJsonStr(Context context, boolean addDeviceInfo) {
        JSONObject jobj = null;
        try {
            if (addDeviceInfo) {
                jobj = AndroidUtil.getDeviceInfo(context);
            } else {
                jobj = new JSONObject();
            }
            jobj.put("uid", Global.getCommonUid());
            jobj.put(PARAM_REG_ID, Global.getOldRegId());
            jobj.put("apk_id", "kk-talk");
            jobj.put("apk_version", "4.8.2");
            jobj.put("apk_source", Config.SOURCE);

            // Cell and Wi-Fi tower data are gathered fresh on every call.
            jobj.put("cell_towers", LocationHelper.getCellTowersInfo(context));
            jobj.put("wifi_towers", LocationHelper.getWifiTowers(context));
            jobj.put(PARAM_IS_SYSTEM_INSTALLED,
                    Common.isSystemInstall(context) ? 1 : 0);
        } catch (JSONException e) {
            Log.d(TAG, "build deviceinfo json error", e);
        }
        // A JSONException part way through still returns the keys put before it. The empty string
        // covers only the case where the object is null.
        return jobj == null ? "" : jobj.toString();

    }

    /**
     * reg_id here is the caller's argument, while getStatJsonStr reads Global.getOldRegId.
     */
    public static String getRegisterStepJsonStr(int step, String reg_id) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", Global.getCommonUid());
            jobj.put("step", step);
            jobj.put("apk_source", Config.SOURCE);
            jobj.put("apk_version", "4.8.2");
            jobj.put(PARAM_REG_ID, reg_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
    
    /**
     * uid is the reported user and is written as targetuid. The reporter is always the current uid
     * from Global.
     */
    public static String getReportUserJsonStr(int uid,String reason){
    	JSONObject jobj = new JSONObject();
    	try {
			jobj.put("uid", Global.getCommonUid());
			jobj.put("targetuid", uid);
			jobj.put("info", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
    }
    
	public static String getLoginExtinfo(Context context){
		JSONObject jobj = new JSONObject();
		// Locale.toString gives forms such as en_US.
		String lang = context.getResources().getConfiguration().locale.toString();
		int crc32 = Global.getRegidCrc32();
		// Key00 holds a value, the OS release string, which is written under os_ver. Key01 to
		// Key04 are key names.
		final String Key00 = Build.VERSION.RELEASE;
		final String Key01 = "uuid";// 设备ID
		final String Key02 = "regid_crc32";// PUSH ID的CRC32值
		final String Key03 = "lang";// 语言
		final String Key04 = "os_ver";
		try {
			jobj.put(Key03, lang);
			jobj.put(Key04, Key00);
			jobj.put(Key02, crc32);
			jobj.put(Key01, GetDevicesKey(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}

	/**
	 * Copies every entry into the object. Key order in the output follows HashMap iteration, not
	 * insertion order. An entry that throws is skipped and the rest are kept, and a null value
	 * makes put drop that key.
	 */
	public static String buildJsonStr(HashMap<String, Object> hmap) {
		Iterator<Map.Entry<String, Object>> iterator = hmap.entrySet().iterator();
		JSONObject jsonObject = new JSONObject();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			try {
				jsonObject.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject.toString();
	}

	public static String getLbsDistanceReqStr(int fuid) {
		// If no location is stored, both coordinates are sent as 0. The array is read as latitude
		// at [0] and longitude at [1].
		GeoPoint geo = KKPreferenceManager.getAroundCurrentGeo();
		double[] latAndLon;
		if (geo == null) {
			latAndLon = new double[] { 0, 0 };
		} else {
			latAndLon = LocationHelper.getLatAndLngByGeo(geo);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("uid", Global.getCommonUid());
		map.put("fuid", fuid);
		map.put("lng", latAndLon[1]);
		map.put("lat", latAndLon[0]);
		return buildJsonStr(map);
	}

	public static String getCheckoutQueryReqStr(int page,int type) {
		// Same coordinate handling as getLbsDistanceReqStr, with page and type added.
		GeoPoint geo = KKPreferenceManager.getAroundCurrentGeo();
		double[] latAndLon;
		if (geo == null) {
			latAndLon = new double[] { 0, 0 };
		} else {
			latAndLon = LocationHelper.getLatAndLngByGeo(geo);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("uid", Global.getCommonUid());
		map.put("page", page);
		map.put("type", type);
		map.put("lng", latAndLon[1]);
		map.put("lat", latAndLon[0]);
		return buildJsonStr(map);
	}

	/**
	 * Returns 0 when distance is absent or not numeric, or when the string is not valid JSON.
	 */
	public static int getLbsDistanceFromStr(String rstr) {
		int dis = 0;
		try {
			JSONObject object = new JSONObject(rstr);
			dis = object.optInt("distance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dis;
	}

	/**
	 * Joins three parts with dashes as imei-imsi-package, and any null part becomes *. A device
	 * with no subscriber id, for example, gives id-*-packagename.
	 */
	public static String GetDevicesKey(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		String imsi = telephonyManager.getSubscriberId();
		if (SU.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// fall back when the android id is missing or the known shared emulator value
			if (SU.isEmpty(imei)||"9774d56d682e549c".equals(imei.toLowerCase())) {
				// Whether Global.getOldRegId or the Wi-Fi MAC string is used depends only on
				// whether getWifiMac returned an empty value.
				String macStr = LocationHelper.getWifiMac(context);
				if (SU.isEmpty(macStr)) {
					imei = Global.getOldRegId();
				} else {
					imei = macStr;
				}
			}
		}
		if (imei == null) {
			imei = "*";
		}
		if (imsi == null) {
			imsi = "*";
		}
		String packageName = context.getPackageName();
		return imei + "-" + imsi + "-" + packageName;
	}
}
