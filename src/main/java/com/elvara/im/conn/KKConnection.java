/*
 * Keeps one persistent socket connection alive on top of the connector made by newConnector, and
 * turns connector callbacks into connection events, login, resends and reconnect scheduling.
 * Outgoing commands go through sendPreLogin into sendInternally, which stamps rid and session id,
 * records resendable commands in mSendingCache and passes bytes to the connector. Commands issued
 * while disconnected wait in mUnconnectedBlockedCommands until onConnected drains them. Errors and
 * heartbeat timeouts lead to retryToNewConnect, which posts mRetryRunning on mHandler after a
 * backoff from mRetryControl. A self-rescheduling heartbeat on the same handler either sends a
 * heartbeat or forces a reconnect when packets stop arriving.
 */
package com.elvara.im.conn;

import android.os.Handler;

import com.elvara.common.CommonPreferences;
import com.elvara.common.log.Log;
import com.elvara.im.ImConfig;
import com.elvara.im.common.EventBus;
import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.req.ComLoginRequestCommand;
import com.elvara.im.protocol.req.HeartBeatRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.ComLoginResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The connection via the persistent TCP socket
 */
public class KKConnection extends BaseConnection implements SingleCommandCallback {

    private static final String TAG = "KKConnection";

    /**
     * Passed to fireFatalError by onError once consecutive connect failures reach their limit; the
     * retry is still scheduled afterwards.
     */
    public static final String FATAL_ERROR_CONNECT_FAILED =  "Failed to connnect tcp server";

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so construction
     * must happen on a looper thread, and both the retry and heartbeat runnables run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Set true only in onConnected and false at the start of every connector error; sendPreLogin
     * queues instead of sending while it is false.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    /**
     * True while a retry is posted; heartBeat does not reschedule itself while it is set.
     */
    private AtomicBoolean mIsRetryingConnect = new AtomicBoolean(false);
    /**
     * Set by disconnectReally and cleared by renewConnector; while true, heartBeat returns at once
     * without rescheduling.
     */
    private boolean mIsDisconnectReally = false;
    private boolean mNeedLongHeartbeat = false;
    /**
     * Holds the previous heartbeat's mode, left unchanged for heartbeats under 2 seconds apart, so
     * a switch from long to short still uses the long timeout once.
     */
    private boolean mIsLastLongHeartbeat = false;
    /**
     * Starts at 0, so the first heartbeat is never treated as quick.
     */
    private long mLastHeartBeatTime;
    
    /**
     * Login (26) and heartbeat (2) commands are never queued here; onConnected issues its own
     * login instead.
     */
    private ConcurrentLinkedQueue<RequestCommand> mUnconnectedBlockedCommands =
            new ConcurrentLinkedQueue<RequestCommand>();

    /**
     * Holds sent commands awaiting a response, looked up by rid or by equality; entries leave on
     * response, on give-up, or when resendQueueCommands drops them.
     */
    private final SendingCache mSendingCache;

    /**
     * Counts consecutive connect failures for codes 110 to 112 and 200; reset only in onConnected.
     */
    private int mRetryWithUnkownHostTimes;

    /**
     * A null credentials argument leaves mCredentials as the superclass set it.
     */
    public KKConnection(EventBus eventBus, Credentials credentials) {
        super(eventBus, null);

        if (credentials != null) {
            mCredentials = credentials;
        }
        mSendingCache = new SendingCache();

        // Starts the heartbeat loop; each heartBeat run reposts itself.
        mHandler.postDelayed(mHeartBeatRunning, 25000L);
    }

