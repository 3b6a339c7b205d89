/*
 * Builds and opens the app's web pages in WebViews. buildDefaultWebappUrl gathers language,
 * server, rate, version, channel, location and OS values, and hands them to attachParamsToUrl,
 * which rebuilds the URL with those values added plus uid and token. buildPreloadWebapps and
 * startWebApp send the resulting URLs to WebViews or to WebAppActivity. The two settings methods
 * configure a WebView and must run before it loads a page.
 */
package com.elvara.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.activity.WebAppActivity;
import com.elvara.android.components.KKWebChromeClient;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.components.KKWebViewClient;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.helper.ReleaseManager;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.conn.ServerAddress;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WebHelper {
    private final static String TAG = "WebHelper";

    private static final String[] PRELOAD_WEBAPP_URLS = { ServerAddress.getAppServer() + "/vip.html",
            ServerAddress.getAppServer() + "/kmoney.html", };

    public static WebView[] buildPreloadWebapps(Activity activity) {
        int length = PRELOAD_WEBAPP_URLS.length;
        // At most three pages are preloaded, matching the three slots in webViewResIds; the list
        // currently has two URLs, so two WebViews are returned.
        if (length > 3) {
            length = 3;
        }

        WebView[] webViews = new WebView[length];
        int[] webViewResIds = new int[3];

        for (int i = 0; i < length; i++) {
            String url = buildDefaultWebappUrl(activity, PRELOAD_WEBAPP_URLS[i], 0);
            // the built url carries the auth token, so only the original url is logged
            Log.v(TAG, "Preload webview url: " + PRELOAD_WEBAPP_URLS[i]);

            // Each WebView is found by the resource id at the same index as its URL.
            WebView webView = (WebView) activity.findViewById(webViewResIds[i]);
            // Settings, clients and the script bridge are all applied before loadUrl, so the first
            // load already runs with JavaScript, storage and caching enabled.
            setDefaultWebviewSettings(webView);
            setAppCacheWebviewSettings(activity, webView);
            webView.setWebChromeClient(new KKWebChromeClient(activity, null));
            webView.setWebViewClient(new KKWebViewClient(activity));
            // Page scripts reach the KKWebViewCallback object under the global name "kktalk".
            webView.addJavascriptInterface(new KKWebViewCallback(activity), "kktalk");
            webView.loadUrl(url);
            webViews[i] = webView;
        }
        return webViews;
    }

    // 组装默认的WebApp的url
    // 目前补充了 lang、appId、appServer、rate、clientVersion、channel、lat、lng、osVersion、os字段
    public static String buildDefaultWebappUrl(Context context, String originalWebappUrl, int appId) {
        // A null server address is sent as an empty appServer value rather than the text "null".
        String appServer = ServerAddress.CURRENT_HTTP_ADDRESS == null ? "" : ServerAddress.CURRENT_HTTP_ADDRESS;
        GeoPoint geoPoint = KKPreferenceManager.getOverallLastestLocationGeo();
        double[] latlng = LocationHelper.getLatAndLngByGeo(geoPoint);
        // With no known location, lat and lng are sent as 0.0 and 0.0.
        if (latlng == null) {
            latlng = new double[] { 0, 0 };
        }

        // Passing true makes attachParamsToUrl also append uid and token after these ten fields.
        return attachParamsToUrl(true, originalWebappUrl,
                new String[] { "lang", Common.getLanguage(context) },
                new String[] { "appId", String.valueOf(appId) },
                new String[] { "appServer", appServer },
                new String[] { "rate", String.valueOf(Global.getKBRate()) },
                new String[] { "clientVersion", "" + ReleaseManager.stringVersion2Long("4.8.2") },
                new String[] { "channel", Config.SOURCE },
                new String[] { "lat", latlng[0] + "" },
                new String[] { "lng", latlng[1] + "" },
                new String[] { "osVersion", String.valueOf(AndroidUtil.getCurrentSdkVersion()) },
                new String[] { "os", "a" }
                );
    }

    // 启动Activity页面
    public static void startWebApp(Context context, int appId, boolean isFullScreen, String name, String url) {
        Log.v(TAG, "action:startWebApp - " + url);
        
        // An empty URL, or the literal text "undefined" in any letter case, falls back to the app
        // server plus the app id. For example, appId 12 opens "<appServer>/12".
        if(SU.isEmpty(url) || "undefined".equalsIgnoreCase(url)) {
            url = ServerAddress.getAppServer() + "/" + appId;
        }
        
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("isFullScreen", isFullScreen);
        intent.putExtra("name", name);
        intent.putExtra("appId", appId);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void startWebAppWithPath(Context context, int appId, boolean isFullScreen, String name, String path) {
        // The path is joined without a separator, so it needs its own leading slash.
        String url = ServerAddress.getAppServer() + path;
        startWebApp(context, appId, isFullScreen, name, url);
    }

    // 设置默认的webview内容
    public static void setDefaultWebviewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        // JavaScript is turned on here because the preloaded pages call the "kktalk" bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    // 清除webview残留的东西
    public static void clearWebViewAbsolutely(WebView webView) {
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearView();
        webView.clearSslPreferences();
        webView.clearDisappearingChildren();
        webView.clearFocus();
        webView.clearFormData();
        webView.clearMatches();
    }

    // 设置webview的cache模式
    public static void setAppCacheWebviewSettings(Context context, WebView webView) {
        WebSettings webSettings = webView.getSettings();

        // path = /data/data/公司包名/databases/kk_talk.db
        webSettings.setAllowFileAccess(true); // 启用或禁止WebView访问文件数据
        webSettings.setDomStorageEnabled(true); // 设置是否启用了DOM存储API。默认false

        // The WebView database path is the folder that holds kk_talk.db, not the file itself.
        // Geolocation data is stored in the same folder.
        String databaseDirPath = context.getDatabasePath("kk_talk.db").getParent(); // path
                                                                                    // =
                                                                                    // /data/data/公司包名/databases/
        webSettings.setDatabaseEnabled(true); // 设置是否启用数据库。默认false
        webSettings.setDatabasePath(databaseDirPath);

        // 设置是否支持地图功能
        webSettings.setGeolocationEnabled(true);
        // 设置地图数据库路径
        webSettings.setGeolocationDatabasePath(databaseDirPath);

        // 设置Appcache缓存目录
        String cacheDirPath = context.getCacheDir().getAbsolutePath();
        // 设置APP缓存可用
        webSettings.setAppCacheEnabled(true);
        // 设置 Application Caches 缓存目录的最大容量
        webSettings.setAppCacheMaxSize(1024 * 1024 * 2);
        // 设置 Application Caches 缓存目录
        webSettings.setAppCachePath(cacheDirPath);

        // LOAD_DEFAULT uses cached resources only while the HTTP cache headers allow it.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    // 拼接url参数（使用方法：attachParamsToUrl(false, "http://host.example", new
    // String[]{"k","v"}, new String[]{"k","v"});）
    public static String attachParamsToUrl(boolean isNeedPostInfo, String url, String[]... params) {
        // An empty or null URL gives null. A null params array returns the URL unchanged, and then
        // no uid or token is added even when isNeedPostInfo is true.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (params == null) {
            return url;
        }

        try {
            URL urlObject = new URL(url);
            int port = urlObject.getPort();
            // getPort returns -1 when the URL has no explicit port, so the port is left out. Any
            // user info in the URL is also dropped when it is rebuilt.
            String p = port > 0 ? ":" + port : "";
            String portUrl = urlObject.getProtocol() + "://" + urlObject.getHost() + p + urlObject.getPath();

            int size = params.length;
            String[] kvs = new String[size];
            for (int i = 0; i < size; i++) {
                String[] kv = params[i];
                // Each entry must hold a key at index 0 and a value at index 1. Only the value is
                // URL-encoded, after emptyStringIfNull is applied, and the key is inserted as
                // given.
                kvs[i] = new StringBuilder().append(kv[0]).append("=")
                        .append(URLEncoder.encode(StringUtils.emptyStringIfNull(kv[1]), "UTF-8")).toString();
            }

            String query = TextUtils.isEmpty(urlObject.getQuery()) ? "" : "?" + urlObject.getQuery();
            if (TextUtils.isEmpty(query)) {
                query = "?" + TextUtils.join("&", kvs);
            } else {
                query += "&" + TextUtils.join("&", kvs);
            }

            // The token is URL-encoded but the uid is appended as is.
            if (isNeedPostInfo) {
                query += "&uid=" + Global.getCommonUid();
                query += "&token=" + URLEncoder.encode(StringUtils.emptyStringIfNull(Global.getWebAppToken()), "UTF-8");
            }

            // The fragment is re-attached after the query so that it stays at the end of the URL.
            String ref = urlObject.getRef();
            return portUrl + query + (ref == null ? "" : "#" + ref);
        } catch (MalformedURLException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
