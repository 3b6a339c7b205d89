/*
 * Keeps one long-lived TCP connection to the IM server open and turns its byte stream into
 * response commands. Three single-thread executors split the work. The connect executor runs renew
 * tasks, the send executor writes request bytes, and a receive executor runs a reader loop that is
 * replaced on each reconnect. Tasks reach the connector through weak references and report results
 * through the callback as onConnected, onResponseReceived, or onError with a status code and a
 * request id. The mSocket field is shared by all three, and renew and send both lock the socket
 * object the field holds at that moment.
 */
package com.elvara.im.conn;

import com.elvara.common.CommonPreferences;
import com.elvara.common.helper.ReleaseManager;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.StringUtils;
import com.elvara.common.utils.TimeWatcher;
import com.elvara.im.ImConfig;
import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.KKResponse;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.im.utils.PowerUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;

public class TcpLongConnector extends BaseConnector {
    
    private static final String TAG = "TcpLongConnector";
    
    /**
     * Null until the first renew creates it, which is why send and isConnected check for null;
     * each later renew replaces it with a new Socket.
     */
    private Socket mSocket;
    private InetSocketAddress mServerAddress;
    /**
     * Holds construction time at first, then is set after each successful connect and on every
     * read, and is returned by getLastPacketActiveTime.
     */
    private AtomicLong mLastPacketActiveTime = new AtomicLong(System.currentTimeMillis());
    private SingleCommandCallback mConnectorCallback;
    
    /**
     * Claimed with getAndSet by the renew task and cleared on the connect-failure paths and after
     * success, so a second renew that finds it set gives up.
     */
    private AtomicBoolean mIsConnecting = new AtomicBoolean(false);
    
    private final ExecutorService mConnectService;
    private final ExecutorService mSendService;
    /**
     * Not final because each renew shuts the old pool down and installs a fresh one for the new
     * reader.
     */
    private ExecutorService mRecvService;
    
    /**
     * Status codes passed to onError: 11x for connecting, 12x for sending, 13x for receiving and
     * 14x for parsing responses.
     */
    public static final int STATUS_CNN_UNKNOWN_HOST = 110;
    public static final int STATUS_CNN_REFUSED = 111;
    public static final int STATUS_CNN_TIMEOUT = 112;
    public static final int STATUS_CNN_IO = 113;
    
    public static final int STATUS_SND_IO = 120;
    public static final int STATUS_SND_NOT_CONNECTED = 121;
    
    public static final int STATUS_RCV_IO = 130;
    public static final int STATUS_RCV_TIMEOUT = 131;
    public static final int STATUS_RCV_JUMP_OUT = 132;
    
    public static final int STATUS_RESP_PARSE_ERROR = 140;
    public static final int STATUS_RESP_TIMEOUT = 141;
    
    /**
     * Only builds the executors and does not connect; renewConnector must run before a send can
     * succeed.
     */
    public TcpLongConnector(SingleCommandCallback callback) {
        super(null);
        Log.v(TAG, "Create TcpLongConnector");
        TimeWatcher tw = new TimeWatcher(TAG, "Create Connector");
        mConnectorCallback = callback;
        mConnectService = Executors.newFixedThreadPool(1);
        mSendService = Executors.newFixedThreadPool(1);
        mRecvService = Executors.newFixedThreadPool(1);
        tw.show();
    }
    
    @Override
    public synchronized void renewConnector(boolean isSwitchNetwork) {
        // Renew work is queued on the single connect thread, so requests run one after another in
        // submission order.
        mConnectService.execute(new RenewConnectorThread(this, isSwitchNetwork));
    }
    
    /**
     * The weak reference keeps a queued task from holding the connector alive; if the connector
     * was collected, the task does nothing.
     */
    private static class RenewConnectorThread extends Thread {
        
        private WeakReference<TcpLongConnector> mConnector;
        private boolean mIsSwitchNetwork;
        
        RenewConnectorThread(TcpLongConnector connector, boolean isSwitchNetwork) {
            mConnector = new WeakReference<TcpLongConnector>(connector);
            mIsSwitchNetwork = isSwitchNetwork;
        }
        
