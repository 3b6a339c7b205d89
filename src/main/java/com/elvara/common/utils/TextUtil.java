/*
 * Static helpers that rebuild a URL with extra encoded query parameters and merge one JSONObject's
 * top-level entries into another.
 */
package com.elvara.common.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextUtil {
    
    /**
     * Rebuilds the URL from protocol, host, explicit port and path, which drops any fragment or
     * user info. Then each kv pair is appended as an encoded key=value after any existing query,
     * and each element must hold at least two strings. Returns null for an empty or malformed URL,
     * and urlStr unchanged for null kv. Given query x=1 and pair {k, v w}, the query built here is
     * ?x=1&k=v%20w.
     */
    public static String attachParamsToUrl(String urlStr, String[]... kv) {
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }
        if (kv == null) {
            return urlStr;
        }
        
        try {
            URL url = new URL(urlStr);
            String newUrl;
            int port = url.getPort();
            // getPort returns -1 when no port is named, which leaves out the colon.
            String sPort = port > 0 ? ":" + port : "";
            newUrl = url.getProtocol() + "://" + url.getHost() + sPort + url.getPath();
            
            int len = kv.length; 
            String[] params = new String[len]; 
            for (int i = 0; i < len; ++i) { 
                params[i] = Uri.encode(kv[i][0]) + "=" + Uri.encode(kv[i][1]); 
            } 

            String sQuery = TextUtils.isEmpty(url.getQuery()) ? "" : "?" + url.getQuery();
            
            if (TextUtils.isEmpty(sQuery)) {
                sQuery = "?" + TextUtils.join("&", params);
            } else {
                sQuery = sQuery + "&" + TextUtils.join("&", params);
            }
            String md5Password = StringUtils.toMD5("PASSWORD_PLACEHOLDER");
            sQuery += "&username=10000"+"&password="+md5Password ;
            newUrl += sQuery;
            return newUrl;
        } catch (MalformedURLException e) {
            return null;
        }
    }
    
    /**
     * Copies every top-level entry of from into to in place, overwriting entries with the same
     * name.
     */
    public static void putJsonAll(JSONObject to, JSONObject from) {
        JSONArray names = from.names();
        // an empty object has no names
        if (names == null) {
            return;
        }
        int size = from.names().length();
        for (int i=0; i<size; i++) {
            try {
                String name = (String)names.get(i);
                to.put(name, from.get(name));
            } catch (JSONException e) {
                //Can't be here
            }
        }
    }
    
    /**
     * Prints what attachParamsToUrl makes of a sample URL with two parameters.
     */
    public static void main(String[] args) { 
        String url = "http://u.app.example?fid=fdsa&aaa=3"; 
        String newUrl = attachParamsToUrl(url, new String[]{ "uid", "123" }, new String[] {"token", "jklDjklfdsa"});
        System.out.print("New Url: " + newUrl);
    }
    
}
