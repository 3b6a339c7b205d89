/*
 * Sends protocol requests as HTTP POST bodies and reports each result through a
 * MultiCommandCallback. send queues each request on a cached thread pool, where the POST runs on
 * the current DefaultHttpClient. The status and the parsed KKResponse then go to a two-thread pool
 * that calls onResponseReceived or onError. Transport failures and missing responses are reported
 * through the same path as status 101 with a null response. close shuts down the client and both
 * pools, after which results are dropped and logged; renewConnector only replaces the client.
 */
package com.elvara.im.conn;

import com.elvara.common.http.HttpClientFactory;
import com.elvara.common.log.Log;
import com.elvara.im.ImConfig;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.KKResponse;
import com.elvara.im.utils.PowerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Use to send command through HTTP
 */
public class HttpConnector extends BaseConnector {
    private static final String TAG = "HttpConnector";

    /**
     * Replaced by renewConnector and set to null by close; send actions read the field when they
     * run, not when they are queued.
     */
    private DefaultHttpClient mHttpClient;
    private final ExecutorService mSendService;
    private final ExecutorService mReceiveService;
    private MultiCommandCallback mConnectorCallback;

    /**
     * Create a http connector with given address
     */
    public HttpConnector(String httpServer, MultiCommandCallback connectorCallback) {
        super(httpServer);
        Log.v(TAG, "Create http connector");
        mServerUrl = httpServer;
        mConnectorCallback = connectorCallback;
        mSendService = Executors.newCachedThreadPool();
        // Up to two callbacks can run at once, so onResponseReceived and onError may run
        // concurrently and out of request order.
        mReceiveService = Executors.newFixedThreadPool(2);
        newHttpClient();
    }