        @Override
        public void run() {
            Log.v(TAG, "Current thread name - " + Thread.currentThread().getName());
            // On a network switch only the server list is refreshed, using client version,
            // operator and network type, and the current socket is left as it is.
            if (mIsSwitchNetwork) {
                DynamicServerHelper.resetServerAddresses(ReleaseManager
                        .stringVersion2Long(ImConfig.CLIENT_VERSION),
                        ImConfig.CURRENT_OPERATOR, AndroidUtil
                                .getNetworkTypeName(ImConfig.CURRENT_NETWORK_TYPE));
                TcpLongConnector connector = mConnector.get();
                if (connector != null) {
                    // After the server addresses are reset, report not-connected
                    // instead of reconnecting here.
                    connector.mConnectorCallback.onError(STATUS_SND_NOT_CONNECTED, 0);
                }
            } else {
                renewConnectorInternally();
            }
        }
        
        private void renewConnectorInternally() {
            Log.v(TAG, "action: renewConnectorInternally");
            TcpLongConnector connector = mConnector.get();
            if (connector != null) {
                // Check and claim happen in one atomic step; if the flag was already true, this
                // task returns without touching the socket or the callback.
                if (connector.mIsConnecting.getAndSet(true)) {
                    Log.v(TAG, "Connector is already connecting. Give up.");
                    return;
                }
                
                TimeWatcher tw = new TimeWatcher(TAG, "renewConnector");
                // Marks a first-time connect: the Socket made here is used directly, and the
                // close, executor shutdown, sleep and second Socket creation are skipped.
                boolean nullYet = false;
                if (connector.mSocket == null) {
                    nullYet = true;
                    connector.mSocket = new Socket();
                }
                // SenderThread locks the same object, so a write cannot interleave with teardown
                // and connect on this socket; later senders lock the new socket object assigned
                // inside this block.
                synchronized (connector.mSocket) {
                    if (!nullYet) {
                        if (connector.mSocket != null) {
                            if (Log.isVerboseEnabled()) {
                                Log.v(TAG, "Old socket state - isConnected:"
                                        + connector.mSocket.isConnected() + ", isClosed:"
                                        + connector.mSocket.isClosed() + ". To close the socket.");
                            }
                            // Closing the old socket stops the receiver thread's
                            // blocking read
                            if (!connector.mSocket.isClosed()) {
                                try {
                                    connector.mSocket.close();
                                } catch (IOException ioe) {
                                    Log.d(TAG, "Unexpected: close socket error");
                                }
                            }
                        }
                        if (connector.mRecvService != null) {
                            // Interrupts the old reader; because its socket is already closed, its
                            // read fails with a closed-socket SocketException, which the reader
                            // only logs.
                            connector.mRecvService.shutdownNow();
                        }
                        if (connector.mRecvService != null && !connector.mRecvService.isShutdown()) {
                            Log.d(TAG, "Unexpected: old recv server is not shutdown as expected.");
                        }
                        
                        // Give the receiver's thread time to close the stream
                        // after its 'read()' was interrupted
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            /* Interrupted can be ignored */
                        }
                    }
                    
                    try {
                        if (!nullYet) {
                            // A closed Socket cannot be connected again, so each renew after the
                            // first needs a new instance.
                            connector.mSocket = new Socket();
                        }
                        // Disabling Nagle sends small command packets at once; linger off keeps
                        // close from waiting for unsent data.
                        connector.mSocket.setTcpNoDelay(true);
                        connector.mSocket.setSoLinger(false, 0);
                        
                        // Address is "host" or "host:port"; port defaults to 80
                        String address = ServerAddress.CURRENT_TCP_ADDRESS;
                        int port = 80;
                        
                        // Example: "host:8080" gives i=4, port 8080 and address "host". A colon at
                        // index 0 is not treated as a separator, and an unparsable port keeps 80
                        // while the text after the colon is still dropped.
                        int i = address.indexOf(":");
                        if (i > 0) {
                            String sPort = address.substring(i + 1);
                            try {
                                port = Integer.parseInt(sPort);
                            } catch (Exception e) {
                            }
                            address = address.substring(0, i);
                        }
                        // Built from a host name, the address is resolved here; if resolution
                        // fails it stays unresolved and connect throws UnknownHostException,
                        // handled below.
                        connector.mServerAddress = new InetSocketAddress(address, port);
                        
                        // Waits at most 10 000 ms; expiry throws SocketTimeoutException, reported
                        // as STATUS_CNN_TIMEOUT.
                        connector.mSocket.connect(connector.mServerAddress, 10 * 1000);
                        
                        Log.v(TAG, "=============================");
                        Log.v(TAG, "=============================");
                        Log.v(TAG, "=============================");
                        Log.v(TAG, "KK Socket Port: " + connector.mSocket.getLocalPort());
                        
                    } catch (UnknownHostException uhe) {
                        Log.d(TAG, "Unkown host error", uhe);
                        connector.mIsConnecting.set(false);
                        connector.mConnectorCallback.onError(STATUS_CNN_UNKNOWN_HOST, 0);
                        return;
                    } catch (IOException ioe) {
                        Log.d(TAG, "Connect error", ioe);
                        
                        connector.mIsConnecting.set(false);
                        
                        // Picks a status by exception type and message text, checked in this
                        // order: timeout gives 112, "Host is unresolved" or "No route to host"
                        // gives 110, "Connection refused" gives 111, and anything else gives 113.
                        if (ioe instanceof SocketTimeoutException) {
                            connector.mConnectorCallback.onError(STATUS_CNN_TIMEOUT, 0);
                        } else if (ioe instanceof SocketException
                                && ioe.getMessage().contains("Host is unresolved")) {
                            connector.mConnectorCallback.onError(STATUS_CNN_UNKNOWN_HOST, 0);
                        } else if (ioe instanceof SocketException
                                && ioe.getMessage().contains("No route to host")) {
                            connector.mConnectorCallback.onError(STATUS_CNN_UNKNOWN_HOST, 0);
                        } else if (ioe instanceof ConnectException
                                && ioe.getMessage().contains("Connection refused")) {
                            connector.mConnectorCallback.onError(STATUS_CNN_REFUSED, 0);
                        } else {
                            connector.mConnectorCallback.onError(STATUS_CNN_IO, 0);
                        }
                        return;
                    }
                    
                    // Starts the activity clock at the new connection, so the value is fresh
                    // before any data arrives.
                    connector.mLastPacketActiveTime.set(System.currentTimeMillis());
                    
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "Socket is connected!");
                    Log.v(TAG, "=============================");
                    
                    // The old pool was shut down and cannot accept tasks, so a new single-thread
                    // pool runs the new reader; on a first connect the pool from the constructor
                    // is replaced as well.
                    synchronized (connector.mRecvService) {
                        connector.mRecvService = null;
                        connector.mRecvService = Executors.newFixedThreadPool(1);
                        connector.mRecvService.execute(connector.createReceiver());
                    }
                }
                // Cleared before onConnected, so the callback already sees isConnecting() as
                // false.
                connector.mIsConnecting.set(false);
                tw.show();
                connector.mConnectorCallback.onConnected();
            }
        }
    }
    
    @Override
    public synchronized boolean isConnected() {
        // Socket.isConnected stays true after close, so isClosed is checked as well; a peer that
        // closed its end is not detected here.
        return mSocket == null ? false : mSocket.isConnected() && !mSocket.isClosed();
    }
    
    @Override
    public boolean isConnecting() {
        return mIsConnecting.get();
    }
    
    @Override
    public synchronized void close() {
        // Leaves mSocket set. The reader's read then fails, and a later send passes its
        // isConnected check but fails on write with STATUS_SND_IO.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close socket error", e);
            }
        }
    }
    
    @Override
    public void shutdown() {
        // Closing first makes the reader's read return. Connect and send tasks already queued may
        // still finish, but later renewConnector or send calls throw RejectedExecutionException
        // from execute.
        close();
        mConnectService.shutdown();
        mSendService.shutdown();
        if (mRecvService != null && !mRecvService.isShutdown()) {
            mRecvService.shutdownNow();
        }
    }
    
    /**
     * 作用是创建读取数据的辅助线程
     */
    private Runnable createReceiver() {
        // Each call makes a new reader; only the renew task calls this, after a successful
        // connect.
        return new ReceiverThread(this);
    }
    
    /**
     * Reads the socket in 1024-byte chunks into a buffer that keeps any partial command, and
     * passes complete commands to the callback through filterResponseCommand.
     */
    static class ReceiverThread extends Thread {
        
        private WeakReference<TcpLongConnector> mConnector;
        
        ReceiverThread(TcpLongConnector connector) {
            mConnector = new WeakReference<TcpLongConnector>(connector);
        }
        
        @Override
        public void run() {
            Log.v(TAG, "Running up receiver thread");
            
            TcpLongConnector connector = mConnector.get();
            if (connector != null) {
                ByteArrayBuffer respData = new ByteArrayBuffer(10240);
                int currentLength = 0;
                byte[] buffer = new byte[1024];
                // Keeps the socket present at start so the finally block closes this socket's
                // streams; the loop itself reads connector.mSocket on each pass.
                Socket socket = connector.mSocket;
                try {
                    // TODO Need reconnect?
                    while (connector.mSocket != null
                            && (currentLength = connector.mSocket.getInputStream().read(buffer)) != -1) {
                        if (CommonPreferences.isSleepMode()) {
                            PowerUtil.acquireStaticLock(1000);
                        }
                        // Refreshed on every chunk, including chunks that hold only part of a
                        // command.
                        connector.mLastPacketActiveTime.set(System.currentTimeMillis());
                        
                        if (Log.isVerboseEnabled()) {
                            Log.v(TAG, "Received data - length:" + currentLength + ", port:"
                                    + (connector.mSocket == null ? 0 : connector.mSocket
                                            .getLocalPort()));
                        }
                        
                        // Example: 4 bytes left from the last read plus 1024 new bytes give 1028;
                        // whole commands are taken from the front and the tail is put back.
                        respData.append(buffer, 0, currentLength);
                        
                        byte[] data = respData.toByteArray();
                        // Emptied before the leftover is added again, so no byte is handled twice.
                        respData.clear();
                        
                        // Keep any incomplete trailing command for the next read
                        byte[] restData = filterResponseCommand(data, 0);
                        int restLen = restData.length;
                        if (restLen > 0) {
                            respData.append(restData, 0, restLen);
                        }
                        
                        // A new array on each pass; append already copied the old bytes into
                        // respData.
                        buffer = new byte[1024];
                    }
                    // Reached when read returns -1 because the peer closed its end, or when
                    // mSocket becomes null; either case reports STATUS_RCV_JUMP_OUT.
                    if (Log.isDebugEnabled()) {
                        Log.d(TAG,
                                "NOTE: jump out read circle: cannot read to get stream - port:"
                                        + (connector.mSocket == null ? 0 : connector.mSocket
                                                .getLocalPort()));
                    }
                    respData.clear();
                    connector.mConnectorCallback.onError(STATUS_RCV_JUMP_OUT, 0);
                    
                } catch (IOException ioe) {
                    // Closed-socket messages come from renew or close tearing the socket down, so
                    // they end the reader without onError; other I/O errors report STATUS_RCV_IO.
                    if (ioe instanceof SocketTimeoutException) {
                        Log.d(TAG, "receive read timeout", ioe);
                        connector.mConnectorCallback.onError(STATUS_RCV_TIMEOUT, 0);
                    } else if (ioe instanceof SocketException
                            && (ioe.getMessage().contains("Socket closed"))) {
                        Log.d(TAG, "IOException - Socket closed");
                    } else if (ioe instanceof SocketException
                            && (ioe.getMessage().contains("Socket is closed"))) {
                        Log.d(TAG, "IOException - Socket is closed");
                    } else {
                        Log.d(TAG, "receive io error", ioe);
                        connector.mConnectorCallback.onError(STATUS_RCV_IO, 0);
                    }
                } catch (KKException ne) {
                    Log.d(TAG, "Parse respone command error", ne);
                    connector.mConnectorCallback.onError(STATUS_RESP_PARSE_ERROR, 0);
                } finally {
                    // Closing a socket's input stream closes the socket as well, so after this
                    // isConnected() reports false for it.
                    if (socket != null && !socket.isClosed()) {
                        try {
                            if (!socket.isInputShutdown()) {
                                socket.getInputStream().close();
                            }
                            if (!socket.isOutputShutdown()) {
                                socket.getOutputStream().close();
                            }
                        } catch (IOException ioe) {
                            Log.d(TAG, "Close socket stream error", ioe);
                        }
                    }
                }
            }
        }
        
        /**
         * 该函数用第一个参数动态过滤收到的数据，递归处理其中的完整命令。
         * 
         * @return 返回剩下的数据
         * @throws KKException
         */
        protected byte[] filterResponseCommand(byte[] data, int index) throws KKException {
            // index only counts recursion depth for the log and is incremented only when verbose
            // logging is on.
            int dataLength = data.length;
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "=============================");
                Log.v(TAG, "action: filterResponseCommand - " + (++index));
            }
            // Length, version and command id are read from a 6-byte header; shorter data is
            // returned unchanged to wait for more bytes.
            if (dataLength >= 6) {
                TcpLongConnector connector = mConnector.get();
                if (connector == null) {
                    throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
                }
                
                int commandLength = KKCommand.getCommandLength(data);
                int commandVersion = KKCommand.getCommandVersion(data);
                int commandId = KKCommand.getCommand(data);
                
                // A declared length under 6 could never consume its own header, so the stream is
                // treated as corrupt and the reader ends.
                if (commandLength < 6) {
                    Log.d(TAG, "Invalid command length. Need reconnect - command:" + commandId
                            + ", commandVersion:" + commandVersion + ", commandLength:"
                            + commandLength);
                    throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
                }
                
                // A partial command is kept for the next read unless its header looks bogus: an
                // unknown id, a version above 10, or more than 10240 bytes buffered without
                // completing. Example: a header declaring 300 bytes with 120 present, a valid id
                // and version 1 returns those 120 bytes.
                if (dataLength < commandLength) {
                    // 如果剩余数据长度大于最大包长度或不是一个有效的命令，则抛出异常
                    if (!KKCommand.isValidCommand(commandId)
                            || commandVersion > 10
                            || dataLength > 10240) {
                        Log.d(TAG, "Invalid command. Need reconnect - command:" + commandId
                                + ", commandVersion:" + commandVersion + ", commandLength:"
                                + commandLength);
                        throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
                    }
                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "Data length is less than command length" + " - command:"
                                + commandId + ", commandVersion:" + commandVersion
                                + ", commandLength:" + commandLength);
                    }
                } else {
                    // 如果当前数据的长度不小于一个命令的长度，则转化成对应格式的对象，并解析data内容。
                    byte[] commandData = new byte[commandLength];
                    System.arraycopy(data, 0, commandData, 0, commandLength);
                    
                    ResponseCommand respCommand = KKResponse.buildOne(commandData, true);
                    // Runs on the reader thread, so a slow handler delays further reads from the
                    // socket.
                    connector.mConnectorCallback.onResponseReceived(respCommand);
                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "Response command data length: " + commandData.length);
                    }
                    
                    int restLen = dataLength - commandLength;
                    byte[] restData = new byte[restLen];
                    System.arraycopy(data, commandLength, restData, 0, restLen);
                    // Example: 1030 bytes holding a 1000-byte command leave 30, which are parsed
                    // by recursion; a 4-byte rest is returned at once. The depth equals the number
                    // of commands in one chunk.
                    if (restLen >= 6) {
                        restData = filterResponseCommand(restData, index);
                    }
                    data = restData;
                }
            }
            
            return data;
        }
    }
    
    @Override
    public void send(int command, int rid, byte[] request) {
        // Requests are written in submission order on the single send thread, and each failure
        // reaches onError with the request's rid.
        mSendService.execute(createSendAction(command, rid, request));
    }
    
    private Runnable createSendAction(int command, int rid, byte[] request) {
        return new SenderThread(this, command, rid, request);
    }
    
    private static class SenderThread extends Thread {
        private int rid;
        private byte[] request;
        private WeakReference<TcpLongConnector> mConnector;
        
        SenderThread(TcpLongConnector connector, int command, int rid, byte[] request) {
            mConnector = new WeakReference<TcpLongConnector>(connector);
            this.rid = rid;
            this.request = request;
        }
        
        @Override
        public void run() {
            TcpLongConnector connector = mConnector.get();
            if (connector != null) {
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "Request Content Length: " + request.length + ", rid:" + rid
                            + ", testid:" + ConnectorID.getNext());
                    Log.v(TAG, "Send Request: " + StringUtils.toHexLog(request));
                }
                // Null means renew has never run. The request is not queued or retried;
                // STATUS_SND_NOT_CONNECTED is reported and the bytes are dropped.
                if (connector.mSocket == null) {
                    Log.v(TAG, "Socket is NULL yet. ");
                    connector.mConnectorCallback.onError(STATUS_SND_NOT_CONNECTED, rid);
                } else {
                    // This is the lock renew holds while tearing down and connecting.
                    // Socket.isConnected stays true after close, so a closed socket passes the
                    // check below and fails on write with STATUS_SND_IO.
                    synchronized (connector.mSocket) {
                        if (!connector.mSocket.isConnected()) {
                            Log.v(TAG, "Not connected when trying to send command");
                            connector.mConnectorCallback.onError(STATUS_SND_NOT_CONNECTED, rid);
                        } else {
                            try {
                                connector.mSocket.getOutputStream().write(request);
                                connector.mSocket.getOutputStream().flush();
                            } catch (IOException e) {
                                Log.d(TAG, "Send data error", e);
                                connector.mConnectorCallback.onError(STATUS_SND_IO, rid);
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public long getLastPacketActiveTime() {
        // Milliseconds of the last read or successful connect, or of construction if neither has
        // happened.
        return mLastPacketActiveTime.get();
    }
}