    /**
     * Posted only by retryToNewConnect; it clears the pending flag before renewing so the renewal
     * is not treated as an outstanding retry.
     */
    private Runnable mRetryRunning = new Runnable() {
        public void run() {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Run up mRetryRunning");
            }
            mIsRetryingConnect.set(false);
            renewConnector(false);
        }
    };

    /**
     * Set by checkRenewConnectorAbnormal when renewals come too fast while the user is inactive;
     * it blocks renewConnector until the next heartBeat clears it.
     */
    private boolean mIsFoundRenewConnectorAbnormal = false;
    /**
     * Reset to 0 by heartBeat in long mode and by checkLongHeartReceived.
     */
    private int mRecentRenewConnectorTimes = 0;
    private long mLastRenewConnectorAbnormalTime = System.currentTimeMillis();

    /**
     * Passes isRegistered true and isFromAlarmService false, so it always reposts itself unless a
     * retry is pending.
     */
    private Runnable mHeartBeatRunning = new Runnable() {
        public void run() {
            heartBeat(false, true);
        }
    };

    @Override
    public void onError(int errorCode, int rid) {
        Log.d(TAG, "Got connector error. internal code: " + errorCode + " ("
                + Thread.currentThread().getName() + ")");

        // Marked disconnected first so any send during the handling below is queued rather than
        // written to a failed connector.
        mIsConnected.set(false);

        switch (errorCode) {
        case 110:
        case 111:
        case 112:
            // The retry is scheduled before counting, so the fatal error fires on the third
            // consecutive failure, e.g. counts 1, 2, 3.
            retryToNewConnect(false, 0);
            mRetryWithUnkownHostTimes++;
            if (mRetryWithUnkownHostTimes >= 3) {
                fireFatalError(FATAL_ERROR_CONNECT_FAILED);
            }
            break;
        case 113:
        case 120:
        case 130:
        case 131:
        case 140:
        case 141:
            retryToNewConnect(false, 0);
            break;
        case 121:
            if (rid > 0) {
                // Drops the failing rid from the cache so it is not resent, then retries with the
                // error history cleared instead of grown.
                mSendingCache.remove(rid);
            }
            retryToNewConnect(true, 0);
            break;
        case 132:
            // Leaves the connection only marked disconnected; no retry is scheduled.
            break;
        case 200:
            // Here counting happens first and the limit is 4, so the fatal error fires on the
            // fourth consecutive failure before the retry is posted.
            mRetryWithUnkownHostTimes++;
            if (mRetryWithUnkownHostTimes >= 4) {
                fireFatalError(FATAL_ERROR_CONNECT_FAILED);
            }
            retryToNewConnect(false, 0);
            break;
        case 201:
            retryToNewConnect(false, 0);
            break;
        case 202:
            retryToNewConnect(false, 0);
            break;
        case 203:
            // Clears the error history first, so this retry's count restarts from a single
            // increment.
            mRetryControl.clearErrors();
            retryToNewConnect(false, 0);
            break;
        default:
            // Unknown codes schedule no retry, leaving the connection marked disconnected until a
            // heartbeat timeout or renewal.
            Log.d(TAG, "Unexpected: unknown response status code from connector - " + errorCode);
            break;
        }
    }

    @Override
    public void onConnected() {
        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "onConnected");
        }

        // Must be set before draining below, otherwise sendPreLogin would push each polled command
        // straight back into the queue.
        mIsConnected.set(true);
        mRetryWithUnkownHostTimes = 0;
        mIsRetryingConnect.set(false);
        mHandler.removeCallbacks(mRetryRunning);

        fireConnected();
        // Resends cached pre-login commands before the blocked ones; after-login commands wait for
        // onLoggedIn.
        resendQueueCommands(false);

        // Polls until empty, so commands added while draining are also sent.
        while (true) {
            RequestCommand cmd = mUnconnectedBlockedCommands.poll();
            if (cmd == null) {
                break;
            }

            sendPreLogin(cmd);
        }

        // Auto-login needs a stored password; after disconnectReally cleared it, or while
        // mIsNowComLogin2 is set, no login is sent here.
        if (mCredentials != null && mCredentials.getPassword() != null && !mIsNowComLogin2) {
            ComLoginRequestCommand cmdLogin = new ComLoginRequestCommand(mCredentials);
            sendPreLogin(cmdLogin);
        }
    }

    private void onLoggedIn() {
        Log.v(TAG, "action:onLoggedIn");

        // Marks the network available, which lets renewConnector proceed later even when the user
        // is inactive.
        mIsNetworkAvailable = true;
        mRetryControl.clearErrors();

        resendQueueCommands(true);
    }

    @Override
    public boolean isConnected() {
        return mIsConnected.get();
    }

    @Override
    public void onResponseReceived(ResponseCommand responseCommand) {
        // Any response clears the retry flag, so the next heartBeat can reschedule itself.
        mIsRetryingConnect.set(false);
        mCurrentDataTraffic += responseCommand.mLength;

        // If receive the response which sent with the SendingCache
        if (mSendingCache.contains(responseCommand.mRid)) {
            mSendingCache.remove(responseCommand.mRid);

            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Response received - removedRid:" + responseCommand.mRid
                        + ", new Sending Len: " + mSendingCache.size() + " ("
                        + Thread.currentThread().getName() + ")");
            }
        }

        if (Log.isVerboseEnabled()) {
            mSendingCache.printRidInSending();
        }

        int responseCommandValue = responseCommand.mCommand;

        // 26: login response, 36: login2 response
        switch (responseCommandValue) {
        case 26:
        case 36:
            // Only a 26 response calls setLoggedIn; a 36 response just stores the session id.
            // Either way onLoggedIn runs only when a nonzero session id was received.
            if (!responseCommand.isErrorResult()) {
                if (responseCommandValue == 26) {
                    ComLoginResponseCommand comLoginCmd = (ComLoginResponseCommand) responseCommand;
                    mSessionId.set(comLoginCmd.mSid);
                    setLoggedIn();
                } else if (responseCommandValue == 36) {
                    ComLogin2ResponseCommand comLoginCmd = (ComLogin2ResponseCommand) responseCommand;
                    mSessionId.set(comLoginCmd.mSid);
                }

                if (mSessionId.get() == 0) {
                    Log.w(TAG, "Unexpected: Have not get new sessionId after logged in");
                } else {
                    onLoggedIn();
                }
            } else {
                if (responseCommandValue == 26) {
                    // Only error code 102 on a 26 response raises a fatal error; other login
                    // errors are forwarded without further action.
                    if (responseCommand.mErrorCode == 102) {
                        fireFatalError("Fatal error: auth failed");
                    }
                }
            }
            break;
        }

        // Heart beat responses are not forwarded
        if (responseCommandValue != 2) {
            fireCommandReceived(responseCommand);
        }
    }

    @Override
    protected void login(RequestCommand requestCommand, boolean background) {
        // The background flag is ignored; login goes through the same send path as any command.
        Log.v(TAG, "action:login");

        sendPreLogin(requestCommand);
    }

    /**
     * Does nothing; connecting happens through renewConnector and the retry runnable.
     */
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
        Log.v(TAG, "action: disconnect");

        // Resets session and error history but keeps the queues and the heartbeat loop, unlike
        // disconnectReally.
        mSessionId.set(0);
        mRetryControl.clearErrors();
        mConnector.close();
        fireDisconnected("action:disconnect");
    }

    @Override
    public void disconnectReally() {
        Log.v(TAG, "action: disconnectReally");

        mIsDisconnectReally = true;
        if (mCredentials != null) {
            // Clearing the password stops onConnected from logging in automatically on the next
            // connection.
            mCredentials.setPassword(null);
        }
        mUnconnectedBlockedCommands.clear();
        mSessionQueuedCommands.clear();
        mSendingCache.clear();
        disconnect();
    }

    @Override
    public void shutdown() {
        Log.v(TAG, "action: shutdown");

        mSendingCache.clear();
        // Passing null removes every callback and message, stopping both the retry and heartbeat
        // loops.
        mHandler.removeCallbacksAndMessages(null);
        mConnector.shutdown();
    }

    @Override
    public void restartConnection() {
        Log.v(TAG, "action: restartConnection");

        mSendingCache.clear();
        restartConnector();
        renewConnector(false);
    }

    @Override
    public synchronized void sendPreLogin(RequestCommand requestCommand) {
        if (requestCommand == null) {
            Log.w(TAG, "Unexpected: try to send NULL request command");
            return;
        }

        if (mConnector == null) {
            Log.d(TAG, "Unexpected: try to send comamnd while connector is NULL");
            return;
        }

        int commandValue = requestCommand.mCommand;

        if (!mIsConnected.get()) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Network is not connected. Will send the cmd when connected. ");
            }
            // Login and heartbeat requests made while disconnected are discarded rather than
            // queued.
            if (26 != commandValue && 2 != commandValue) {
                mUnconnectedBlockedCommands.add(requestCommand);
            }
            return;
        }

        if (isLoggedIn() && (commandValue == 26 || commandValue == 36)) {
            Log.d(TAG, "Unexpected: Already logged in, no need to login again");
            return;
        }

        if (mSendingCache.contains(requestCommand.mRid)) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "The command already in sending queue by rid:" + requestCommand.mRid);
            }

            return;
        }

        if (mSendingCache.contains(requestCommand)) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "The command is already in sending queue by equals - "
                        + requestCommand.toString());
            }
            mSendingCache.remove(requestCommand);
        }

        sendInternally(requestCommand, false);
    }

    private synchronized void sendInternally(RequestCommand requestCommand, boolean isResend) {

        if (requestCommand == null) {
            Log.d(TAG, "Unexpected: try to send NULL request command");
            return;
        }

        // Commands whose mSendTimes exceeds 2 are dropped and removed from the cache.
        if ( requestCommand.mSendTimes > 2 ) {
            Log.v(TAG, "The command is already trying to send with 3 times.  Give it up");
            mSendingCache.remove(requestCommand.mRid);
            return;
        }

        int newRid = requestCommand.mRid;
        // Rid 0 marks a new command: it gets the next sequence, sender fields and a built body
        // once; resends keep their rid.
        if (newRid == 0) {
            newRid = getNextSequence();
            requestCommand.mFromUid = ImConfig.LOGIN_UID;
            requestCommand.mFromResource = "a";
            requestCommand.buildBody();
        }

        // The current session id is stamped on every send, so commands resent after a new login
        // carry the new session.
        requestCommand.resetRidSid(newRid, mSessionId.get());
        // Resends are already cached, and commands KKCommand.isNoNeedResendCommand reports are
        // never cached, so those are never resent.
        if (!isResend) {
            if( KKCommand.isNoNeedResendCommand(requestCommand.mCommand) == false) {
                mSendingCache.add(requestCommand);
            }
        }

        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "To send command: " + requestCommand.toString() + " ("
                    + Thread.currentThread().getName() + ")");
        }
        try {
            byte[] sendData = requestCommand.getRequestByte();
            // Packets of 10240 bytes or more are dropped and removed from the cache.
            if (sendData.length >= 10240) { // 10240 = 10K
                Log.w(TAG, "NOTE: the packet is larger than 10K. Ignore to send");
                mSendingCache.remove(requestCommand.mRid);
                return;
            }

            mConnector.send(requestCommand.mCommand, requestCommand.mRid, sendData);
            mCurrentDataTraffic += sendData.length;
        } catch (KKException exp) {
            // A build failure only logs; a command already added above stays in the cache.
            Log.d(TAG, "Build request command error. Give up to send", exp);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Send request error", e);
            // A rejected send drops the command and schedules a reconnect.
            mSendingCache.remove(newRid);
            retryToNewConnect(false, 0);
        }
    }

    @Override
    public void removeCommand(RequestCommand requestCommand) {
        mSendingCache.remove(requestCommand);
    }

    @Override
    protected void newConnector() {
        mConnector = new NagaConnector(this);
    }

    private void resendQueueCommands(boolean loggedIn) {
        Log.v(TAG, "action: resendQueueCommands - loggedIn:" + loggedIn);

        // After login, the commands queued for the session are sent before the cached ones are
        // walked.
        if (loggedIn) {
            sendQueuedCommands();
        }

        int preLoginNum = 0;
        int afterLoginNum = 0;

        // re-send the commands
        for (RequestCommand requestCommand : mSendingCache.values()) {
            int commandToSend = requestCommand.mCommand;

            // Cached login commands are always dropped, because each connection sends its own
            // fresh login.
            if (26 == commandToSend || 36 == commandToSend) {
                mSendingCache.remove(requestCommand.mRid);
                continue;
            }

            // Before login only pre-login commands are resent and the rest stay cached; after
            // login heartbeats and login-with commands are dropped and the remaining non-pre-login
            // ones resent.
            if (!loggedIn) {
                if (KKCommand.isPreLoginCommand(commandToSend)) {
                    preLoginNum++;
                    sendInternally(requestCommand, true);
                }
            } else {
                if (2 == commandToSend
                        || KKCommand.isLoginWithCommand(commandToSend)) {
                    mSendingCache.remove(requestCommand.mRid);
                    continue;
                }

                if (!KKCommand.isPreLoginCommand(commandToSend)) {
                    afterLoginNum++;
                    sendInternally(requestCommand, true);
                }
            }
        }
        Log.v(TAG, "Queued Prelogin:" + preLoginNum + ", queued AfterLogin:" + afterLoginNum);
    }

    protected void retryToNewConnect(boolean clearError, long addedRetryWaitTime) {
        // The session is cleared even when no retry is scheduled below.
        mSessionId.set(0);

        // While the connector is already connecting, no retry is posted.
        if (mConnector.isConnecting()) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Don't retryToNewConnect - mConnector.isConnecting:"
                        + mConnector.isConnecting());
            }
            return;
        }

        if (mIsRetryingConnect.get()) {
            mIsRetryingConnect.set(false);
            mHandler.removeCallbacks(mRetryRunning);
            Log.v(TAG, "Already has retryRunning, remove old and use new.");
        }

        mIsRetryingConnect.set(true);

        int erroCount = 0;
        // The history is cleared on request, or for an active user once mRetryControl reports many
        // retries; erroCount then stays 0 and is used only in the log.
        if (clearError || (mIsUserActive && mRetryControl.hasManyRetries())) {
            mRetryControl.clearErrors();
        } else {
            erroCount = mRetryControl.increaseErrorTimes();
        }

        long retryWaitTime = mRetryControl.getRetryWaitTime();

        // For example, a wait of 4000 ms from mRetryControl plus 1000 added posts the retry after
        // 5000 ms.
        retryWaitTime += addedRetryWaitTime;
        if (Log.isDebugEnabled()) {
            Log.d(TAG, "Retry to connect - times:" + erroCount + ", wait time:" + retryWaitTime);
        }

        mHandler.postDelayed(mRetryRunning, retryWaitTime);
    }

    @Override
    public void renewConnector(boolean switchedNetwork) {
        mSessionId.set(0);

        mIsDisconnectReally = false;
        // The abnormal-renewal check is skipped while mIsNowComLogin2 is set.
        if (!mIsNowComLogin2) {
            checkRenewConnectorAbnormal();
        }

        boolean needConnect = false;
        if (mIsUserActive) {
            needConnect = true;
        } else if (mIsNetworkAvailable) {
            needConnect = true;
        }

        // Renewal proceeds only when the user is active or the network is known available, and no
        // abnormal state is flagged.
        if (mIsFoundRenewConnectorAbnormal || !needConnect) {
            return;
        }

        fireDisconnected("renewConnector");

        mIsRetryingConnect.set(false);
        mHandler.removeCallbacks(mRetryRunning);
        super.renewConnector(switchedNetwork);
    }

    private synchronized void checkRenewConnectorAbnormal() {
        long now = System.currentTimeMillis();
        // The window start is reset on both the first and second calls, so the 11th renewal trips
        // the flag if it comes within 60 seconds of the second.
        if (mRecentRenewConnectorTimes <= 1) {
            mLastRenewConnectorAbnormalTime = now;
        }

        mRecentRenewConnectorTimes += 1;

        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "mRecentRenewConnectorTimes:" + mRecentRenewConnectorTimes);
        }

        if (!mIsUserActive && mRecentRenewConnectorTimes > 10) {
            Log.d(TAG, "mRecentRenewConnectorTimes > 10");
            if (now - mLastRenewConnectorAbnormalTime <= 1000 * 60) {
                Log.d(TAG, "Encounter RenewConnectorAbnormal state");
                mIsFoundRenewConnectorAbnormal = true;
            }
        }
    }

    @Override
    public void checkLongHeartReceived() {
        Log.v(TAG, "action:checkLongHeartReceived");

        boolean needLongHeartbeat = false;
        boolean sleepMode = CommonPreferences.isSleepMode();
        // Applies only in sleep mode or when the user is inactive; then silence over 9950 ms
        // resets the renewal counter and retries with errors cleared.
        if (sleepMode || !mIsUserActive) {
            needLongHeartbeat = true;
        }

        if (needLongHeartbeat) {
            long now = System.currentTimeMillis();
            if (now - mConnector.getLastPacketActiveTime() > 9950L) {
                Log.d(TAG,
                        "================ Heartbeat Timeout: check long heart beat overtime");
                mRecentRenewConnectorTimes = 0;
                retryToNewConnect(true, 0);
            }
        }
    }

    @Override
    public void heartBeat(boolean isFromAlarmService, boolean isRegistered) {
        if (mIsDisconnectReally) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Disconnect really, give up heart beat");
            }

            return;
        }

        long now = System.currentTimeMillis();
        boolean isQuickHeartBeat = false;
        // Heartbeats under 2 seconds apart keep mIsLastLongHeartbeat, so a burst of calls cannot
        // wipe the previous mode.
        if (now - mLastHeartBeatTime < 2 * 1000) {
            isQuickHeartBeat = true;
        }
        mLastHeartBeatTime = now;

        boolean sleepMode = CommonPreferences.isSleepMode();

        if (!isQuickHeartBeat) {
            mIsLastLongHeartbeat = mNeedLongHeartbeat;
        }

        mNeedLongHeartbeat = sleepMode || !mIsUserActive;
        // A flagged abnormal state forces long mode and is cleared right here, so it blocks
        // renewals for at most one heartbeat interval.
        mNeedLongHeartbeat = mNeedLongHeartbeat || mIsFoundRenewConnectorAbnormal;
        if (mNeedLongHeartbeat) {
            if (mIsFoundRenewConnectorAbnormal) {
                Log.d(TAG, "Found renewConnector abnormal");
                mIsFoundRenewConnectorAbnormal = false;
            }
            mRecentRenewConnectorTimes = 0;
        }

        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "action: Heart beat checking - sleepMode:" + sleepMode + ", mIsUserActive:"
                    + mIsUserActive + ", quickHeartBeat:" + isQuickHeartBeat
                    + ", mIsLastLongHeartbeat:" + mIsLastLongHeartbeat + ", mNeedLongHeartbeat:"
                    + mNeedLongHeartbeat + ", isFromAlarmService:" + isFromAlarmService);
        }

        boolean isTimeout = false;
        long lastPacketActiveTime = now - mConnector.getLastPacketActiveTime();
        // Long mode, current or previous, allows 605000 ms of silence, short mode 30000 ms; e.g.
        // 40 seconds without a packet times out only in short mode.
        if (mNeedLongHeartbeat || mIsLastLongHeartbeat) {
            if (lastPacketActiveTime > 605000L) {
                isTimeout = true;
            }
        } else {
            if (lastPacketActiveTime > 30000L) {
                isTimeout = true;
            }
        }

        if (isTimeout) {
            Log.d(TAG, "================ Heartbeat Timeout from last packet received time. ");
            retryToNewConnect(false, 0);
        } else {
            sendCommand(new HeartBeatRequestCommand());
        }

        long delayTime = 25000;
        if (mNeedLongHeartbeat) {
            delayTime = 600000;
        }

        // Removing first keeps at most one heartbeat pending on the handler.
        mHandler.removeCallbacks(mHeartBeatRunning);
        if (isRegistered && !mIsRetryingConnect.get()) {
            // Long-mode heartbeats that come from the alarm service are not reposted, so the next
            // one depends on another caller.
            if (!mNeedLongHeartbeat || !isFromAlarmService) {
                mHandler.postDelayed(mHeartBeatRunning, delayTime);
            }
        }

    }
}
