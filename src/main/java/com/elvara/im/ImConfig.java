/*
 * Holds process-wide connection settings as static fields: heartbeat intervals and connect/read
 * timeouts for the long connection, debug and connection-test switches, and fixed and per-operator
 * server host names. It also holds mutable client state, such as the logged-in uid, client
 * version, network type and operator, which any code can overwrite at run time.
 */
package com.elvara.im;

import com.elvara.common.CommonConstants;

public class ImConfig {

	public static final int TCP_LONG_HEART_SLEEP = 600000;
	public static final int TCP_LONG_HEART_ACTIVE = 25000;
	public final static int TCP_LONG_CONNECT_TIMEOUT = 10000;
	public final static int TCP_LONG_READ_TIMEOUT = 35000;
	
	public static boolean IS_DEBUG_MODE = true;
	
	public static boolean IS_CONN_TEST_ENABLED = false;
	
	public final static String fixIp_DEV = "203.0.113.10";
	public final static String fixIp_PROD = "203.0.113.20";
	
	public static int LOGIN_UID = 0;
	
	public static String CLIENT_VERSION = "4.3.0";
	
	public static int CURRENT_NETWORK_TYPE = 0;
	
	public static String CURRENT_OPERATOR = "46001";
	
	public static CommonConstants.KK_OPERATOR CURRENT_NETWORK_PROVIDER = CommonConstants.KK_OPERATOR.wifiOrUnknown;
	
	/**
	 * Only a uid strictly above 1000000000 counts as a system user, so 1000000000 returns false
	 * and 1000000001 returns true.
	 */
	public static boolean isSystemUser(int uid){
		if(uid > 1000000000)
			return true;
		return false;
	}
	
	public static final String devAddress = "devtelecom.imhost-a.example";
	
	public static final String[] cnMobileAddressList = new String[] {
		"cnmobile.imhost-a.example", "cnmobile.imhost-b.example"};
	
	public static final String[] unicomAddressList = new String[] {
		"unicom.imhost-a.example", "unicom.imhost-b.example" };
	
	public static final String[] telecomAddressList = new String[] {
		"telecom.imhost-a.example", "telecom.imhost-b.example" };
}
