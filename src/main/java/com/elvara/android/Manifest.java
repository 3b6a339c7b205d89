/*
 * Permission name strings: Baidu's location service permission plus this app's own database read
 * and write permissions.
 */
package com.elvara.android;

public final class Manifest {
	public static final class permission {
		
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
		
		public static final String READ_DB = "com.elvara.android.READ_DB";
		public static final String WRITE_DB = "com.elvara.android.WRITE_DB";
	}
}
