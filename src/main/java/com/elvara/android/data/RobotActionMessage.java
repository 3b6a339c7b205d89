/*
 * Parses a robot action message, a JSON string holding a goto type and a description, into a flat
 * object. The nested "param" field is itself a JSON string, and which keys are read from it
 * depends on gotoType: app id, full-screen flag, name and path for openwebapp, or a user's profile
 * fields for space. The web type takes its link from the outer object instead. No branch here
 * reads anything for the notification type.
 */
package com.elvara.android.data;

import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotActionMessage {
	public static final String TAG = "RobotActionMessage";
	public static final String GOTO_ACTION_TYPE = "goto";
	public static final String TYPE_GOTO_WEBLINK = "web";
	public static final String TYPE_GOTO_OPEN_WEB_APP = "openwebapp";
	public static final String TYPE_GOTO_SPACE = "space";
	public static final String TYPE_GOTO_SYSTEM_NOTIFICATION = "ntf";

	public String gotoType; // 对应的活动类型 web:进入网页 openwebapp：启动内置应用程序
							// space：进入个人空间
	public static String DESC = "txt";
	// web
	public static String WEBLINK = "weblink";

	// space
	public static String TOUID = "uid";
	public static String TOACCOUNT = "account";
	public static String SEX = "sex";
	public static String CONSTELLATION = "constellation";

	public static String WEIBO_BIND = "weibo_bind";
	public static String MORE_PHOTO = "more_photo";
	public static String PHOTO_ID = "photo_id";
	public static String NICK_NAME = "nick_name";
	public static String TIME = "time";
	public static String LASTMODIFYDATE = "lastModifyDate";
	public static String APPID = "appid";
	public static String IS_FULL_SCREEN = "is_full_screen";
	public static String APPNAME = "appname";
	public static String APPPATH = "apppath";

	public static String CLIENT_PARAM = "param";
	public int toUid; // 需要查询的用户ID。
	public int toAccount;
	public int sex;
	public int constellation;
	public int weiboBind;
	public int morePhoto;
	public String desc;
	public String webLink;
	public String photoId;
	public String nickName;
	public long time;
	public long lastModifyDateTime;
	public int appId;
	public boolean isFullScreen;
	public String appName;
	public String appPath;
	public String param;

	@Override
	public String toString() {
		return "RobotAcitionMessage" + " -- " + "gotoType:" + gotoType + ",webLink:" + webLink + ",toUid:" + toUid + ",toAccount:"
				+ toAccount + ",sex:" + sex + ",constellation:" + constellation + ",weiboBind:" + weiboBind + ",morePhoto:" + morePhoto
				+ ",photoId:" + photoId + ",nickName:" + nickName + ",time:" + time + ",lastModifyDateTime:" + lastModifyDateTime + ",appId:"
				+ appId + ",isFullScreen:" + isFullScreen + ",appName:" + appName + ",appPath:" + appPath + ",desc:" + desc;
	}

	/**
	 * Returns null for empty input or when the outer JSON fails to parse. A bad param string is
	 * only logged, and the outer fields already read are kept.
	 */
	public static RobotActionMessage getRobotActionMessage(String jsonMessage) {
		RobotActionMessage robotActionMessage = new RobotActionMessage();
		if (!SU.isEmpty(jsonMessage)) {
			try {

				JSONObject jsonObject = new JSONObject(jsonMessage);
				// optString yields "" when a key is missing, so gotoType is never null and the
				// equals calls below never meet null. A missing goto matches no type, and only
				// desc and param get filled.
				robotActionMessage.gotoType = jsonObject.optString(GOTO_ACTION_TYPE);
				robotActionMessage.desc = jsonObject.optString(DESC);

				// 处理 介绍weblink参数
				if (robotActionMessage.gotoType.equals(TYPE_GOTO_WEBLINK)) {
					robotActionMessage.webLink = jsonObject.optString(WEBLINK);
				}

				// 处理client的param参数,
				robotActionMessage.param = jsonObject.optString(CLIENT_PARAM);
				if (!SU.isEmpty(robotActionMessage.param)) {
					try {
						JSONObject paramJsonObject = new JSONObject(robotActionMessage.param);
						// openWebApp 对应的参数
						if (robotActionMessage.gotoType.equals(TYPE_GOTO_OPEN_WEB_APP)) {
							robotActionMessage.appId = paramJsonObject.optInt(APPID);
							robotActionMessage.isFullScreen = paramJsonObject.optBoolean(IS_FULL_SCREEN);
							robotActionMessage.appName = paramJsonObject.optString(APPNAME);
							robotActionMessage.appPath = paramJsonObject.optString(APPPATH);

						} else if (robotActionMessage.gotoType.equals(TYPE_GOTO_SPACE)) {
							// Absent keys leave 0 for the numbers and "" for the strings.
							robotActionMessage.toUid = paramJsonObject.optInt(TOUID);
							robotActionMessage.toAccount = paramJsonObject.optInt(TOACCOUNT);
							robotActionMessage.sex = paramJsonObject.optInt(SEX);
							robotActionMessage.constellation = paramJsonObject.optInt(CONSTELLATION);
							robotActionMessage.weiboBind = paramJsonObject.optInt(WEIBO_BIND);
							robotActionMessage.morePhoto = paramJsonObject.optInt(MORE_PHOTO);
							robotActionMessage.photoId = paramJsonObject.optString(PHOTO_ID);
							robotActionMessage.nickName = paramJsonObject.optString(NICK_NAME);
							// Time values are kept in whatever unit the message carries; nothing
							// here scales them.
							robotActionMessage.time = paramJsonObject.optLong(TIME);
							robotActionMessage.lastModifyDateTime = paramJsonObject.optLong(LASTMODIFYDATE);
						}

					} catch (JSONException e) {

						Log.d(TAG, "parse paramJson " + " error!!!");
					} catch (Exception e) {
						Log.d(TAG, "parse paramJson " + " error!!!");

					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "the jsonMessage is invaild !!!");
				// Any failure in the outer parse throws away the partly filled object.
				robotActionMessage = null;
			} catch (Exception e) {
				Log.d(TAG, "the jsonMesage is invaild !!!");
				robotActionMessage = null;
			}
		} else {
			robotActionMessage = null;
		}

		return robotActionMessage;
	}
}
