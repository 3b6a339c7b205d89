/*
 * Turns the JSON text of a push message into a WebApp, returning null when the text is blank or
 * can't be parsed.
 */
package com.elvara.android.data;

import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApp {
	private static final String TAG = "WebApp";
	/**
	 * Path used when the push JSON has no app path.
	 */
	public static String UNKNOWN_PATH = "/unknown.html";
	public int appId;
	public boolean isFullScreen;
	public String appName;
	/**
	 * 网页相对服务器的路径
	 */
	public String appPath;
	
	/**
	 * 解析推送 json
	 * 
	 * @param pushJson
	 * @return
	 */
	public static WebApp fromPushJson(String pushJson) {
		WebApp webApp = null;

		// The trim check also rejects text made only of whitespace, before any parsing.
		if (!SU.isEmpty(pushJson) && !SU.isEmpty(pushJson.trim())) {
			try {
				JSONObject jo = new JSONObject(pushJson);
				webApp = fromPushJson(jo);
			} catch (JSONException e) {
				Log.e(TAG, "converServerJson parse error", e);
			} catch (Exception ee) {
				Log.e(TAG, "converServerJson is illegal", ee);
			} 
		}else{
			Log.d(TAG, "No valid profile server json");	 
		}
		return webApp;
	}


	/**
	 * Missing keys fall back to app id 0, not full screen, an empty name and UNKNOWN_PATH.
	 */
	private static WebApp fromPushJson(JSONObject infoIn) {
		WebApp wa = new WebApp();
		wa.appId = infoIn.optInt(AdMessage.DATA_PARAM_APPID, 0);
		wa.isFullScreen = infoIn.optBoolean(AdMessage.DATA_PARAM_FULLSCREEN, false);
		wa.appName = infoIn.optString(AdMessage.DATA_PARAM_APPNAME, "");
		wa.appPath = infoIn.optString(AdMessage.DATA_PARAM_APPPATH, UNKNOWN_PATH);
		return wa;
	}
}
