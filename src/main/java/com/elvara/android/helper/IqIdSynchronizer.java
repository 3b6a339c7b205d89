/*
 * Holds process-wide static request counters and three status flags, each STATUS_NORMAL or
 * STATUS_TIMEOUT. The is…Timeout methods compare a flag with STATUS_TIMEOUT, and the reset…
 * methods set it back to STATUS_NORMAL. Nothing here sets a flag to timeout or writes the LASTEST_
 * fields. Because every field is static, serializing an instance carries none of this state.
 */
package com.elvara.android.helper;

import java.io.Serializable;

public class IqIdSynchronizer implements Serializable {
	private static final long serialVersionUID = -7668073658163900806L;
	
	public static int LASTEST_REG_IQID = 0;

	public static int LASTEST_QUICKREG_IQID = 0;

	public static int LASTEST_COMLOGIN2_IQID = 0;

	public static int LASTEST_QUERY_UPDATES = 0;
	
	public static int LASTEST_FETCH_USER_PROFILE = 0;
	
	public static int LASTEST_GET_INFO = 0;
	
	public static int LASTEST_COMMENT_QUERY = 0;
	
	public static int LASTEST_GET_PHOTO = 0;
	
	public static int LASTEST_GET_SENDGROUP_PREVIEW = 0;
	
	/**
	 * These status values are not final, so reassigning either one changes how every later check
	 * compares.
	 */
	public static int STATUS_NORMAL = 0;
	
	public static int STATUS_TIMEOUT = 1;
	
	public static int QUICK_REGISTER_STATUS = STATUS_NORMAL;
	
	public static int LOGIN_STATUS = STATUS_NORMAL;
	
	public static int MODEFY_PASSWORD_STATUS = STATUS_NORMAL;
	
	
	public static boolean isQuickRegisterTimeout(){
		if (QUICK_REGISTER_STATUS == STATUS_TIMEOUT) {
			return true;
		}else {
			return false;
		}
	}
	public static boolean isModefyPasswordTimeout(){
		if (MODEFY_PASSWORD_STATUS == STATUS_TIMEOUT) {
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean isLoginTimeout(){
		if (LOGIN_STATUS == STATUS_TIMEOUT) {
			return true;
		}else {
			return false;
		}
	}
	
	public static void resetQuickRegisterStatus(){
		QUICK_REGISTER_STATUS = STATUS_NORMAL;
	}
	public static void resetModefyPasswordStatus(){
		MODEFY_PASSWORD_STATUS = STATUS_NORMAL;
	}
	public static void resetLoginStatus(){
		LOGIN_STATUS = STATUS_NORMAL;
	}
	
}