    /**
     * Set a new http client for a new connection
     */
    private void newHttpClient() {
        mHttpClient = HttpClientFactory.newInstance(null);
        // Read timeout of 70 seconds: a POST waiting longer for data fails with an IOException and
        // is reported as status 101.
        mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                70 * 1000);
    }

    /**
     * Stop the connector to perform ops
     */
    @Override
    public void close() {
        if (mHttpClient != null) {
            mHttpClient.getConnectionManager().shutdown();
            mHttpClient = null;
        }
        // shutdownNow interrupts running actions and drops queued ones; later execute calls on
        // these pools are rejected with RejectedExecutionException.
        mSendService.shutdownNow();
        mReceiveService.shutdownNow();
    }

    @Override
    public void renewConnector(boolean force) {
        // force is not read; the client is recreated every time and both executors keep running.
        if (mHttpClient != null) {
            mHttpClient.getConnectionManager().shutdown();
            mHttpClient = null;
        }

        newHttpClient();
    }

    /**
     * Send the command and the actual execution is done in another executor
     */
    @Override
    public synchronized void send(int commandId, int requestId, byte[] request) {
        // Returns at once; commandId and requestId are not used, and the result comes back only
        // through the callback with the original request bytes.
        mSendService.execute(createSendAction(request));
    }

    /**
     * Do log here for more debug
     */
    @Override
    protected void debug(String message, Object... args) {
        // message uses MessageFormat placeholders, e.g. "{0} and {1}" with (1, 2) gives "1 and 2".
        String log = MessageFormat.format(message, args);
        Log.d(TAG, log);
    }

    /**
     * Create a runnable for the callback
     */ 
    private Runnable createResponseAction(final byte[] originalRequest,
            final int respStatus, final KKResponse response) {
        Runnable r = new Runnable() {

            public void run() {
                Log.v(TAG, "=============================");

                // Success needs status 200, a non-null parsed response and no invalid-session
                // flag; anything else, including the 101 from retryAbnormalResponse, goes to
                // onError.
                if (respStatus == 200 && response != null && response.isInvalidSession == false) {
                    // Even it is empty body response, it is good

                    // Notify back
                    mConnectorCallback.onResponseReceived(respStatus, response, originalRequest);
                } else {
                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "=============================");
                        debug("Connector [{0}] bad status: {1} isValid: {2}", 0, respStatus, true);
                        Log.v(TAG, "=============================");
                    }
                    mConnectorCallback.onError(respStatus, response, originalRequest,
                            new Exception("bad http status " + respStatus));
                }
            }
        };

        return r;
    }

    /**
     * Create a runnable to send the given command
     */
    private Runnable createSendAction(final byte[] request) {
        return new Runnable() {
            public void run() {
                String testId = ConnectorID.getNext();

                HttpResponse response = null;

                HttpPost post = new HttpPost(mServerUrl);
                HttpEntity body = new ByteArrayEntity(request);
                post.setEntity(body);

                // In debug mode a per-request id header is added so the request can be matched to
                // the X-testid header logged from the response.
                if (ImConfig.IS_DEBUG_MODE) {
                    post.addHeader("X-atestid", testId);
                    Log.v(TAG, "Request Content Length: " + request.length + ", testid:"
                            + testId);
                    Log.v(TAG, "Post to url: " + mServerUrl);
                }

                // The Host header is fixed, so the server sees this host name even when mServerUrl
                // names a different host or a bare IP.
                post.addHeader("Host", "t.im-gateway.example");

                try {
                    response = mHttpClient.execute(post);

                    PowerUtil.acquireStaticLock(1000);
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "client protocol exception", e);
                    retryAbnormalResponse(request);
                    return;
                } catch (IOException e) {
                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "Execute post io error", e);
                    }

                    // Only for IO errors, the optional connectivity probes run first, on this same
                    // worker thread, before the post is aborted and 101 is reported.
                    tryConnectOther();

                    post.abort();

                    retryAbnormalResponse(request);
                    return;
                } catch (IllegalStateException e) {
                    // This handler does not return: response stays null, so the null check below
                    // reports status 101.
                    post.abort();
                    Log.d(TAG, "Httpclient conn already is shutdown.", e);
                } catch (NullPointerException e) {
                    Log.d(TAG, "NPE when sending request.");
                    post.abort();
                    retryAbnormalResponse(request);
                    return;
                }

                if (null == response) {
                    if (Log.isWarnEnabled()) {
                        Log.d(TAG, "Got NULL response error");
                    }
                    retryAbnormalResponse(request);
                    return;
                }

                final int respStatus = response.getStatusLine().getStatusCode();
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "=============================");
                    if (ImConfig.IS_DEBUG_MODE) {
                        Header h = response.getFirstHeader("X-testid");
                        Log.v(TAG, "Get http response - status:" + respStatus
                                + ((h != null) ? (", testid:" + h.toString()) : ""));
                    } else {
                        Log.v(TAG, "Get http response - status:" + respStatus);
                    }
                }

                // Read the easy and normal one directly here
                KKResponse respContent = null;
                InputStream ins = null;
                try {
                    // getResponse parses the body with the declared length, which is negative when
                    // the server sends none; any failure here leaves respContent null, and the
                    // callback then reports an error.
                    ins = response.getEntity().getContent();
                    respContent = getResponse(respStatus, ins,
                            response.getEntity().getContentLength());

                    // Consuming the rest of the entity lets the client reuse the connection for
                    // the next request.
                    response.getEntity().consumeContent();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Read http response error", e);
                } catch (IOException e) {
                    Log.e(TAG, "Read http response error", e);
                } catch (KKException e) {
                    Log.e(TAG, "Parse response error", e);
                } finally {
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // After close the receive pool is shut down, so the result is dropped here instead
                // of being passed to execute, which would throw.
                if (!mReceiveService.isShutdown()) {
                    // Status 415 produces no callback at all: the body is cleared and the caller
                    // hears neither success nor error for this request.
                    if (respStatus == 415) {
                        if (respContent != null) {
                            respContent.clear();
                        }
                        Log.i(TAG, "Special response from IM Server.  Ignore it. ");
                    } else {
                        mReceiveService.execute(createResponseAction(request, respStatus,
                                respContent));
                    }
                } else {
                    if (respContent != null) {
                        respContent.clear();
                    }
                    respContent = null;
                    Log.d(TAG,
                            "When received response, the executor already has been shutdown.");
                    Log.v(TAG, "Response:" + respContent);
                }
            }
        };

    }

    /**
     * Do retry asynchronously
     */
    private void retryAbnormalResponse(byte[] request) {
        // Nothing is resent here: status 101 with a null response is queued, which
        // createResponseAction routes to onError.
        if (!mReceiveService.isShutdown()) {
            // 101: no response was received
            mReceiveService.execute(createResponseAction(request,
                    101, null));
        } else {
            Log.d(TAG, "When received response, the executor already has been shutdown.");
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Request:" + request.toString());
                Log.v(TAG, "Response: NULL");
            }
        }
    }

    /**
     * Check if we could connect to other place
     */
    private void tryConnectOther() {
        // Runs only when debug mode and the connection-test flag are both on; three fixed external
        // images are fetched and the results are only logged.
        if (ImConfig.IS_DEBUG_MODE && ImConfig.IS_CONN_TEST_ENABLED && mHttpClient != null) {
            HttpGet getTest7x24 = new HttpGet("http://www.7x24.cn/images/v3_logo.gif");

            HttpResponse testResp = null;
            try {
                testResp = mHttpClient.execute(getTest7x24);
            } catch (Exception e) {
                Log.e(TAG, "7x24 connection test: error", e);
            }

            if (testResp != null && testResp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "7x24 connection test: no problem");
            } else {
                Log.d(TAG, "7x24 connection test: other problem");
            }

            HttpGet getTestKkTalk = new HttpGet("http://www.im-gateway.example/images/top_2.png");
            try {
                testResp = mHttpClient.execute(getTestKkTalk);
            } catch (Exception e) {
                Log.e(TAG, "im-gateway connection test", e);
            }

            if (testResp != null && testResp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "im-gateway connection test: no problem");
            } else {
                Log.d(TAG, "im-gateway connection test: other problem");
            }

            HttpGet getTestBaidu = new HttpGet("http://www.baidu.com/img/baidu_sylogo1.gif");
            try {
                testResp = mHttpClient.execute(getTestBaidu);
            } catch (Exception e) {
                Log.e(TAG, "baidu connection test", e);
            }

            if (testResp != null && testResp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "baidu connection test: no problem");
            } else {
                Log.d(TAG, "baidu connection test: other problem");
            }
        }
    }

    @Override
    public long getLastPacketActiveTime() {
        // Returns 0 unconditionally; this connector keeps no packet activity time.
        return 0;
    }
}
