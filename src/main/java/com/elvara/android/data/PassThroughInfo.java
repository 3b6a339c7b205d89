/*
 * Stores pass locations in a local table reached through ChatProvider. Each pass holds city and
 * address names in simplified Chinese, English and traditional Chinese, plus sort orders and
 * coordinates. Rows are seeded from a bundled asset by initData, kept in step with server JSON by
 * batchUpdatePassThroughInfo, and read back per city or per locale through parserCursor. The
 * server pass id (pass_id) is the key for upserts and deletes, separate from the local _id. Static
 * fields hold a process-wide current pass, an in-progress flag and a diff flag that callers set
 * and read; the locale getters need the current pass set first.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elvara.android.storage.ChatProvider;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassThroughInfo {
	public static final String TAG = "PassThroughInfo";

	/**
	 * The pass read by getCurrentPassCity and getCurrentPassAddress; null until
	 * setmCurrentPassInfo is called.
	 */
	private static PassThroughInfo mCurrentPassInfo;

	private static boolean isPassThroughing = false;

	public int id;
	public int passId;
	public String cityZH;
	public String cityEN;
	public String cityTW;
	public String addressZH;
	public String addressEN;
	public String addressTW;
	public int cityOrder;
	public int addressOrder;
	public String passLng;
	public String passLat;
	public int pay;

	/**
	 * Operation code from server JSON, compared against OPT_INSERT and OPT_DELETE; it is never
	 * written to the table.
	 */
	public int opt;
	/**
	 * Milliseconds; JSON seconds are scaled by 1000 in parserJsonObject, and batch updates
	 * overwrite it with the caller's value.
	 */
	public long pushTime;

	public static final String PASSTHROUGH_INFO_TABLE_NAME = "passthrough_info";
	public static final Uri URI_PASSTHROUGH_INFO = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
			"passThroughInfo");

	public static int OPT_INSERT = 1;
	public static int OPT_DELETE = 2;

	public static String PASSTHROUGH_ID = "_id";
	/**
	 * Server JSON uses "id" for the pass id, while the table column is "pass_id".
	 */
	public static String SERVER_PASSID = "id";
	public static String SERVER_PASSTHROUGH_ID = "pass_id";

	public static String CITY_ZH = "zh_city";
	public static String CITY_EN = "en_city";
	public static String CITY_TW = "tw_city";

	public static String ADDRESS_ZH = "zh_address";
	public static String ADDRESS_EN = "en_address";
	public static String ADDRESS_TW = "tw_address";

	public static String CITY_ORDER = "city_order";
	public static String ADDRESS_ORDER = "address_order";
	public static String PASS_LNG = "lng";
	public static String PASS_LAT = "lat";
	public static String PAY = "pay";
	public static String OPT = "opt";
	public static String PUSH_TIME = "push_time";
	public static String DATA = "data";
	
	private static boolean passThroughDiff = false;

	public static PassThroughInfo getmCurrentPassInfo() {
		return mCurrentPassInfo;
	}

	public static void setmCurrentPassInfo(PassThroughInfo mCurrentPassInfo) {
		PassThroughInfo.mCurrentPassInfo = mCurrentPassInfo;
	}

	/**
	 * Each asset line must have exactly 11 comma-separated fields: passId, three city names, three
	 * address names, city order, address order, longitude and latitude. Lines with any other count
	 * are skipped. Rows are inserted or updated by pass_id, so rerunning does not duplicate them.
	 * A non-numeric id or order throws, is caught below, and stops all following lines.
	 */
	public static void initData(SQLiteDatabase db, Context context) {
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getAssets().open("data/pass_info.txt"));
			bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				// split drops trailing empty strings, so a line ending in an empty latitude yields
				// 10 fields and is skipped.
				String[] data = line.split(",");
				if (data == null || data.length != 11) {
					continue;
				}
				PassThroughInfo passThroughInfo = new PassThroughInfo();
				passThroughInfo.passId = Integer.parseInt(data[0]);
				passThroughInfo.cityZH = data[1];
				passThroughInfo.cityEN = data[2];
				passThroughInfo.cityTW = data[3];
				passThroughInfo.addressZH = data[4];
				passThroughInfo.addressEN = data[5];
				passThroughInfo.addressTW = data[6];
				passThroughInfo.cityOrder = Integer.parseInt(data[7]);
				passThroughInfo.addressOrder = Integer.parseInt(data[8]);
				passThroughInfo.passLng = data[9];
				passThroughInfo.passLat = data[10];
				Cursor cursor = db.query(PASSTHROUGH_INFO_TABLE_NAME, new String[] { "count(1)" }, SERVER_PASSTHROUGH_ID
						+ "=?", new String[] { String.valueOf(passThroughInfo.passId) }, null, null, null);
				// count(1) returns one row; 0 means the pass is new.
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count == 0) {
						// Asset rows carry no pay or push time, so both are stored as 0.
						db.insert(PASSTHROUGH_INFO_TABLE_NAME, null, passThroughInfo.toContentValues());
					} else {
						db.update(PASSTHROUGH_INFO_TABLE_NAME, passThroughInfo.toContentValues(), SERVER_PASSTHROUGH_ID
								+ "=?", new String[] { String.valueOf(passThroughInfo.passId) });
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * English wins over traditional Chinese, and any other locale falls back to the simplified
	 * Chinese name. It throws NullPointerException if no current pass is set.
	 */
	public static String getCurrentPassCity(Context context) {
		return Common.isEnglishEnvironment(context) ? mCurrentPassInfo.cityEN
				: Common.isZh_HantEnvironment(context) ? mCurrentPassInfo.cityTW : mCurrentPassInfo.cityZH;
	}

	/**
	 * Uses the same locale choice as getCurrentPassCity, applied to the address.
	 */
	public static String getCurrentPassAddress(Context context) {
		return Common.isEnglishEnvironment(context) ? mCurrentPassInfo.addressEN
				: Common.isZh_HantEnvironment(context) ? mCurrentPassInfo.addressTW : mCurrentPassInfo.addressZH;
	}

	public static boolean isPassThroughing() {
		return isPassThroughing;
	}

	public static void setPassThroughing(boolean isPassThroughing) {
		PassThroughInfo.isPassThroughing = isPassThroughing;
	}

	@Override
	public String toString() {
		return "PassThroughInfo - passId:" + passId + ",cityZH:" + cityZH + ",cityEN:" + cityEN + ",cityZH_Hant:"
				+ cityTW + ",addressZH:" + addressZH + ",addressEN:" + addressEN + ",addressZH_Hant" + addressTW
				+ ",passLng:" + passLng + ",passLat:" + passLat + ",cityOrder:" + cityOrder + ",addressOrder:"
				+ addressOrder + ",pay:" + pay;
	}

	public static ArrayList<PassThroughInfo> getAllCity(ContentResolver cr, boolean isEnglish, boolean isZH_Hant) {
		ArrayList<PassThroughInfo> cityList = new ArrayList<PassThroughInfo>();
		// The selection closes one parenthesis and opens another, so it only forms valid SQL when
		// wrapped in parentheses, where it becomes a GROUP BY on the chosen city column. For
		// English it reads "1=1) group by (en_city COLLATE NOCASE ", giving one row per city name
		// ignoring case, ordered by city_order.
		String where = "1=1)";
		if (isEnglish) {
			where += " group by (" + CITY_EN + " COLLATE NOCASE ";
		} else if (isZH_Hant) {
			where += " group by (" + CITY_TW + " COLLATE NOCASE ";
		} else {
			where += " group by (" + CITY_ZH + " COLLATE NOCASE ";
		}
		Cursor cursor = cr.query(URI_PASSTHROUGH_INFO, null, where, null, CITY_ORDER + " ASC");
		while (cursor.moveToNext()) {
			cityList.add(PassThroughInfo.parserCursor(cursor));
		}
		cursor.close();
		return cityList;
	}

	/**
	 * Matches the locale's city column case-insensitively and orders results by address_order. The
	 * city argument must be in the language the flags select.
	 */
	public static ArrayList<PassThroughInfo> getPassInfoByCity(ContentResolver cr, String city, boolean isEnglish,
			boolean isZh_Hant) {
		ArrayList<PassThroughInfo> cityList = new ArrayList<PassThroughInfo>();
		String where = "";
		if (isEnglish) {
			where = CITY_EN + " = ?" + " COLLATE NOCASE";
		} else if (isZh_Hant) {
			where = CITY_TW + " = ?" + " COLLATE NOCASE";
		} else {
			where = CITY_ZH + " = ?" + " COLLATE NOCASE";
		}
		Cursor cursor = cr.query(URI_PASSTHROUGH_INFO, null, where, new String[] { city }, ADDRESS_ORDER + " ASC");
		while (cursor.moveToNext()) {
			cityList.add(PassThroughInfo.parserCursor(cursor));
		}
		cursor.close();
		return cityList;
	}

	/**
	 * 从json String 中解析
	 * 
	 * @param passInfoJson
	 * @return
	 */
	public static PassThroughInfo getPassThroughInfoFromJsonStr(String passInfoJson) {
		JSONObject jsonObject = null;
		try {
			// A parse failure leaves jsonObject null, which yields a default PassThroughInfo with
			// zero ids and null names rather than null.
			jsonObject = new JSONObject(passInfoJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return PassThroughInfo.parserJsonObject(jsonObject);
	}

	/**
	 * 从json String中解析关卡列表
	 * 
	 * @param passThroughInfo
	 */
	public static ArrayList<PassThroughInfo> getPassThroughInfoListFromJsonStr(String passThroughInfo) {
		ArrayList<PassThroughInfo> passThroughInfoList = new ArrayList<PassThroughInfo>();
		JSONObject acitonJSON = null;
		try {
			JSONArray jsonArray = new JSONArray(passThroughInfo);
			for (int i = 0; i < jsonArray.length(); i++) {
				// optJSONObject gives null for non-object elements, which become default entries.
				// Only the array parse can throw, and that returns an empty list.
				acitonJSON = jsonArray.optJSONObject(i);
				passThroughInfoList.add(PassThroughInfo.parserJsonObject(acitonJSON));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return passThroughInfoList;
	}

	/**
	 * Omits _id and opt, so updates never change the local row id.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(SERVER_PASSTHROUGH_ID, passId);
		values.put(CITY_ZH, cityZH);
		values.put(CITY_EN, cityEN);
		values.put(CITY_TW, cityTW);
		values.put(ADDRESS_ZH, addressZH);
		values.put(ADDRESS_EN, addressEN);
		values.put(ADDRESS_TW, addressTW);
		values.put(CITY_ORDER, cityOrder);
		values.put(ADDRESS_ORDER, addressOrder);
		values.put(PASS_LNG, passLng);
		values.put(PASS_LAT, passLat);
		values.put(PAY, pay);
		values.put(PUSH_TIME, pushTime);
		return values;
	}

	/**
	 * Null input is logged and returns null instead of values.
	 */
	public static ContentValues toContentValues(PassThroughInfo passThroughInfo) {
		if (passThroughInfo == null) {
			Log.e(TAG, "Invalid param. passThroughInfo: " + passThroughInfo);
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(SERVER_PASSTHROUGH_ID, passThroughInfo.passId);
		values.put(CITY_ZH, passThroughInfo.cityZH);
		values.put(CITY_EN, passThroughInfo.cityEN);
		values.put(CITY_TW, passThroughInfo.cityTW);
		values.put(ADDRESS_ZH, passThroughInfo.addressZH);
		values.put(ADDRESS_EN, passThroughInfo.addressEN);
		values.put(ADDRESS_TW, passThroughInfo.addressTW);
		values.put(CITY_ORDER, passThroughInfo.cityOrder);
		values.put(ADDRESS_ORDER, passThroughInfo.addressOrder);
		values.put(PASS_LNG, passThroughInfo.passLng);
		values.put(PASS_LAT, passThroughInfo.passLat);
		values.put(PAY, passThroughInfo.pay);
		values.put(PUSH_TIME, passThroughInfo.pushTime);
		return values;
	}

	/**
	 * Columns are looked up by name, so the cursor must include every one listed; the callers here
	 * pass a null projection to get them all.
	 */
	public static PassThroughInfo parserCursor(Cursor cursor) {
		PassThroughInfo passThroughInfo = new PassThroughInfo();
		passThroughInfo.id = cursor.getInt(cursor.getColumnIndex(PASSTHROUGH_ID));
		passThroughInfo.passId = cursor.getInt(cursor.getColumnIndex(SERVER_PASSTHROUGH_ID));
		passThroughInfo.cityZH = cursor.getString(cursor.getColumnIndex(CITY_ZH));
		passThroughInfo.cityEN = cursor.getString(cursor.getColumnIndex(CITY_EN));
		passThroughInfo.cityTW = cursor.getString(cursor.getColumnIndex(CITY_TW));
		passThroughInfo.addressZH = cursor.getString(cursor.getColumnIndex(ADDRESS_ZH));
		passThroughInfo.addressEN = cursor.getString(cursor.getColumnIndex(ADDRESS_EN));
		passThroughInfo.addressTW = cursor.getString(cursor.getColumnIndex(ADDRESS_TW));
		passThroughInfo.cityOrder = cursor.getInt(cursor.getColumnIndex(CITY_ORDER));
		passThroughInfo.addressOrder = cursor.getInt(cursor.getColumnIndex(ADDRESS_ORDER));
		passThroughInfo.passLng = cursor.getString(cursor.getColumnIndex(PASS_LNG));
		passThroughInfo.passLat = cursor.getString(cursor.getColumnIndex(PASS_LAT));
		passThroughInfo.pushTime = cursor.getLong(cursor.getColumnIndex(PUSH_TIME));
		passThroughInfo.pay = cursor.getInt(cursor.getColumnIndex(PAY));
		return passThroughInfo;
	}

	public static PassThroughInfo parserJsonObject(JSONObject jsonObject) {
		PassThroughInfo passThroughInfo = new PassThroughInfo();
		if (jsonObject != null) {
			passThroughInfo.passId = jsonObject.optInt(SERVER_PASSID);
			passThroughInfo.cityZH = jsonObject.optString(CITY_ZH);
			passThroughInfo.cityEN = jsonObject.optString(CITY_EN);
			passThroughInfo.cityTW = jsonObject.optString(CITY_TW);
			passThroughInfo.addressZH = jsonObject.optString(ADDRESS_ZH);
			passThroughInfo.addressEN = jsonObject.optString(ADDRESS_EN);
			passThroughInfo.addressTW = jsonObject.optString(ADDRESS_TW);
			passThroughInfo.cityOrder = jsonObject.optInt(CITY_ORDER);
			passThroughInfo.addressOrder = jsonObject.optInt(ADDRESS_ORDER);
			passThroughInfo.passLng = jsonObject.optString(PASS_LNG);
			passThroughInfo.passLat = jsonObject.optString(PASS_LAT);
			passThroughInfo.pay = jsonObject.optInt(PAY);
			passThroughInfo.opt = jsonObject.optInt(OPT);
			// Example: 1700 seconds become 1,700,000 ms. The 1000L makes the multiplication long,
			// so large second counts do not overflow int.
			passThroughInfo.pushTime = jsonObject.optInt(PUSH_TIME) * 1000L;
		}
		return passThroughInfo;
	}

	public static ArrayList<PassThroughInfo> getPassThroughInfoList(ContentResolver cr) {
		ArrayList<PassThroughInfo> list = new ArrayList<PassThroughInfo>();
		Cursor cursor = cr.query(URI_PASSTHROUGH_INFO, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(PassThroughInfo.parserCursor(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Updates the row whose Gift.GIFT_ID column equals id when id is positive. Otherwise it
	 * inserts and keeps the new row id from the last path segment of the returned Uri. Returns
	 * that id, or 0 if the insert returned null.
	 */
	public int updateOrAddPassThroughInfo(ContentResolver cr) {
		if (id > 0) {
			cr.update(URI_PASSTHROUGH_INFO, toContentValues(), Gift.GIFT_ID + "=" + id, null);
		} else {
			Uri uri = cr.insert(URI_PASSTHROUGH_INFO, toContentValues());
			if (uri != null) {
				id = Integer.parseInt(uri.getLastPathSegment());
			}
		}
		return id;
	}

	public int updatePassThroughInfo(ContentResolver cr) {
		// Returns the number of rows the resolver reports as matched by pass_id.
		int i = cr.update(URI_PASSTHROUGH_INFO, toContentValues(), SERVER_PASSTHROUGH_ID + "=" + passId, null);
		return i;
	}

	/**
	 * Applies a server change list. Each element is parsed, stamped with the given pushTime
	 * (overriding the JSON one), then upserted by pass_id for opt 1 or deleted for opt 2; other
	 * opt values are ignored. Returns the number of deletes requested, not rows removed, and 0 for
	 * a null array.
	 */
	public static int batchUpdatePassThroughInfo(ContentResolver cr, JSONArray jsonArray, long pushTime) {
		int count = 0, deleteCount = 0;
		if (jsonArray != null) {
			count = jsonArray.length();
		}
		for (int i = 0; i < count; i++) {
			PassThroughInfo passThroughInfo = PassThroughInfo.parserJsonObject(jsonArray.optJSONObject(i));
			passThroughInfo.pushTime = pushTime;
			if (passThroughInfo.opt == OPT_INSERT) {
				if(existPassInfo(cr, passThroughInfo.passId)){
					passThroughInfo.updatePassThroughInfo(cr);
				}else{
					// The pass id is new here and id is still 0, so this path always inserts.
					passThroughInfo.updateOrAddPassThroughInfo(cr);
				}
			} else if (passThroughInfo.opt == OPT_DELETE) {
				PassThroughInfo.deletePassThroughInfoById(cr, passThroughInfo.passId);
				deleteCount++;
			}
		}
		return deleteCount;
	}

	public static void deletePassThroughInfoById(ContentResolver cr, int passId) {
		String where = SERVER_PASSTHROUGH_ID + " = " + passId;
		cr.delete(URI_PASSTHROUGH_INFO, where, null);
	}

	public static boolean existPassInfo(ContentResolver cr, int passId) {
		String where = SERVER_PASSTHROUGH_ID + " = " + passId;
		// Counts rows with this pass id; the single count row decides the result.
		Cursor cursor = cr.query(URI_PASSTHROUGH_INFO, new String[] { "count(1)" }, where, null, null);
		while (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * Stored only; this class itself never acts on the flag.
	 */
	public static void setpassThroughDiff( boolean diffStatus) {
		passThroughDiff = diffStatus;
	}

	public static boolean getPassThroughDiff() {
		return passThroughDiff;
	}

}
