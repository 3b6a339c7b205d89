package com.elvara.common.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Creates the HTTP clients of the app.
 */
public class HttpClientFactory {

    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;

    /**
     * A client that several threads may use at once.
     */
    public static DefaultHttpClient newInstance(final String userAgent) {
        final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
        setTimeouts(client.getParams());
        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        return client;
    }

    /**
     * A client for one request at a time.
     */
    public static DefaultHttpClient newInstanceForSingle() {
        final DefaultHttpClient client = new DefaultHttpClient();
        setTimeouts(client.getParams());
        return client;
    }

    private static void setTimeouts(final HttpParams params) {
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
    }
}
