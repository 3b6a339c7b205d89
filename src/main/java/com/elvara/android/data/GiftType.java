/*
 * Holds a gift type's English and Chinese names, alongside the matching column names.
 */
package com.elvara.android.data;

public class GiftType {
	public final static String TAG = "GiftType";
	public static String TYPE_NAME_EN = "type_name_en";
	public static String TYPE_NAME_ZH = "type_name_zh";

	public String type_name_zh;
	public String type_name_en;

}
