/*
 * Collects caller-supplied app identifiers plus the OS release and device model. These are
 * rendered as log lines, a text block, a JSON object or a name-based UUID. Every public method
 * builds a fresh UsageInfo, whose LinkedHashMap keeps the key order apk_id, apk_version,
 * apk_source, os_version, device_model. That order fixes the text layout and the bytes hashed into
 * the user id.
 */
package com.elvara.common.utils;

import android.content.Context;
import android.os.Build;

import com.elvara.common.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStat {
    
    public static final String APK_ID = "apk_id";
    
    public static final String APK_VERSION = "apk_version";
    
    public static final String APK_SOURCE = "apk_source";
    
    public static final String OS_VERSION = "os_version";
    
    public static final String DEVICE_MODEL = "device_model";
    
    public static final String PHONE_HUMBER = "phone_number";
    
    public static final String ADDR_COUNTRY = "addr_country";
    
    public static final String ADDR_CITY = "addr_city";
    
    
    /**
     * Snapshot of identifying values. The Build fields are read when the object is constructed.
     */
    protected static class UsageInfo {
        String apkId;
        String apkVersion;
        String apkSource;
        String osVersion;
        String deviceModel;
        
        
        protected UsageInfo(Context context, String apkId, String apkVersion, String apkSource) {
            this.apkId = apkId;
            this.apkVersion = apkVersion;
            this.apkSource = apkSource;
            this.osVersion = Build.VERSION.RELEASE;
            this.deviceModel = Build.MODEL;
        }

        public LinkedHashMap<String, String> getUsageInfo() {
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            values.put(APK_ID, this.apkId);
            values.put(APK_VERSION, this.apkVersion);
            values.put(APK_SOURCE, this.apkSource);
            values.put(OS_VERSION, this.osVersion);
            values.put(DEVICE_MODEL, this.deviceModel);
            return values;
        }
    }
    
    /**
     * Logs one line per entry, in map order.
     */
    private static void printUsageInfo(Context context, String apkId, String apkVersion, String source) {
        UsageInfo info = new UsageInfo(context, apkId, apkVersion, source);
        LinkedHashMap<String, String>  values = info.getUsageInfo();
        for(Map.Entry<String, String> entry : values.entrySet()) {
            Log.i("UsageStat", entry.getKey() + ": " + entry.getValue());
        }
    }
    
    /**
     * Joins the entries as key: value lines, each ending in a newline. Clearing the builder
     * afterwards leaves s intact, since toString has already produced it.
     */
    public static String getUsageInfo(Context context, String apkId, String apkVersion, String source) {
        UsageInfo info = new UsageInfo(context, apkId, apkVersion, source);
        LinkedHashMap<String, String>  values = info.getUsageInfo();
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry : values.entrySet()) {
            builder.append(entry.getKey() + ": " + entry.getValue() + "\n");
        }
        String s = builder.toString();
        builder.setLength(0);
        return s;
    }
    
    /**
     * Keys follow the map order. A null argument leaves its key out, because JSONObject.put
     * removes a name whose value is null.
     */
    public static JSONObject getJsonUsageInfo(Context context, String apkId, String apkVersion, String source) throws JSONException {
        JSONObject o = new JSONObject();
        
        UsageInfo info = new UsageInfo(context, apkId, apkVersion, source);
        LinkedHashMap<String, String>  values = info.getUsageInfo();
        for(Map.Entry<String, String> entry : values.entrySet()) {
            o.put(entry.getKey(), entry.getValue());
        }
        return o;
    }
    
    /**
     * Concatenates the five values in map order with no separators and hashes the result into a
     * name-based UUID. So the same arguments on the same OS release and model always give the same
     * id. For example apkId a, version 1, source b, OS 13 and model X hash the string a1b13X. A
     * null value contributes the text null.
     */
    public static String generateUserid(Context context, String apkId, String apkVersion, String source) {
        UsageInfo info = new UsageInfo(context, apkId, apkVersion, source);
        LinkedHashMap<String, String>  values = info.getUsageInfo();
        String uuidName = "";
        for(String value : values.values()) {
            uuidName = uuidName + value;
        }
        String userid = UUID.nameUUIDFromBytes(uuidName.getBytes()).toString();
        return userid;
        
    }
}
