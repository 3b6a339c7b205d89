package com.elvara.android.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Xml;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.breq.LbsInfoRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LocationHelper {
    private static final String TAG = "LocationHelper";

    /**
     * This is the Earth radius in miles, used only by distFrom, so distFrom returns miles while
     * getDistance returns meters.
     */
    private static final double EARTH_RADIUS = 3958.75;

    public static BusinessRequestCommand buildLocationUpdateRequest(GeoPoint updatePoint) {
        BusinessRequestCommand request = null;
        if (updatePoint == null) {
            return request;
        }
        double[] latAndLng = getLatAndLngByGeo(updatePoint);
        // LbsInfoRequest takes longitude first, then latitude, so the array indices are swapped
        // here on purpose.
        LbsInfoRequest breq = new LbsInfoRequest(latAndLng[1], latAndLng[0]);
        request = new BusinessRequestCommand(5, breq);
        return request;
    }

    /**
     * 如果最新的位置信息和上次上报的位置信息相隔时间够久，会通过http上报
     */
    public static void updateLatestLocationGeo() {
        if (isNeedUpdateLocation()) {     // 只有距离上次上报的时间超过N个小时，才会上报
            GeoPoint newGeo = KKPreferenceManager.getOverallLastestLocationGeo();
            // 将geo对象转化为httpGet请求的参数
            Log.v(TAG, "Need to update location - " + newGeo);
            if (newGeo == null) {
                return;
            }
            double[] latAndLng = LocationHelper.getLatAndLngByGeo(newGeo);
            String httpUrl = ServerAddress.getFroyoServer();
            // The query sends lng before lat; latAndLng holds latitude at index 0 and longitude at
            // index 1.
            httpUrl += "/lbs?m=setLocation&lng=" + latAndLng[1] + "&lat=" + latAndLng[0];
            String response = FroyoHelper.httpSimpleGet(httpUrl, 2, 10000L,
                    true);
            if (FroyoHelper.isResponseOk(response)) {
                Log.v(TAG, "Succeed to update location to server");
            } else {
                Log.v(TAG, "Failed to update location to server");
            }
        }
    }

    // 记录系统允许的定位来源
    public static void getAvailableLocations(Context context) {
        String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.v(TAG, "Available locations: " + locationProviders);
    }

    private static void saveNewGeo(String geoString) {
        if (!SU.isEmpty(geoString)) {
            String[] laAndLoStrings = geoString.split(",");
            // The string is "lat,lng" in degrees; each part is scaled to microdegrees, so
            // "39.9,116.4" becomes about 39900000,116400000. Parsing through float limits
            // precision to roughly seven significant digits.
            GeoPoint geo = new GeoPoint((int) (Float.parseFloat(laAndLoStrings[0]) * 1e6),
                    (int) (Float.parseFloat(laAndLoStrings[1]) * 1e6));
            KKPreferenceManager.setOverallLastestLocationGeo(geo);
        }
    }

    public static void getNewGsmOrCdmaGeoOnPhoneStateChanged(final Context context, final TelephonyManager telephonyManager) {
        // The listener only acts on CDMA phones; for other phone types cell changes are ignored.
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                super.onCellLocationChanged(location);
                int type = telephonyManager.getPhoneType();
                switch (type) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                    try {
                        String newGeo = getCDMALatitudeAndLongitude(context, telephonyManager, cdmaLocation);
                        saveNewGeo(newGeo);
                    } catch (Exception e) {
                        Log.w(TAG, "onCellLocationChanged() cdma出错", e);
                    }
                    break;
                default:
                    break;
                }
            }
        }, PhoneStateListener.LISTEN_CELL_LOCATION);

        // TODO 把上述方法改造成同时获取多个基站信息
        List<NeighboringCellInfo> infoList = telephonyManager.getNeighboringCellInfo();
        Log.i(TAG, "================三角定位实验====================");
        if (infoList != null && infoList.size() > 0) {
            Log.i(TAG, "获取多个基站信息成功");
            for (NeighboringCellInfo info : infoList) {
                Log.i(TAG, "Lac: " + info.getLac() + " Cid: " + info.getCid());
            }
        } else {
            Log.i(TAG, "获取多个基站信息失败");
        }
        Log.i(TAG, "===============================================");
    }

    /**
     * 根据手机的类型（GSM或CDMA），通过基站获取经纬度，失败时返回null
     */
    public static GeoPoint getCellLocation(Context context) {
        GeoPoint geoPoint = null;
        String geo = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = telephonyManager.getPhoneType();
        switch (type) {
        case TelephonyManager.PHONE_TYPE_NONE:
            Log.e(TAG, "未知电话制式，无法cell定位");
            break;
        case TelephonyManager.PHONE_TYPE_CDMA:
            try {
                geo = getCDMALatitudeAndLongitude(context, telephonyManager, null);
                Log.i(TAG, "CDMA定位结果：" + geo);
            } catch (Exception e) {
                Log.e(TAG, "CDMA定位发生未知错误", e);
            }
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            try {
                geo = getGSMLatitudeAndLongitude(context, telephonyManager, null);
            } catch (Exception e) {
                Log.e(TAG, "GSM定位发生未知错误", e);
            }
        // No break ends the GSM case, so control falls into default, which also only breaks;
        // adding code to default would run it after GSM too.
        default:
            break;
        }
        if (geo != null) {
            String[] laAndLoStrings = geo.split(",");
            geoPoint = new GeoPoint((int) (Float.parseFloat(laAndLoStrings[0]) * 1e6),
                    (int) (Float.parseFloat(laAndLoStrings[1]) * 1e6));
        }
        return geoPoint;
    }

    public static JSONArray getCellTowersInfo(Context context) {
        JSONArray towers = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = telephonyManager.getPhoneType();
        switch (type) {
        case TelephonyManager.PHONE_TYPE_NONE:
            Log.e(TAG, "未知电话制式，无法cell定位");
            break;
        case TelephonyManager.PHONE_TYPE_CDMA:
            try {
                towers = getCDMATowersInfo(telephonyManager);
            } catch (Exception e) {
                Log.e(TAG, "获取CDMA基站信息异常", e);
            }
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            try {
                towers = getGSMTowersInfo(telephonyManager);
            } catch (Exception e) {
                Log.e(TAG, "获取GSM基站信息异常", e);
            }
        // The GSM case falls through into default here as well; default only breaks, so towers
        // keeps the GSM result.
        default:
            break;
        }
        return towers;
    }

    private static JSONArray getCDMATowersInfo(TelephonyManager mTelephonyManager) {
        JSONObject towerObject = new JSONObject();
        JSONArray towerArray = new JSONArray();
        CellLocation location = mTelephonyManager.getCellLocation();
        String operator = mTelephonyManager.getNetworkOperator();
        if (location == null) {
            return towerArray;
        }

        try {
            if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
                towerObject.put("cell_id", cdmaCellLocation.getBaseStationId());
                towerObject.put("location_area_code", cdmaCellLocation.getNetworkId());
                // The first three characters of the network operator string are the mobile country
                // code; a shorter string throws, and the exception is caught below, leaving the
                // array empty.
                towerObject.put("mobile_country_code", operator.substring(0, 3));
                towerObject.put("mobile_network_code", cdmaCellLocation.getSystemId());
                towerObject.put("age", 0);
                // Signal strength, age and timing advance are fixed values, not measurements.
                towerObject.put("signal_strength", -60);
                towerObject.put("timing_advance", 5555);

                towerArray.put(towerObject);
            }
        } catch (Exception e) {
            Log.d(TAG, "getCDMATowersInfo exception", e);
        }
        return towerArray;
    }

    private static JSONArray getGSMTowersInfo(TelephonyManager mTelephonyManager) {
        JSONObject towerObject = new JSONObject();
        JSONArray towerArray = new JSONArray();
        CellLocation location = mTelephonyManager.getCellLocation();
        String operator = mTelephonyManager.getNetworkOperator();

        if (location == null) {
            return towerArray;
        }

        try {
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                towerObject.put("cell_id", gsmCellLocation.getCid());
                towerObject.put("location_area_code", gsmCellLocation.getLac());
                towerObject.put("mobile_country_code", operator.substring(0, 3));
                // Characters 3 to 5 give a two-digit network code; any further digits are dropped.
                towerObject.put("mobile_network_code", operator.substring(3, 5));
                towerObject.put("age", 0);
                towerObject.put("signal_strength", -60);
                towerObject.put("timing_advance", 5555);

                towerArray.put(towerObject);
            }
        } catch (Exception e) {
            Log.d(TAG, "getGSMTowersInfo exception", e);
        }
        return towerArray;
    }

    private static String getCDMALatitudeAndLongitude(Context context, TelephonyManager telephonyManager,
            CdmaCellLocation cdmaCellLocation) throws Exception {
        String geo = null;
        CdmaCellLocation cdmaLocation = null;
        if (cdmaCellLocation != null) {
            cdmaLocation = cdmaCellLocation;
        } else {
            cdmaLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
        }
        if (cdmaLocation != null) {
            // The base station latitude and longitude are divided by 14400 to get degrees; for
            // example, a raw value of 576000 gives 40.0.
            double x = (cdmaLocation.getBaseStationLatitude()) / 14400.0;
            double y = (cdmaLocation.getBaseStationLongitude()) / 14400.0;
            geo = String.valueOf(x) + "," + String.valueOf(y);
        } else {
            Log.e(TAG, "CDMA定位:系统发生异常");
        }
        return geo;
    }

    /**
     * 获取GSM的经纬度信息
     */
    @SuppressWarnings("deprecation")
    private static String getGSMLatitudeAndLongitude(Context context, TelephonyManager telephonyManager,
            GsmCellLocation gsmCellLocation) throws Exception {

        GsmCellLocation gsmLocation = null;
        int mcc = -1;
        int mnc = -1;
        int lac = -1;
        int cellid = -1;

        if (gsmCellLocation != null) {
            gsmLocation = gsmCellLocation;
        } else {
            gsmLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        }

        // A null cell still produces a request, but it carries only the wifi data.
        if (gsmLocation == null) {
            Log.w(TAG, "Unexpected: cannot get GSM cell from system.");
        }

        // using GSM cell towers infos to get geo
        JSONObject holder = new JSONObject();
        try {
            holder.put("version", "1.1.0");
            holder.put("host", "maps.google.com");
            holder.put("request_address", true);

            if (gsmLocation != null) {
                // 获取运营商
                lac = gsmLocation.getLac();
                cellid = gsmLocation.getCid();
                mcc = Integer.valueOf(telephonyManager.getNetworkOperator().substring(0, 3));
                mnc = Integer.valueOf(telephonyManager.getNetworkOperator().substring(3, 5));
                JSONArray jArray = new JSONArray();
                JSONObject obj_inside = new JSONObject();
                obj_inside.put("cell_id", cellid);
                obj_inside.put("location_area_code", lac);
                obj_inside.put("mobile_country_code", mcc);
                obj_inside.put("mobile_network_code", mnc);
                jArray.put(obj_inside);
                holder.put("cell_towers", jArray);
            }

            JSONArray wifiArray = getWifiTowers(context);
            if (wifiArray != null) {
                holder.put("wifi_towers", wifiArray);
            }
            String params = holder.toString();
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "GSM location params - " + params);
            }
            String gsmGeoUrl = ServerAddress.getMemoryBestServer(Constants.GOOGLE_STATION_URL);
            String response = FroyoHelper.httpSimplePost(gsmGeoUrl, params, 2, 0L);
            Log.d(TAG, "wifi_towers,response:" + response);
            if (FroyoHelper.isResponseOk(response)) {
                JSONObject resJsonObject = new JSONObject(response);
                JSONObject resLocationObject = resJsonObject.getJSONObject("location");
                return new StringBuilder().append(resLocationObject.getString("latitude")).append(",")
                        .append(resLocationObject.getString("longitude")).toString();
            } else {
                Log.d(TAG, "GSM定位失败，http没有正常的返回");
            }
        } catch (Exception e) {
            Log.d(TAG, "GSM定位异常 - " + e.getMessage());
        }
        return null;
    }

    public static JSONArray getWifiTowers(Context context) throws JSONException {
        JSONArray towerArray = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Log.d(TAG, "Wifi is not enabled");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Log.d(TAG, "wifiInfo is null");
            } else {
                String macAddress = wifiInfo.getMacAddress();
                int signal_strength = wifiInfo.getRssi();
                String ssid = wifiInfo.getSSID();

                towerArray = new JSONArray();
                JSONObject wifiObject = new JSONObject();
                wifiObject.put("mac_address", macAddress);
                wifiObject.put("signal_strength", signal_strength);
                wifiObject.put("ssid", ssid);
                towerArray.put(wifiObject);
            }
        }
        return towerArray;
    }

    public static String getWifiMac(Context context) {
        String macAddress = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Log.d(TAG, "Wifi is not enabled");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Log.d(TAG, "wifiInfo is null");
            } else {
                macAddress = wifiInfo.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * KKPreferenceManager.getOverallLastestLocationString() 返回null时返回false；
     * 没有有效的上报时间或距离上次上报超过2小时时返回true
     * 
     * @return
     */
    public static boolean isNeedUpdateLocation() {
        boolean result = false;
        String infoString = KKPreferenceManager.getOverallLastestLocationString();
        if (infoString != null) {
            String[] infoArr = infoString.split(",");
            long lastTime = -1;
            if (infoArr != null && infoArr.length >= 3) {
                try {
                    lastTime = Long.parseLong(infoArr[2]);
                } catch (Exception e) {
                    lastTime = 0;
                }
                lastTime = System.currentTimeMillis() - lastTime; // 距离上次上报的时间,单位毫秒
            }
            // A stored string with fewer than three comma-separated fields leaves lastTime at -1,
            // which counts as never reported and forces an update. An unparsable time becomes 0,
            // so the elapsed time is the whole current epoch time and also forces an update.
            if (lastTime < 0) {// kk中从来没有上报过，应该马上更新到这个地理位置
                result = true;
            } else if (lastTime > 0) {
                // 7200000 ms is 2 hours; an elapsed time of exactly 0 or up to 2 hours returns
                // false.
                if (lastTime > 7200000L) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static double[] getLatAndLngByGeo(GeoPoint geoPoint) {
        if (geoPoint == null) {
            return null;
        }
        // Microdegrees are converted back to degrees; for example, 39900000 becomes 39.9. Index 0
        // is latitude and index 1 is longitude.
        return new double[] { geoPoint.getLatitudeE6() / 1e6, geoPoint.getLongitudeE6() / 1e6 };
    }

    public static boolean isValidGeoPoint(GeoPoint geoPoint) {
        if (geoPoint != null) {
            double[] latAndLng = getLatAndLngByGeo(geoPoint);
            // The bounds are inclusive: latitude must lie in [-90, 90] and longitude in [-180,
            // 180].
            if (latAndLng[0] <= 90 && latAndLng[0] >= -90 && latAndLng[1] <= 180 && latAndLng[1] >= -180) {
                return true;
            } else {
                Log.d(TAG, "Invalid geoPoint - " + geoPoint);
            }
        }
        return false;
    }
    
    /**
     * 流程：define an average Earth radius of 6371 km 1. Convert(anglo of cycle) every latitude and
     * longitude degree to radian：degree * PI / 180 2.To find the abs of angle 3.dist = radian*
     * Radius 4.find(*1000m)
     * 
     * @param startPoint
     * @param up2upPoint
     * @return
     */
    public static double getDistance(GeoPoint startPoint, GeoPoint up2upPoint) {
        if (startPoint == null || up2upPoint == null) {
            return -1;
        }
        // This local EARTH_RADIUS is in kilometres and shadows the class constant in miles; the
        // result is multiplied by 1000 to give meters.
        final double EARTH_RADIUS = 6371, degreeVsSlash = Math.PI / 180;
        // Convert latitude - degree to radian
        double sLatitude = degreeVsSlash * (startPoint.getLatitudeE6() / 1e6);
        double upLatitude = degreeVsSlash * (up2upPoint.getLatitudeE6() / 1e6);
        // Convert longitude - degree to radian
        double sLongitude = degreeVsSlash * (startPoint.getLongitudeE6() / 1e6);
        double upLongitude = degreeVsSlash * (up2upPoint.getLongitudeE6() / 1e6);
        // acos()is mainly used in trigonometry, it return the arccosine quantity of the radian
        double rad_lat_acos = Math.acos(Math.sin(sLatitude) * Math.sin(upLatitude) + Math.cos(sLatitude)
                * Math.cos(upLatitude) * Math.cos(upLongitude - sLongitude));
        double distance = rad_lat_acos * EARTH_RADIUS;   //Here，the radian 
        distance = Math.abs(distance * 1000);
        return distance;
    }
    
    public static double distFrom(GeoPoint startPoint , GeoPoint upPoint) {
        double lat1 = startPoint.getLatitudeE6()/1e6;
        double lat2 = upPoint.getLatitudeE6()/1e6;
        double lng1 = startPoint.getLongitudeE6()/1e6;
        double lng2 = upPoint.getLongitudeE6()/1e6;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        // Haversine formula; the result is in the units of the class EARTH_RADIUS, i.e. miles.
        // Both arguments must be non-null, unlike getDistance, which returns -1 for null.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = EARTH_RADIUS * c;

        return dist;
    }

    public static GeoPoint transferString2GeoPoint(String message) {
        GeoPoint sentPoint = null;
        // Everything after the first colon is parsed, so "geo:39.9,116.4" yields the point;
        // without a colon indexOf returns -1 and the whole string is parsed. A null message
        // throws, while malformed numbers return null.
        String subGeoString = message.substring(message.indexOf(":") + 1);
        String[] tmpList = subGeoString.split(",");
        if (tmpList.length == 2) {
            try {
                int latitudeE6 = (int) (Float.parseFloat(tmpList[0]) * 1e6);
                int longitudeE6 = (int) (Float.parseFloat(tmpList[1]) * 1e6);
                sentPoint = new GeoPoint(latitudeE6, longitudeE6);
            } catch (Exception e) {
            }
        }
        return sentPoint;
    }

    public static String transferGeoPoint2String(GeoPoint sendPooint) {
        double[] pLatAndLng = getLatAndLngByGeo(sendPooint);
        // The "geo:" prefix matches what transferString2GeoPoint strips off. A null point makes
        // getLatAndLngByGeo return null and this line throw.
        return "geo:" + pLatAndLng[0] + "," + pLatAndLng[1]; // 存储时加上geo:前缀
    }

    /**
     * 通过设置小部件的广播切换GPS开关
     * 
     * @param context
     */
    public static void toggleGPS(Context context) {
        Log.v(TAG, "Sending pending intent to toggle GPS");
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            // The settings widget treats the data "custom:3" as its GPS toggle; each send flips
            // the current state rather than setting it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsIntent, 0);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "Toggle gps error", e);
        }
    }

    public static void switchToGoogleMap(Context context, GeoPoint remotePoint) {
        switchToOtherView(context, remotePoint, false);
    }

    public static void switchToMapBrowser(Context context, GeoPoint remotePoint) {
        switchToOtherView(context, remotePoint, true);
    }

    private static void switchToOtherView(Context context, GeoPoint remotePoint, boolean removePointGeo) {
        Log.v(TAG, "Switch to open geo - isBrowser:" + removePointGeo);

        double[] latAndLng = LocationHelper.getLatAndLngByGeo(remotePoint);
        String paramsString = String.valueOf(latAndLng[0]) + "," + String.valueOf(latAndLng[1]);
        Uri uri;
        if (removePointGeo) { // 在浏览器中打开地图
            uri = Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + paramsString);
        } else {
            // For the map app the point is given both as the geo position and as the query, at
            // zoom level 17.
            uri = Uri.parse("geo:" + paramsString + "?q=" + paramsString + "&z=17");
        }
        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent2);
    }

    /**
     * 通过坐标获取地址，最多尝试reGetCount次；每次先通过http获取，拿不到再通过Geocoder获取
     * 
     * @param geoPoint
     * @param reGetCount
     * @return
     */
    public static String getReadableGeoAddress(Context context, GeoPoint geoPoint, int reGetCount) {
        double[] latAndLng = getLatAndLngByGeo(geoPoint);
        String result = null;
        int curCount = 0;
        // The http lookup runs first and the Geocoder only when it gives null; each round counts
        // once, so a reGetCount of 0 or less performs no lookup and returns null.
        while (result == null && curCount < reGetCount) {
            result = getGeoAddressbyHttp(latAndLng[0], latAndLng[1]);
            if (result == null) {
                result = getGeoAddressbyGeocoder(context, latAndLng[0], latAndLng[1]);
            }
            curCount++;
        }
        Log.v(TAG, "Got geo addr," + "geo:" + latAndLng[0] + "," + latAndLng[1] + "; result:" + result);
        return result != null ? result : null;
    }

    public static String getGeoAddressbyHttp(double latitude, double longitude) {
        String googleMapAddress = ServerAddress.getMemoryBestServer(Constants.GOOGLE_MAP_ADDRESS);
        String url = googleMapAddress + "?latlng=" + latitude + "," + longitude + "&output=xml&sensor=false&language=zh";
        Log.v(TAG, "action:getGeoAddressbyHttp:" + url);
        InputStream inputStream = FroyoHelper.httpGetForStream(url, 0, 0L,
                null);
        XmlPullParser parser = Xml.newPullParser();
        List<String> addresslist = new ArrayList<String>();
        String result = null;
        String midAddress = null;
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase("formatted_address")) {
                        // Advancing once moves to the text event inside the element, so getText
                        // returns the address itself rather than the tag name.
                        parser.next(); // 将指针指向具体的<formatted_address>标签内部内容
                        addresslist.add(parser.getText());
                    }
                    break;
                }
                parser.next(); // 移动指针指向下一个节点
                eventType = parser.getEventType();
            }
        } catch (Exception e) {
            Log.e(TAG, "getGeoAddressbyHttp():" + e.getMessage());
        }
        // 解析最终返回结果
        int listSize = addresslist.size();
        // With more than three formatted addresses, the second-to-last one is taken as the prefix
        // to cut; with exactly three, the last one is taken. Fewer than three leaves the first
        // address whole.
        if (listSize > 3) {
            midAddress = addresslist.get(listSize - 2);
        } else if (listSize == 3) {
            midAddress = addresslist.get(listSize - 1);
        }
        if (listSize > 0) {
            result = addresslist.get(0);
        }
        if (midAddress != null) {
            // This cuts as many leading characters as midAddress has; it assumes result begins
            // with midAddress.
            result = result.substring(midAddress.length()); // 移除最后的 国家-省份-城市
        }
        Log.d(TAG, "getGeoAddressbyHttp():" + result + "," + midAddress);
        return result;
    }

    /**
     * 通过系统的Geocoder获取经纬度对应的地址，获取失败时返回null
     * 
     * @param latitude
     * @param longitude
     * @return
     */
    public static String getGeoAddressbyGeocoder(Context context, double latitude, double longitude) {
        Log.v(TAG, "To get geo addr with Geocoder.");
        Geocoder geocode = new Geocoder(context, Locale.CHINA);
        List<Address> addrList;
        try {
            addrList = geocode.getFromLocation(latitude, longitude, 1);
        } catch (Exception e) {
            Log.e(TAG, "Get geo coder error", e);
            return null;
        }

        if (addrList != null && addrList.size() > 0) {
            Address addr = addrList.get(0);
            int addressLineCount = addr.getMaxAddressLineIndex();

            StringBuilder result = new StringBuilder();

            // getMaxAddressLineIndex()返回的是最大下标，包含最后一行
            for (int i = 0; i <= addressLineCount; i++) {
                String addressLine = addr.getAddressLine(i);

                result.append(addressLine);
            }

            // The string is captured before thoroughfare and subThoroughfare are appended, so
            // those additions do not appear in the returned value.
            String addrString = result.toString();
            String thoroughfare = addr.getThoroughfare();
            String subThoroughfare = addr.getSubThoroughfare();

            if (thoroughfare != null && !addrString.contains(thoroughfare)) {
                result.append(thoroughfare);
            }
            if (subThoroughfare != null && !addrString.contains(subThoroughfare)) {
                result.append(subThoroughfare);
            }
            Log.d(TAG, "Got result: " + addrString);
            return addrString;
        } else {
            return null;
        }
    }

    /**
     * 通过特定的经纬度获取连接,并通过这个链接获取图片,然后将图片保存到指定的路径.
     * 
     * @param  geoPoint 包含经纬度的变量
     * @param  callback 图片动作发生后的回调接口
     */
    public static void getMapImage(GeoPoint geoPoint, MapImageCallback callback) {
        String url = null;
        double[] tmpLatAndLng = getLatAndLngByGeo(geoPoint);
        if (tmpLatAndLng == null) {
            callback.onImageNotReady();
        } else {
            // This URL puts longitude before latitude, whereas getGoogleMapImage puts latitude
            // first.
            String xy = tmpLatAndLng[1] + "," + tmpLatAndLng[0];
            String latAndLng = "?center=" + xy + "&zoom=16";
            latAndLng += "&width=192&height=96&zoom=16&markers=" + xy;
            latAndLng += "&size=192x96&maptype=roadmap&sensor=false&mobile=true&hl=zh";

            String googleServer = ServerAddress.getPersistentBestServer(Constants.MAP_IMAGE_SERVER);
            url = googleServer + latAndLng;
            ArrayList<String> alternativeUrlList = changeListItem(Constants.MAP_IMAGE_SERVER, latAndLng);
            getMapImageInternally(url, callback, geoPoint, alternativeUrlList);
        }
    }

    private static ArrayList<String> changeListItem(ArrayList<String> list, String param) {
        ArrayList<String> resultArrayList = null;
        if (list != null) {
            int size = list.size();
            // Every alternative server receives the same query suffix. An empty list or empty
            // parameter returns the original list unchanged, and a null list returns null.
            if (size != 0 && !TextUtils.isEmpty(param)) {
                resultArrayList = new ArrayList<String>();
                for (String s : list) {
                    resultArrayList.add(s + param);
                }
            } else {
                resultArrayList = list;
            }
        }
        return resultArrayList;
    }

    /**
     * 通过google静态地图获取带标记的地图图片
     * 
     * @param  geoPoint
     */
    public static void getGoogleMapImage(GeoPoint geoPoint, MapImageCallback callback) {
        String url = null;
        String latAndLng = "&size=192x96&maptype=roadmap&sensor=false&mobile=true&hl=zh";
        // 获取基于google服务器的地址
        String googleServer = ServerAddress.getPersistentBestServer(Constants.MAP_IMAGE_SERVER);
        double[] tmpLatAndLng = getLatAndLngByGeo(geoPoint);
        if (tmpLatAndLng == null) {
            callback.onImageNotReady();
        } else {
            String xy = tmpLatAndLng[0] + "," + tmpLatAndLng[1];
            latAndLng = "?center=" + xy + "&markers=" + xy + ",yellow&zoom=16&format=png" + latAndLng;
            url = googleServer + latAndLng;
            ArrayList<String> alternativeUrlList = changeListItem(Constants.MAP_IMAGE_SERVER, latAndLng);
            getMapImageInternally(url, callback, geoPoint, alternativeUrlList);
        }
    }

    /**
     * 在新线程中下载地图图片并保存到本地，结果通过callback通知
     * 
     * @param url 地图图片的地址
     */
    private static void getMapImageInternally(final String url, final MapImageCallback callback, GeoPoint point,
            final ArrayList<String> alternativeUrls) {
        Log.v(TAG, "action:getMapImage - " + url);
        if (callback == null) {
            Log.e(TAG, "回调接口MapImageCallback为null");
        } else {
            new Thread() {
                @Override
                public void run() {

                    // The download and file write run on a new thread, so the callbacks are
                    // invoked off the calling thread.
                    InputStream is = FroyoHelper.httpGetForStream(url, 3, 2000L, alternativeUrls);
                    if (is == null) {
                        callback.onImageNotReady();
                    } else {
                        String fileId = Global.generateFileId(); // fileId也就是图片名
                        String myCaptureFile = MediaFileManager.getLocalMediaPathfile(fileId);

                        InputStream mapis = is;
                        Bitmap bitmap = BitmapFactory.decodeStream(mapis);
                        BufferedOutputStream bos = null;
                        FileOutputStream fos = null;
                        
                        try {
                            fos = new FileOutputStream(myCaptureFile);
                            bos = new BufferedOutputStream(fos);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                            callback.onImageReady(fileId);
                        } catch (FileNotFoundException e) {
                            callback.onImageNotReady();
                        } catch (IOException e) {
                            // Only an out-of-space message triggers onNoStorageSpace; other
                            // IOExceptions are only logged and no callback is made.
                            if (e.getMessage().trim().equalsIgnoreCase("No space left on device")) {
                                callback.onNoStorageSpace();
                            }
                            Log.w(TAG, "get location image fail: " + e);
                        } finally {
                            // The bitmap is recycled once it has been written; it is never handed
                            // to the callback, only the fileId is.
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                            try {
                                if (bos != null) {
                                    bos.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                                if (mapis != null) {
                                    mapis.close();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }

                }

            }.start();
        }
    }

    public static GeoPoint transferGeo(Location location) {

        return new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
    }

    public static String getBestLocationProvider(LocationManager lm) {
        Criteria mcriteria = new Criteria();
        mcriteria.setAccuracy(Criteria.ACCURACY_FINE); // 精度的范围 设置精度，较精细的结果
        mcriteria.setAltitudeRequired(false); // 是否需要高度信息
        mcriteria.setBearingRequired(false); // 设置是否需要方位信息
        mcriteria.setCostAllowed(true); // 是否允许产生费用 设置允许产生资费
        mcriteria.setPowerRequirement(Criteria.POWER_MEDIUM); // 设置所需的电池供电要求
        // Passing true restricts the choice to enabled providers; the result can be null if none
        // fits.
        return lm.getBestProvider(mcriteria, true);
    }

    // ---- one location lookup for a screen, as the other version's chat screen asks for it

    /** Hears the lookups of a LocationHelper instance and the map images it loads. */
    public interface Callback extends MapImageCallback {
        /** The location asked for under requestCode; null when none could be found. */
        void onLocation(int requestCode, GeoPoint point);
    }

    /** The address of the last location an instance found, null until one is found. */
    public static volatile String address;

    private Context mContext;
    private Callback mCallback;
    private int mAccuracy;
    private boolean mStopped;

    /** A lookup for the screen context, answering callback. */
    public LocationHelper(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /** The accuracy the lookup asks for; the application's location client decides what it gets. */
    public void setAccuracy(int accuracy) {
        mAccuracy = accuracy;
    }

    /**
     * Asks the application's location client (KKApplication.startGetLocation, GPS and network) for
     * the location; callback.onLocation hears it with requestCode, and address is kept.
     */
    public void requestLocation(final int requestCode) {
        mStopped = false;
        com.elvara.android.KKApplication app = (com.elvara.android.KKApplication) mContext.getApplicationContext();
        app.setBaiduLocListener(new com.elvara.android.KKApplication.BaiduLocListener() {
            @Override
            public void onGetBDLocResult(int type, com.baidu.location.BDLocation location, GeoPoint geoPoint) {
                if (mStopped) {
                    return;
                }
                if (location != null && !TextUtils.isEmpty(location.getAddrStr())) {
                    address = location.getAddrStr();
                }
                mCallback.onLocation(requestCode, geoPoint);
            }
        });
        app.startGetLocation();
    }

    /** requestLocation for a network fix; the application's client tries the network first. */
    public void requestNetworkLocation(int requestCode) {
        requestLocation(requestCode);
    }

    /** The lookup's answer, if it has not come yet, is no longer passed on. */
    public void stop() {
        mStopped = true;
    }

    /** Loads the map image of point into a media file; callback hears it (getMapImage). */
    public void loadMapImage(GeoPoint point) {
        getMapImage(point, mCallback);
    }

    /** "lat,lng" of point (transferGeoPoint2String). */
    public static String toGeoString(GeoPoint point) {
        return transferGeoPoint2String(point);
    }

    public interface MapImageCallback {
        void onNoStorageSpace();

        void onImageNotReady();

        void onImageReady(String fileId);
    }

}
