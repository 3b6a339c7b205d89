/*
 * Runs a request/response loop over an HttpConnector. Commands are gathered into one KKRequest
 * body and sent through mConnector by sendFinally. Each answer or failure comes back through
 * onResponseReceived or onError, and these usually call continueConnection to send the next body,
 * which keeps a request pending. activeConnections counts requests in flight. Commands that do not
 * fit the current body wait in mCachedCommands, and bodies that carry messages stay in
 * mSendOutMessages by rid until a response acknowledges them. Unforced sends need the connection
 * to be active, so login must run before normal traffic.
 */
package com.elvara.im.conn;

import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.common.EventBus;
import com.elvara.im.protocol.KKRequest;
import com.elvara.im.protocol.KKResponse;
import com.elvara.im.protocol.req.HeartBeatRequestCommand;
import com.elvara.im.protocol.req.LogoutRequestCommand;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.ComLoginResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.im.utils.PowerUtil;
import com.elvara.im.utils.ScheduledAction;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BoshConnection extends BaseConnection implements MultiCommandCallback {
    private static final String TAG = "BoshConnection";

    private static final String TASK_TIMER_NAME = "ConnectScheduleTimer";
    /**
     * Number of requests sent and not yet answered. sendFinally adds one, and onResponseReceived
     * and onError each take one off. continueConnection reads it to decide whether to send; login,
     * prepareForRestartConnect and renewConnector reset it to 0.
     */
    private final AtomicInteger activeConnections = new AtomicInteger(0);

    /**
     * Sent bodies that carried messages, keyed by their rid and held until
     * filterServerReceivedMessage sees a response with the same rid. Cleared on login, restart and
     * shutdown.
     */
    private final ConcurrentHashMap<Integer, KKRequest> mSendOutMessages;
    /**
     * Commands that did not fit the body being built; sendKKRequest moves them into later bodies.
     */
    private final ConcurrentLinkedQueue<RequestCommand> mCachedCommands;
    private Timer mSendTimer;
    /**
     * Body currently being filled. It is set to null once sendWithCondition hands it off, so the
     * next command starts a new body with a fresh sequence.
     */
    private KKRequest kkRequest;

    /**
     * Counts rounds of status 101 that reach the fatal state. Any response through
     * onResponseReceived resets it, and so does the third round, which becomes a fatal error.
     */
    private int _retryRounds = 0;

    public BoshConnection(EventBus eventBus, String serverUrl) {
        super(eventBus, serverUrl);

        Log.v(TAG, "Creating XmppBoshConnection");
        mSendTimer = new Timer(TASK_TIMER_NAME);
        mSendOutMessages = new ConcurrentHashMap<Integer, KKRequest>();
        mCachedCommands = new ConcurrentLinkedQueue<RequestCommand>();
    }

    /**
     * Handles a failed exchange for originalRequest, in this order. 404, 405 or an invalid session
     * stop retrying and end in a fatal error or a restart. 200 with an HTML page is fatal, and any
     * other 200 with a body just continues. 200 without a response, or 0, is only logged. Every
     * other status goes through mRetryControl, which either schedules a resend of the same bytes
     * or, once in its fatal state, ends the session according to the status code.
     */
    @Override
    public void onError(final int statusCode, KKResponse response, final byte[] originalRequest, final Throwable error) {
        // / the failed request no longer counts as data traffic
        mCurrentDataTraffic -= originalRequest.length;

        // The in-flight count is reduced only while active. When inactive, the failure is just
        // logged and the retry state cleared.
        if (isActive()) {
            activeConnections.decrementAndGet();
            if (Log.isSystemLogLevelEnabled(2)) {
                Log.v(TAG, "onError - Current params - activeConnections:" + activeConnections.get());
            }

            if (statusCode == 404 || statusCode == 405 || (response != null && response.isInvalidSession)) {
                mIsRetryState = false;
                final String responseContent;
                if (response != null) {
                    responseContent = response.getResponseContent();
                } else {
                    responseContent = "";
                }
                // An HTML 404 page, or any 405, is treated as fatal with no restart. A plain 404
                // or an invalid session restarts the session below.
                if ((responseContent.contains("404 Not Found") && responseContent.contains("html")) || 405 == statusCode) {
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "=============================");
                    Log.e(TAG, "FATAL ERROR: bosh proxy return 404/405");
                    Log.e(TAG, responseContent);
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "=============================");
                    fireFatalError("bosh proxy is not ready for service");
                } else if (500 == statusCode) {
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "=============================");
                    Log.e(TAG, "FATAL ERROR: run into server 500 error!");
                    Log.e(TAG, responseContent);
                    Log.v(TAG, "=============================");
                    Log.v(TAG, "=============================");
                    fireFatalError("bosh proxy is not ready for service");
                } else {
                    fireError("404 Connection Error (session removed ?!)");
                    fireDisconnected("Disconnected by server 404/405 error");
                    prepareForRestartConnect();
                }
            } else if (statusCode == 200 && response != null) {
                mIsRetryState = false;
                final String responseContent = response.getResponseContent();
                if (responseContent.contains("html") && responseContent.contains("title")) {
                    Log.w(TAG, "response is normal html page");
                    // / it is a fatal error
                    fireFatalError("bosh proxy is not ready for service");
                } else {
                    continueConnection();
                }
            } else if (statusCode == 200 || statusCode == 0) {
                Log.v(TAG, "=============================");
                Log.w(TAG, "Other type status of response - status:" + statusCode);
                Log.v(TAG, "=============================");
            } else {
                // Each such failure adds one error, and mRetryControl decides whether the count
                // has reached its fatal state.
                int errorTimes = mRetryControl.increaseErrorTimes();
                Log.d(TAG, "Connection error NO." + errorTimes);

                if (mRetryControl.isFatalErrorState()) {
                    mIsRetryState = false;
                    // / server error(502/504),direct fail without retry
                    switch (statusCode) {
                    case 502:
                    case 504:
                        Log.v(TAG, "=============================");
                        Log.v(TAG, "=============================");
                        Log.e(TAG, "FATAL ERROR: bosh proxy return 502/504");
                        Log.v(TAG, "=============================");
                        Log.v(TAG, "=============================");
                        fireFatalError("bosh proxy cannot access to service");
                        break;
                    case 101:
                        // Example: three 101 rounds with no successful response between them.
                        // Rounds 1 and 2 restart the connection; round 3 resets the count to 0 and
                        // reports a fatal error.
                        _retryRounds++;
                        if (_retryRounds >= 3) {
                            // / exceed 3 times of re-connector, discard error 101
                            _retryRounds = 0;
                            fireFatalError("network is too bad");
                        } else {
                            fireError("Exceed retry times");
                            fireDisconnected("Exceed retry times");
                            prepareForRestartConnect();
                        }
                        break;
                    default:
                        fireError("Connection error - statusCode:" + statusCode);
                        disconnect();
                    }
                } else {
                    // On the retry path the same bytes are resent after mRetryControl's wait time
                    // on mSendTimer. sendFinally adds back the in-flight count taken off above. If
                    // the timer has been shut down, schedule drops the resend.
                    PowerUtil.acquireStaticLock(2000);
                    final long scedTime = mRetryControl.getRetryWaitTime();
                    fireRetry(errorTimes, scedTime);
                    schedule(scedTime, new ScheduledAction() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Error retry: " + errorTimes);
                            if (Log.isVerboseEnabled()) {
                                Log.v(TAG, "Retried request: " + StringUtils.toHexLog(originalRequest));
                            }
                            sendFinally(originalRequest);
                        }
                    });
                }
            }
        } else {
            Log.v(TAG, "Response error, but already not active. status:" + statusCode);
            if (Log.isSystemLogLevelEnabled(2)) {
                Log.v(TAG, "onError - Current params - activeConnections:" + activeConnections.get());
            }
            mIsRetryState = false;
        }
    }

    /**
     * Any response, even one with no body, clears the error count and the 101 rounds, then takes
     * one request off the in-flight count. A response is handled while active; when inactive, it
     * is handled only if isHandleResponseForce accepts its first command.
     */
    @Override
    public void onResponseReceived(final int statusCode, KKResponse response, byte[] originalRequest) {
        mRetryControl.clearErrors();
        _retryRounds = 0;
        activeConnections.decrementAndGet();
        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "onResponse - Current params - activeConnections:" + activeConnections.get());
        }

        // / some commands must be handled even if inactive state
        if (isActive() || (response != null && isHandleResponseForce(response.getFirstCommand()))) {
            if (response != null) {
                mCurrentDataTraffic += response.contentLength;
                handleResponse(response);
            } else {
                Log.w(TAG, "Normal response is invalid");
                // / onError() will decrease active count automatically
                activeConnections.incrementAndGet();
                onError(statusCode, response, originalRequest, null);
            }
        } else {
            Log.v(TAG, "Received response, but already not active - " + response);
            mIsRetryState = false;
        }
    }

    /**
     * Starts a session, but only when inactive; calling it while active does nothing. It clears
     * queued and unacknowledged bodies, marks the connection active, resets the in-flight count
     * and sends a new body holding command, stamped with the current session id and the credential
     * uid (0 without credentials). Errors were cleared first, so the unforced path also passes
     * sendWithCondition's check.
     */
    @Override
    protected void login(RequestCommand command, boolean sendPriority) {
        Log.v(TAG, "action:connect");
        mRetryControl.clearErrors();

        if (!isActive()) {
            mSendOutMessages.clear();
            mCachedCommands.clear();

            setActive(true);
            activeConnections.getAndSet(0);

            final int myUid;
            if (mCredentials == null) {
                myUid = 0;
            } else {
                myUid = mCredentials.getUid();
            }

            kkRequest = new KKRequest(getNextSequence(), mSessionId.get(), myUid);
            kkRequest.addCommand(command);
            if (sendPriority) {
                sendWithCondition(true);
            } else {
                sendKKRequest();
            }
        } else {
            Log.i(TAG, "Connection is active, no need to re-connect");
        }
    }

    /**
     * Closes the connector, drops queued and unacknowledged bodies and cancels the timer. With
     * mSendTimer left null, later schedule calls are dropped until renewTimer makes a new timer.
     */
    @Override
    public void shutdown() {
        Log.v(TAG, "action: shutdown");

        closeConnector();

        mSendOutMessages.clear();
        mCachedCommands.clear();

        if (mSendTimer != null) {
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    /**
     * Logs out and reports the disconnect to listeners; disconnectReally does the same without the
     * event.
     */
    @Override
    public void disconnect() {
        disconnectInterally();
        fireDisconnected("logged out");
    }

    @Override
    public void disconnectReally() {
        disconnectInterally();
    }

    /**
     * Order matters here. Renewing the timer drops pending retries and continue tasks, and the
     * pending body is discarded. A new body holding only a logout is then built while mSessionId
     * still holds the current session, and it is sent forced so it goes out even with errors
     * recorded. Only after that are the session id zeroed and the connector closed.
     */
    private void disconnectInterally() {
        Log.v(TAG, "BoshConnection - Disconnected called - Clearing current body and send a priority 'terminate' stanza.");
        renewTimer();
        kkRequest = null;
        createBodyIfNeeded();
        kkRequest.addCommand(new LogoutRequestCommand());
        sendWithCondition(true);
        setActive(false);
        mSessionId.set(0);
        closeConnector(); // Right now we do not have to access the network
                          // anymore
    }

    /**
     * Returns the connection to its pre-login state: in-flight count 0, inactive, no session, no
     * errors, empty queues and a fresh timer with no pending tasks. It then restarts the
     * connector. It sends nothing, and unforced sends stay held until login marks the connection
     * active again.
     */
    public void prepareForRestartConnect() {
        PowerUtil.acquireStaticLock(2000);
        activeConnections.getAndSet(0);
        setActive(false);
        mSessionId.set(0);
        mRetryControl.clearErrors();
        mSendOutMessages.clear();
        mCachedCommands.clear();

        renewTimer();
        restartConnector();
    }

    /**
     * Same reset as prepareForRestartConnect, followed by telling listeners the connection is
     * down.
     */
    @Override
    public void restartConnection() {
        Log.d(TAG, "Restart connection...");
        prepareForRestartConnect();
        fireDisconnected("Disconnect for restart connection");
    }

    @Override
    public void newConnector() {
        mConnector = new HttpConnector(mServerUrl, this);
    }

    public void renewConnector() {
        renewConnector(false);
    }

    /**
     * Resets the in-flight count, then lets the existing connector renew itself, or builds a new
     * HttpConnector if there is none.
     */
    @Override
    public void renewConnector(boolean isSwitchNetwork) {
        Log.d(TAG, "Renew connector...");
        PowerUtil.acquireStaticLock(2000);
        activeConnections.getAndSet(0);

        if (mConnector != null) {
            mConnector.renewConnector(isSwitchNetwork);
        } else {
            newConnector();
        }
    }

    /**
     * Cancelling a Timer discards all its pending tasks, so this drops scheduled retries and
     * continue tasks and gives later schedule calls a live timer.
     */
    public void renewTimer() {
        if (mSendTimer != null) {
            mSendTimer.cancel();
        }
        mSendTimer = new Timer(TASK_TIMER_NAME);
    }

    /**
     * Runs action after msecs on mSendTimer through the inherited schedule overload. After
     * shutdown the timer is null, so the action is dropped.
     */
    protected void schedule(long msecs, ScheduledAction action) {
        if (mSendTimer == null) {
            Log.d(TAG, "The timer is already closed by service stop");
        } else {
            try {
                schedule(mSendTimer, msecs, action);
            } catch (final IllegalStateException e) {
                /*
                 * Timer in an illegal state, this means, that the timer was
                 * canceled. We assume, that a new timer is needed now, so
                 * create a new timer and schedule it.
                 */
                Log.d(TAG, "Timer is in illegal state, try again");
                // Tries once more on a new timer; a second IllegalStateException is not caught
                // here.
                mSendTimer = new Timer(TASK_TIMER_NAME);
                schedule(mSendTimer, msecs, action);
            }
        }
    }

    /**
     * First command codes handled even while inactive. handleResponse gives 33, 39, 35 and 38 the
     * same special path, so both lists must change together.
     */
    private boolean isHandleResponseForce(int firstCommand) {
        if (firstCommand == 24 || // Server logout
                firstCommand == 33 ||
                firstCommand == 39 ||
                firstCommand == 35 ||
                firstCommand == 38
        ) {
            return true;
        }
        return false;
    }

    /**
     * Records when this normal response arrived, then acts on the first command. 24 marks the
     * connection inactive and reports the disconnect. 33, 39, 35 and 38 pass only the first
     * response command on. Anything else is a regular answer. Neither of the first two cases calls
     * continueConnection, so they send no new request.
     */
    private void handleResponse(KKResponse response) {
        mLastNormalResponseTime = System.currentTimeMillis();

        if (response.getFirstCommand() == 24) {
            Log.v(TAG, "Got server terminate command");
            setActive(false);
            fireDisconnected("disconnected by server");
        } else if (response.getFirstCommand() == 33
        || response.getFirstCommand() == 39
        || response.getFirstCommand() == 35
        || response.getFirstCommand() == 38
        ) {
            fireCommandReceived(response.getFirstResponseCommand());
        } else {
            // A success after a retry reports the connection as up again.
            if (mIsRetryState) {
                Log.v(TAG, "=============================");
                Log.v(TAG, "Last state is 'waitingForRetry', now OK");
                Log.v(TAG, "=============================");
                mIsRetryState = false;
                fireConnected();
            }

            // With no session id, a login response inside this answer supplies one; fireConnected
            // runs only when a nonzero sid was found.
            if (mSessionId.get() == 0) {
                Log.v(TAG, "=============================");
                Log.v(TAG, "Reinit session, because sid is empty");
                Log.v(TAG, "=============================");
                if (initStreamNew(response)) {
                    fireConnected();
                }
            }
            // Acknowledgements are checked before the children are dispatched, so listeners see
            // ServerReceived events before the reply's own commands.
            filterServerReceivedMessage(response);
            // A heartbeat-only answer has nothing to dispatch. Otherwise every child is fired,
            // then the response is cleared.
            if (!response.onlyHeartBeat) {
                for (ResponseCommand command : response.getChildren()) {
                    fireCommandReceived(command);
                }
                response.clear();
            }

            // Keeps the loop going by sending or scheduling the next body.
            continueConnection();
        }
    }

    /**
     * When a response has hasMessage set, its rid is read as the ack of the stored body with the
     * same rid, which is removed whether or not it carried messages. For each child of type 7 in
     * that body that asked for a receipt, a MessageResponseCommand marked isServerReceived is
     * fired. Its mFromUid is the original recipient and its msgFinalId the message id. A rid with
     * no stored body is ignored.
     */
    private void filterServerReceivedMessage(KKResponse response) {
        // Handling server received
        if (response.hasMessage) {
            Integer ack = response.getRid();
            KKRequest request = mSendOutMessages.remove(ack);
            if (request != null) {
                if (request.hasMessage) {
                    ArrayList<RequestCommand> outMessages = request.getChildren(7);

                    for (RequestCommand req : outMessages) {
                        MessageRequestCommand command = (MessageRequestCommand) req;
                        if (command.requestReceivedResponse) {
                            MessageResponseCommand serverReceived = new MessageResponseCommand();
                            serverReceived.isServerReceived = true;
                            serverReceived.mFromUid = command.mToUid;
                            serverReceived.msgFinalId = command.id;
                            serverReceived.msgContent = "ServerReceived";
                            fireCommandReceived(serverReceived);
                        }
                    }
                }
            }
        }
    }

    /**
     * as KK send mechanism is to send as many messages as possible in one pos.
     */
    private void continueConnection() {
        // isConnected always returns true in this class, so the in-flight count alone decides.
        // Example: with 1 request out, a prepared body is sent now and nothing else happens. With
        // 0 out, a prepared body is sent; if there is none, after 300 ms an empty body is built
        // and sendKKRequest turns it into a heartbeat. With 2 or more out, nothing is sent.
        Log.v(TAG, "continue connection...");
        if (isConnected() && activeConnections.get() == 1) {
            if (kkRequest != null) {
                Log.v(TAG, "Continue connection: only for prepared content");
                sendKKRequest();
            }
        } else if (isConnected() && activeConnections.get() == 0) {
            if (kkRequest != null) {
                sendKKRequest();
            } else {
                final long currentSequence = mSequence;
                int waitTime = 300;
                schedule(waitTime, new ScheduledAction() {
                    @Override
                    public void run() {
                        // Dropped if a body was prepared or mSequence changed after scheduling, so
                        // that no second empty poll follows another send.
                        if (kkRequest != null || mSequence != currentSequence) {
                            Log.d(TAG, "Invalid scheduled continue connection..");
                        } else {
                            createBodyIfNeeded();
                            sendKKRequest();
                        }
                    }
                });
            }
        } else {
            Log.v(TAG,
                    "Don't continue connection: not connected or activeConnections>=2 - activeConnections:"
                            + activeConnections.get() + ", isConnected:" + isConnected());
        }
    }

    /**
     * Adds command to the current body when preTestBuildForAdd accepts it, otherwise queues it,
     * then tries to send. The body leaves only if sendWithCondition's active and error checks
     * pass; otherwise it keeps collecting.
     */
    @Override
    public void sendCommand(RequestCommand command) {
        if (kkRequest == null) {
            createBodyIfNeeded();
        }
        if (kkRequest.preTestBuildForAdd(command)) {
            kkRequest.addCommand(command);
        } else {
            mCachedCommands.offer(command);
        }

        sendKKRequest();
    }

    /**
     * Sends prelogin in a body of its own, with sequence, session and uid all 0, straight to the
     * connector. It skips kkRequest, the queue and sendWithCondition's checks, so no active
     * session is needed.
     */
    @Override
    public void sendPreLogin(RequestCommand prelogin) {
        KKRequest preKKRequest = new KKRequest(0, 0, 0);
        preKKRequest.addCommand(prelogin);
        sendFinally(preKKRequest.toBytes());
    }

    /**
     * Fills the body before sending. With nothing queued and an empty body, a heartbeat is added
     * so the request is never empty. A body at 5120 or more in mCurrentSize is sent as it is.
     * Otherwise queued commands move in until one does not fit, and that one goes back at the
     * tail. Example: with queue A, B, C where B does not fit, A is added and the queue becomes C,
     * B.
     */
    private void sendKKRequest() {
        if (kkRequest == null) {
            Log.v(TAG, "Unexpected: to send kk request is null!");
            return;
        }

        if (mCachedCommands.size() == 0
                && kkRequest.getChildrenCount() == 0) {
            // Send KK heart beat
            kkRequest.addCommand(new HeartBeatRequestCommand());
        } else if (kkRequest.mCurrentSize >= 5120L) {
            // Send previous KK request
        } else {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "current cached commands size: " + mCachedCommands.size());
            }
            while (true) {
                RequestCommand command = mCachedCommands.poll();
                if (command == null) {
                    break;
                }
                if (kkRequest.preTestBuildForAdd(command)) {
                    kkRequest.addCommand(command);
                } else {
                    mCachedCommands.offer(command);
                    break;
                }
            }
        }
        sendWithCondition(false);
    }

    /**
     * Unless forced, sends only while active and with no errors recorded; otherwise the body stays
     * in kkRequest for a later call.
     */
    private void sendWithCondition(boolean force) {
        if (force || (isActive() && !mRetryControl.hasErrors())) {
            if (kkRequest != null) {
                // add msg to cache pool
                if (kkRequest.hasMessage) {
                    // Kept by rid so filterServerReceivedMessage can match the acknowledgement.
                    mSendOutMessages.put(kkRequest.rid, kkRequest);
                }

                // The field is cleared before sending, so commands that arrive during the send
                // start a new body.
                KKRequest forSendRequest = kkRequest;
                kkRequest = null;
                sendFinally(forSendRequest.toBytes());
            } else {
                Log.v(TAG, "Unexpected: finally try to send request is NULL.");
            }
        } else {
            Log.v(TAG, "Send body simply queued - forcce:" + force + ", isActive:" + isActive() + ", activeConnections:"
                    + activeConnections.get() + ", hasErrors:" + mRetryControl.hasErrors());
        }
    }

    /**
     * Every send passes through here. It counts one request in flight and adds its bytes to
     * mCurrentDataTraffic, which onError takes back on failure. A connector is created on first
     * use.
     */
    private void sendFinally(byte[] request) {
        activeConnections.incrementAndGet();
        mCurrentDataTraffic += request.length;
        if (mConnector == null) {
            newConnector();
        }
        mConnector.send(0, 0, request);
    }

    /**
     * Takes the session id from the first child with command 26 or 36, read through that command's
     * login response class. It stores the id and returns true only when the sid is nonzero; with
     * no such child or a sid of 0, mSessionId is left unchanged.
     */
    private boolean initStreamNew(KKResponse kkResponse) {
        boolean succRet = false;

        ResponseCommand responseCommand = null;

        for (ResponseCommand cmd : kkResponse.getChildren()) {
            if (cmd.mCommand == 26) {
                responseCommand = cmd;
                break;
            } else if (cmd.mCommand == 36) {
                responseCommand = cmd;
                break;
            }
        }

        if (responseCommand != null) {
            int newSid = 0;

            if (responseCommand.mCommand == 26) {
                newSid = ((ComLoginResponseCommand) responseCommand).mSid;
            } else if (responseCommand.mCommand == 36) {
                newSid = ((ComLogin2ResponseCommand) responseCommand).mSid;
            }

            if (newSid == 0) {
                Log.w(TAG, "Unexpected: sessionId cannot from Login response. ");
            } else {
                mSessionId.set(newSid);
                succRet = true;
            }
        }

        return succRet;
    }

    /**
     * Builds a new body only when none is pending, using the next sequence, the current session id
     * and the uid (0 without credentials); an existing body is kept.
     */
    private void createBodyIfNeeded() {
        if (kkRequest == null) {
            final int myUid;
            if (mCredentials == null) {
                myUid = 0;
            } else {
                myUid = mCredentials.getUid();
            }

            kkRequest = new KKRequest(getNextSequence(), mSessionId.get(), myUid);
        }
    }

    @Override
    public boolean isConnected() {
        // Fixed at true, so every isConnected check in continueConnection passes.
        return true;
    }
}
