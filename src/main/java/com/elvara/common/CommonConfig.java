package com.elvara.common;

public class CommonConfig {
    public static final int DEFAULT_HEART_BEAT_TIME_OUT = 60;
    public static final int CM_HEART_BEAT_TIME_OUT = 27;
    /**
     * Timeouts here are in milliseconds, for example 16000 is 16 seconds; the heart beat values
     * above are plain second counts.
     */
    public static final int DEFAULT_CONN_TIME_OUT = 16000;
    public static final int LONG_PULL_CONN_TIME_OUT = 70000;
    public static final int DEFAULT_SOCKET_TIME_OUT = 30000;
    public static final boolean IS_HTTPS_ENABLED = false;
    public static final int MAX_CONN_POOL_SIZE = 5;
    public static final int DEFAULT_CONN_PER_ROUTE = 5;
    /**
     * Level 2 is treated as verbose, the most detailed log level.
     */
    public static final int DEFAULT_SUPPORT_LOG_LEVEL = 2; // level:2 : verbose
    public static final int MAX_LOGS_LINE_TO_WRITE_FILE = 200;
    public static final int THUMBNAIL_WIDTH = 90;
    public static final int THUMBNAIL_HEIGHT = 90;

    // 发布模式:true或者测试模式:false，请记得修改！！！！！
    public static boolean IS_PRODUCT_STATE = false;
    // Debug模式
    public static boolean IS_DEBUG_MODE = true;
    // 强制启用Log输出
    public static boolean IS_FORCE_LOG_ENABLED = true;
    // System.out.println Log级别,保留为2
    public static int SYSTEM_LOG_LEVEL = 2;
    // SD 卡 Log 输出级别,保留为2
    public static int SUPPORT_LOG_LEVEL = 2;

    /* Test address */
    public static String IM_TCP_ADDRESS = "im-test.example";
    /**
     * BOSH_URL is built once from the initial IM_TCP_ADDRESS during class initialization;
     * reassigning IM_TCP_ADDRESS later does not change it.
     */
    public static String BOSH_URL = "http://" + IM_TCP_ADDRESS + ":5000";
    public static int IM_TCP_PORT = 6000;   // the default IM TCP port is 5222 in xmpp protocol
    public static int BOSH_WAIT_SECONDS = 60;

    /**
     * The one setting that points the app at a given machine: the system property
     * "elvara.servers" = "tcpHost:port,httpHost:port" (e.g. the stand-ins, "127.0.0.1:9090,
     * 127.0.0.1:9091"). Unset, the app uses the addresses its code names.
     */
    public static String[] getLocalServers() {
        String servers = System.getProperty("elvara.servers");
        return servers == null ? null : servers.trim().split("\\s*,\\s*");
    }

    /**
     * The url with its scheme and host moved to the HTTP server of the setting, if it is set.
     */
    public static String pointAt(String url) {
        String[] servers = getLocalServers();
        if (servers == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return "http://" + servers[1] + (path < 0 ? "" : url.substring(path));
    }
}
