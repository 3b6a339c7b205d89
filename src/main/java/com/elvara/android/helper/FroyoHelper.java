/*
 * Wraps Apache HttpClient in retrying GET and POST helpers for the app's servers. The string calls
 * (httpSimpleGet and both httpSimplePost overloads) build a request, may add uid and token values
 * from Global, and hand it to httpSimpleRequest. That method turns the outcome into the response
 * body or one of the sentinel strings, and isResponseOk checks for those. The byte-array httpGet
 * returns null on any failure and can switch to a backup server between attempts; httpGetForStream
 * and downloadPlazaData are built on it. Each attempt gets its client from getHttpClient, and
 * connection failures are reported to ServerAddress failure counters.
 */
package com.elvara.android.helper;

import com.elvara.android.Global;
import com.elvara.android.activity.BindMailBoxActivity;
import com.elvara.android.utils.SU;
import com.elvara.common.http.HttpClientFactory;
import com.elvara.common.log.Log;
import com.elvara.common.utils.FileUtil;
import com.elvara.im.conn.ServerAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FroyoHelper {
    private static final String TAG = "FroyoHelper";
    
    /**
     * These sentinels are returned in place of a body and are checked with equals, so a real body
     * whose text matches one of them exactly would be read as a failure.
     */
    public static final String SERVER_FAILED = "<<failed>>";
    public static final String ERROR = "<<error>>";
    public static final String FAILED_WITH_RETRIES = "<<failed_with_retries>>";
    /**
     * Set to true by every getHttpClient call and never set back to false in this class.
     */
    public static boolean shouldShutdownConnection = false;
    
    public static void init() {
    }
    
    /**
     * Called once per attempt, so each retry executes on whatever client the factory hands back at
     * that moment.
     */
    public static DefaultHttpClient getHttpClient() {
        shouldShutdownConnection = true;
        return HttpClientFactory.newInstanceForSingle();
    }
    
    public static boolean isResponseOk(final String respStr) {
        // Only the three sentinels are rejected; any other value, null included, gives true.
        return !SERVER_FAILED.equals(respStr) && !ERROR.equals(respStr)
                && !FAILED_WITH_RETRIES.equals(respStr);
    }
    
    public static String httpSimpleGet(String url, int maxAttempts, long attemptIntervalMs,
            boolean withAuth) {
        // A null or empty url returns null before anything is logged or sent.
        if (SU.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        // logged without the auth parameters so the token stays out of the log
        String urlForLog = url;
        if (withAuth) {
            // The auth values are joined with '&', so with withAuth the url must already hold a
            // query string for the parameters to parse.
            url = url + "&uid=" + Global.getCommonUid() + "&token=" + Global.generateAfterLoginToken();
        }

        if (Log.isVerboseEnabled())
            Log.v(TAG, "action:httpSimpleGet - " + urlForLog);
        HttpGet getMethod = new HttpGet(url);
        // The url passed here includes the auth values and is used only to record connection
        // failures against that server.
        return httpSimpleRequest(getMethod, url, maxAttempts, attemptIntervalMs);
    }
    
    public static String httpSimplePost(String url, ArrayList<BasicNameValuePair> postData,
            int maxAttempts, long attemptIntervalMs, boolean withAuth) {
        if (Log.isVerboseEnabled())
            Log.v(TAG, "action:httpSimplePost - " + url);
        // The url is logged before the empty check, so even an empty url is logged when verbose
        // logging is on.
        if (SU.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        if (null == postData) {
            // A null list is replaced with a new one. A list the caller passes in is changed in
            // place, because the auth pairs are appended to it.
            postData = new ArrayList<BasicNameValuePair>();
        }

        // if need auth and user not set it, we will add it automatically
        if (withAuth && !isTokenAuthExist(postData)) {
            // Only a "token" name counts as existing auth, so a list that has "uid" but no "token"
            // ends up with two uid pairs.
            String uid = "" + Global.getCommonUid();
            postData.add(new BasicNameValuePair("uid", uid));
            postData.add(new BasicNameValuePair("token", Global.generateAfterLoginToken()));
        }
        
        HttpPost postMethod = new HttpPost(url);
        try {
            // If UTF-8 encoding fails, the exception is swallowed and the request goes out with no
            // body.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
            postMethod.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // discard
        }
        return httpSimpleRequest(postMethod, url, maxAttempts, attemptIntervalMs);
    }
    
    /**
     * Sends jsonData as the raw request body and adds no uid or token, whatever the caller's login
     * state.
     */
    public static String httpSimplePost(String url, String jsonData, int maxAttempts,
            long attemptIntervalMs) {
        if (Log.isVerboseEnabled())
            Log.v(TAG, "action:httpSimplePost - " + url);
        if (SU.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        
        HttpPost postMethod = new HttpPost(url);
        try {
            StringEntity entity = new StringEntity(jsonData, HTTP.UTF_8);
            postMethod.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            // discard
        }
        return httpSimpleRequest(postMethod, url, maxAttempts, attemptIntervalMs);
    }

    /**
     * Returns the response body on success, SERVER_FAILED or ERROR on a failure
     * status, FAILED_WITH_RETRIES when no response came after all attempts, and
     * null for an unhandled 4xx status.
     */
    private static String httpSimpleRequest(HttpRequestBase method, String url, int maxAttempts,
            long attemptIntervalMs) {
        // checkout params
        if (maxAttempts < 1 || maxAttempts > 10)
            maxAttempts = 1;
        // As with maxAttempts, an out-of-range value is reset to a default rather than clamped.
        // For example, 100 ms or 90000 ms becomes 2000, and maxAttempts 0 or 15 becomes 1.
        if (attemptIntervalMs < 200 || attemptIntervalMs > 60000)
            attemptIntervalMs = 2000;

        HttpResponse httpResponse;
        String respStr = null;
        int nAttempts = 0;
        // Only an exception or a missing status line leads to another attempt. Any received status
        // returns at once, and the same request object is executed again on each retry.
        do {
            boolean hasStatus = false;
            httpResponse = null;
            try {
                // Execute HTTP request
                httpResponse = getHttpClient().execute(method);
                hasStatus = httpResponse != null && httpResponse.getStatusLine() != null;
            } catch (Exception e) {
                Log.d(TAG, "http post io/clientProtocol error", e);
                // Only a refused connection or an unresolved host counts against the server;
                // timeouts and other IO errors are just logged.
                if (e instanceof HttpHostConnectException) {
                    ServerAddress.increaseMemoryFailed(url);
                } else if (e instanceof UnknownHostException) {
                    ServerAddress.increaseMemoryFailed(url);
                }
            }

            if (hasStatus) {
                StatusLine status = httpResponse.getStatusLine();
                int resStatusCode = status.getStatusCode();
                // Any 2xx code is a success. The whole entity is read into a string, and the
                // finally block consumes what remains so the connection can be released.
                if (resStatusCode >= 200 && resStatusCode < 300) {
                    Log.v(TAG, "Succeed to get response");
                    try {
                        respStr = EntityUtils.toString(httpResponse.getEntity());
                        if (respStr == null) {
                            Log.d(TAG, "Unexpected: server responsed NULL");
                            respStr = ERROR;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Parse response error", e);
                        respStr = ERROR;
                    } finally {
                        if (httpResponse != null && httpResponse.getEntity() != null) {
                            try {
                                httpResponse.getEntity().consumeContent();
                            } catch (IOException e) {
                                Log.w(TAG, "consumeContent error", e);
                            }
                        }
                    }
                    return respStr;
                } else if (resStatusCode >= 400 && resStatusCode < 500) {
                    // A 400 maps to SERVER_FAILED, while 401, 404, 406, 408 and 409 map to ERROR,
                    // so callers can tell a rejected request apart from other failures.
                    if (400 == resStatusCode) {
                        Log.d(TAG, "Server response failure:400 - " + method.getURI().getPath());
                        return SERVER_FAILED;
                    } else if (401 == resStatusCode) {
                        Log.w(TAG, "Request not authorized:401 - " + method.getURI().getPath());
                        return ERROR;
                    } else if (404 == resStatusCode) {
                        Log.w(TAG, "Request path does not exist: 404 - " + method.getURI().getPath());
                        return ERROR;
                    } else if (406 == resStatusCode) {
                        Log.w(TAG, "not acceptable:406 - " + method.getURI().getPath());
                        return ERROR;
                    } else if (408 == resStatusCode) {
                        Log.w(TAG, "request timeout:408 - " + method.getURI().getPath());
                        return ERROR;
                    } else if (409 == resStatusCode) {
                        // Besides returning ERROR, a 409 stores the code in a static field of
                        // BindMailBoxActivity for that screen to read.
                        BindMailBoxActivity.recordRequestCode = resStatusCode;
                        Log.w(TAG, "conflict:409 - " + method.getURI().getPath());
                        respStr = ERROR;
                    }
                    // Any other 4xx code, for example 403, leaves respStr as null, so null is
                    // returned.
                    return respStr;
                } else if (resStatusCode >= 500 && resStatusCode < 600) {
                    Log.d(TAG, "Server error - " + resStatusCode);
                    return ERROR;
                } else {
                    Log.d(TAG, "Other wrong response status - " + resStatusCode);
                    return ERROR;
                }
            }

            // With maxAttempts 3, the thread sleeps after the first and second failed attempts,
            // and a third failure aborts the request and returns FAILED_WITH_RETRIES.
            if (++nAttempts < maxAttempts) {
                try {
                    Thread.sleep(attemptIntervalMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by sleep, so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    method.abort();
                    return FAILED_WITH_RETRIES;
                }
            } else {
                method.abort();
                return FAILED_WITH_RETRIES;
            }
        } while (true);
    }

    /**
     * Matches only the exact, case-sensitive name "token"; the value is not checked.
     */
    private static boolean isTokenAuthExist(ArrayList<BasicNameValuePair> postData) {
        Iterator<BasicNameValuePair> iter = postData.iterator();
        while (iter != null && iter.hasNext()) {
            BasicNameValuePair param = iter.next();
            if ("token".equals(param.getName())) {
                return true;
            }
        }
        return false;
    }

    public static InputStream httpGetForStream(String url, int maxAttempts, long attemptIntervalMs,
            ArrayList<String> backupUrls) {
        byte[] data = httpGet(url, maxAttempts, attemptIntervalMs, backupUrls);
        // The whole download is already in memory, and the stream just wraps that array; null
        // passes through unchanged.
        return data == null ? null : new ByteArrayInputStream(data);
    }
    
    public static byte[] httpGet(String url, int maxAttempts, long attemptIntervalMs) {
        return httpGet(url, maxAttempts, attemptIntervalMs, null);
    }
    
    /**
     * Unlike httpSimpleRequest, this returns null on every failure rather than a sentinel, and it
     * treats only status 200 as success.
     */
    public static byte[] httpGet(String url, int maxAttempts, long attemptIntervalMs,
            ArrayList<String> backupUrls) {
        if (SU.isEmpty(url)) {
            return null;
        }
        // checkout params
        if (maxAttempts < 1 || maxAttempts > 10)
            maxAttempts = 1;
        if (attemptIntervalMs < 200 || attemptIntervalMs > 60000)
            attemptIntervalMs = 2000;

        if (Log.isVerboseEnabled())
            Log.v(TAG, "action:httpGet - " + url);
        HttpGet method = new HttpGet(url);

        HttpResponse httpResponse;
        Header contentHeader;
        String valueStr;
        int contentLen;
        byte[] bytes;
        int nAttempts = 0;
        do {
            boolean hasStatus = false;
            httpResponse = null;
            try {
                // Execute HTTP Get Request
                httpResponse = getHttpClient().execute(method);
                hasStatus = httpResponse != null && httpResponse.getStatusLine() != null;
            } catch (Exception e) {
                Log.d(TAG, "http get io error", e);
                // Every exception from execute counts as a persistent failure of the current url,
                // whatever its type.
                ServerAddress.increasePersistentFailed(url);
            }

            if (hasStatus) {
                StatusLine status = httpResponse.getStatusLine();
                int resStatusCode = status.getStatusCode();
                if (200 == resStatusCode) {
                    try {
                        if (httpResponse.getEntity() == null) {
                            Log.d(TAG, "Unexpected: server responsed NULL");
                            return null;
                        }

                        contentHeader = httpResponse.getFirstHeader("Content-Length");
                        valueStr = (contentHeader != null) ? contentHeader.getValue() : null;
                        // A missing Content-Length gives 0, so the length check below always
                        // passes. A non-numeric value throws NumberFormatException, which is
                        // caught below and yields null.
                        contentLen = valueStr != null ? Integer.parseInt(valueStr) : 0;
                        bytes = EntityUtils.toByteArray(httpResponse.getEntity());
                        if (bytes == null || bytes.length == 0) {
                            Log.w(TAG, "Unexpected: downloaded bytes content length is 0");
                            return null;
                        }

                        // A short body is treated as a failed download. For example, a header of
                        // 1000 with 800 bytes read returns null.
                        if (bytes.length < contentLen) {
                            Log.d(TAG, "Download bytes failed. Got bytes len < header content length.");
                            return null;
                        }
                        return bytes;
                    } catch (Exception e) {
                        Log.d(TAG, "Parse response error", e);
                        return null;
                    } finally {
                        try {
                            httpResponse.getEntity().consumeContent();
                        } catch (Exception e) {
                            Log.e(TAG, "consumeContent error", e);
                        }
                    }
                } else if (400 == resStatusCode) {
                    Log.d(TAG, "server response failure");
                    return null;
                } else if (404 == resStatusCode) {
                    Log.d(TAG, "Request path does not exist: 404");
                    return null;
                } else {
                    Log.d(TAG, "Other wrong response status - " + resStatusCode);
                    return null;
                }
            }

            if (++nAttempts < maxAttempts) {
                try {
                    // When backups are given, before each sleep the url is replaced by the server
                    // ServerAddress currently ranks best, the old request is aborted and a new one
                    // is built. Without backups, the same request is retried.
                    if (null != backupUrls) {
                        url = ServerAddress.getPersistentBestServer(backupUrls);
                        if (Log.isVerboseEnabled())
                            Log.v(TAG, "action:httpGet - " + url);
                        method.abort();
                        method = new HttpGet(url);
                    }
                    Thread.sleep(attemptIntervalMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    method.abort();
                    return null;
                }
            } else {
                method.abort();
                return null;
            }
        } while (true);
    }

    /**
     * Download plaza.zip file and extract to plaza dir
     */
    public static boolean downloadPlazaData(String url) {
        // get and unzip data
        byte[] data = FroyoHelper.httpGet(url, 3, 10000);
        if (data != null && data.length > 0) {
            Log.v(TAG, "Succeed to download plaza.  Delete old dir firstly");

            // first delete older plaza dir
            File plazaDir = new File(Global.PLAZA_PATH);
            if (plazaDir.exists()) {
                // The old contents are deleted only after a non-empty download, so a failed
                // download leaves the current plaza data in place.
                FileUtil.deleteFilesInDir(plazaDir);
            } else {
                Log.d(TAG, "Data plaza dir does not exist yet");
            }

            Log.v(TAG, "Now unzip plaza.zip");
            InputStream is = new ByteArrayInputStream(data);
            FileUtil.unzipStream(is, Global.PLAZA_PATH);
            return true;
        } else {// get data failed
            return false;
        }
    }
}
