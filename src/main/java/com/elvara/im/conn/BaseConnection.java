/*
 * Abstract base for a client connection. It tracks a string connection state, publishes state
 * changes, raw responses and received commands on an EventBus, and holds requests until the
 * session is logged in. login stores the credentials. With no account it starts a first login
 * through connect; otherwise it rebuilds the connector if disconnected and uses connect2.
 * sendCommand either passes a request to the subclass's sendPreLogin or queues it, and
 * sendQueuedCommands later sends and drains the queue. Subclasses supply connector creation, the
 * actual send, login and disconnect.
 */
package com.elvara.im.conn;

import com.elvara.common.log.Log;
import com.elvara.im.common.EventBus;
import com.elvara.im.common.HandlerRegistration;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.events.CommandReceivedEvent;
import com.elvara.im.events.ConnectionResponseEvent;
import com.elvara.im.events.ConnectionResponseHandler;
import com.elvara.im.events.ConnectionStateChangedEvent;
import com.elvara.im.events.ConnectionStateChangedEvent.ConnectionState;
import com.elvara.im.events.ConnectionStateChangedHandler;
import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.req.ComLogin2RequestCommand;
import com.elvara.im.protocol.req.ComLoginRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.im.utils.ScheduledAction;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseConnection {
	public static final String FATAL_ERROR_AUTH_FAILED = "Fatal error: auth failed";
	private static final String TAG = "BaseConnection";

	protected final EventBus mEventBus;

	protected final RetryControl mRetryControl = new RetryControl();

	protected BaseConnector mConnector;

	protected String mServerUrl;

	/**
	 * Starts at construction time; this class only reads it through getLastNormalResponseTime.
	 */
	protected long mLastNormalResponseTime = System.currentTimeMillis();

	/**
	 * Static, so all connections share one sequence counter.
	 */
	protected static int mSequence = 1;

	protected Credentials mCredentials;


	/**
	 * isLoggedIn needs this above zero as well as a positive uid.
	 */
	protected AtomicInteger mSessionId = new AtomicInteger(0);

    /**
     * Set only by the constructor and the fire methods below, to "disconnected", "connected",
     * "loggedIn", "error" or ConnectionState.fatalError; fireRetry leaves it unchanged.
     */
    private String mCurrentConnectionState;

	/**
	 * Maps each request waiting for login to the sequence number it got when queued; iteration
	 * order is the hash order, not arrival order.
	 */
	protected final ConcurrentHashMap<RequestCommand, Integer> mSessionQueuedCommands;

	protected long mCurrentDataTraffic;

	protected boolean mIsRetryState = false;
	public boolean mIsNowComLogin2 = false;
    public boolean mIsUserActive = false;
	private boolean active;

    public boolean mIsNetworkAvailable;

	/**
	 * newConnector is called from here, so a subclass's override runs before that subclass's own
	 * field initializers and constructor body.
	 */
	public BaseConnection(EventBus eventBuser, String serverUrl) {

		mEventBus = eventBuser;
		mServerUrl = serverUrl;

		mCurrentConnectionState = "disconnected";

		mSessionQueuedCommands = new ConcurrentHashMap<RequestCommand, Integer>();

		newConnector();
	}

	/**
	 * A null account means a first login with ComLoginRequestCommand. Any account means
	 * ComLogin2RequestCommand, sent through the connector that is rebuilt here when the state is
	 * "disconnected".
	 */
	public void login(final Credentials credentials) {

		Log.v(TAG, "Login with - " + credentials.toString());

		this.setCredentials(credentials);

		if (credentials.getAccount() == null) {
			connect();
		} else {
			
			if ("disconnected"
					.equalsIgnoreCase(mCurrentConnectionState)) {
				// Closes and recreates the connector, then renews it without a network switch, so
				// connect2 goes through a new connector.
				restartConnector();
				renewConnector(false);
			}
			connect2();
		}
	}

	public void setLoggedIn() {

		if (Log.isVerboseEnabled()) {
			
			Log.v(TAG, "=============================");
			Log.v(TAG, "=============================");
			Log.v(TAG, "=============================");
			Log.v(TAG, "LOGGED IN");
			Log.v(TAG, "=============================");
			Log.v(TAG, "=============================");
			Log.v(TAG, "=============================");
			
		}

		fireLoggedIn();
	}

	/**
	 * uid and password are cleared only when the state is already "disconnected", which makes
	 * isLoggedIn false afterwards; disconnectReally runs in every case.
	 */
	public void logout() {

		Log.v(TAG, "action:logout");
		if (mCredentials != null
				&& "disconnected".equals(mCurrentConnectionState)) {

			mCredentials.setUid(0);
			mCredentials.setPassword(null);
		}

		disconnectReally();
	}

	/**
	 * Both "connected" and "loggedIn" count as connected; "error", "disconnected" and fatal error
	 * do not.
	 */
	public boolean isConnected() {

		return "loggedIn".equals(mCurrentConnectionState)
				|| "connected".equals(mCurrentConnectionState);
	}

	/**
	 * Uses the session id and uid, not mCurrentConnectionState, so it can differ from isConnected.
	 */
	public boolean isLoggedIn() {

		return (mSessionId.get() > 0 && mCredentials != null && mCredentials
				.getUid() > 0);
	}

	protected abstract void newConnector();

	/**
	 * With null credentials this only logs, and no request is built or sent.
	 */
	public void connect() {

		if (mCredentials == null) {
			Log.e(TAG, "NULL credentials when trying to login.");
		} else {

			final RequestCommand loginRequest = new ComLoginRequestCommand(
					mCredentials);
			login(loginRequest, false);
		}

	}

	public void connect2() {

		if (mCredentials == null) {
			Log.e(TAG, "NULL credentials when trying to login.");
		} else {

			final RequestCommand loginRequest2 = new ComLogin2RequestCommand(
					mCredentials);
			login(loginRequest2, true);
		}
	}

	protected abstract void login(final RequestCommand loginRequest, boolean flag);

	public synchronized void sendCommand(RequestCommand cmd) {

		if (cmd == null) {
			Log.d(TAG, "Unexpected: try to send NULL request command");
			return;
		}

		// Sends at once when logged in or when the command is allowed before login; anything else
		// waits in the session queue.
		if (this.isLoggedIn() || KKCommand.isPreLoginCommand(cmd.mCommand)) {
			sendPreLogin(cmd);
		} else {
			
			if (Log.isVerboseEnabled()) {
				String credsStr = (mCredentials == null) ? "" : mCredentials
						.toString();
				Log.v(TAG, "mSessionId:" + mSessionId + ", " + credsStr);
				Log.v(TAG, "Add session queue - " + cmd.toString());
				printSessionQueuedCommands();
			}

			// The queue is emptied only once it holds more than 20 entries, so it holds at most
			// 21: at 20 the new command makes 21, and the next one clears it down to 1.
			if (mSessionQueuedCommands.size() > 20) {
				Log.d(TAG, "Too many session queued commands. Clear them.");
				mSessionQueuedCommands.clear();
			}
			
			// Removing first stores the new cmd object as the key with a fresh sequence number,
			// instead of only updating the value of an equal key already queued.
			mSessionQueuedCommands.remove(cmd);
			mSessionQueuedCommands.put(cmd, getNextSequence());
		}
	}

	public abstract void sendPreLogin(RequestCommand cmd);

	private void printSessionQueuedCommands() {
		for (RequestCommand command : mSessionQueuedCommands.keySet()) {
			Log.v(TAG, "Session queued: " + command);
		}
	}

	/**
	 * Sends every queued request through sendPreLogin in map order, then empties the queue.
	 */
	protected void sendQueuedCommands() {
		
		Log.v(TAG,"Sending queued commands - size:" + mSessionQueuedCommands.size());
		for (RequestCommand cmd : mSessionQueuedCommands.keySet()) {
			sendPreLogin(cmd);
		}
		mSessionQueuedCommands.clear();
	}

	public void removeCommand(RequestCommand cmd) {
	}

	public abstract void disconnectReally();

	public abstract void disconnect();

    public void closeConnector(){
    	
        Log.v(TAG, "action: closeConnector");
    	if(mConnector != null){
    		mConnector.close();
    	}
    }
	
    /**
     * Closing first means the old connector is shut before newConnector replaces it.
     */
    public void restartConnector(){
    	Log.v(TAG, "action: restartConnector");
    	closeConnector();
    	newConnector();
    }

	public void renewConnector(boolean isSwitchNetwork) {

		Log.v(TAG, "action: renewConnector - " + "isSwitchNetwork:"+isSwitchNetwork);
		
		if (mConnector != null) {
			mConnector.renewConnector(isSwitchNetwork);
		}
	}

	/**
	 * Updates both this connection's URL and the current connector's, so the two stay in step.
	 */
	public void resetServerUrl(String serverUrl) {

		mServerUrl = serverUrl;
		if (mConnector != null) {
			mConnector.resetServerUrl(serverUrl);
		}
	}
	public void heartBeat(boolean isClientActive, boolean backgrondActive) {
		
	}
	public void checkLongHeartReceived() {
		
	}
	public abstract void shutdown();

	/**
	 * Wraps the action in a TimerTask that runs once, on the timer's thread, after delay
	 * milliseconds.
	 */
	public static void schedule(final Timer timer, long delay,
			final ScheduledAction runnable) {
		
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				runnable.run();
			}
		};

		timer.schedule(task, delay);
	}

	// Wraps around before reaching the 16-bit limit
	protected static int getNextSequence() {

		// At 0xfffa (65530) the counter goes back to 1 before incrementing, so the value after
		// 65530 is 2; from the start value of 1 the first result is also 2, and results range over
		// 2 to 65530.
		if (mSequence >= 0xfffa) {
			mSequence = 1;
		}

		return ++mSequence;
	}

	public void setCredentials(Credentials credentials) {
		mCredentials = credentials;
	}

	public Credentials getCredentials() {
		return this.mCredentials;
	}

	public HandlerRegistration addConnectionResponseHandler(
			ConnectionResponseHandler handler) {
		return ConnectionResponseEvent.bind(mEventBus, handler);
	}

	public HandlerRegistration addConnectionStateChangedHandler(
			ConnectionStateChangedHandler handler) {
		return ConnectionStateChangedEvent.bind(mEventBus, handler);
	}

	public HandlerRegistration addCommandReceivedHandler(CommandHandler handler) {
		return CommandReceivedEvent.bind(mEventBus, handler);
	}

	public EventBus getEventBus() {
		return mEventBus;
	}

	protected void fireConnected() {
		
		mCurrentConnectionState = "connected";
		mEventBus.fireEvent(new ConnectionStateChangedEvent(
				"connected"));
	}

	protected void fireLoggedIn() {

		mCurrentConnectionState = "loggedIn";
		mEventBus.fireEvent(new ConnectionStateChangedEvent(
				"loggedIn"));
	}

	public void fireDisconnected(final String message) {

		mCurrentConnectionState = "disconnected";
		mEventBus
				.fireEvent(new ConnectionStateChangedEvent(
						"disconnected", message));
	}
	
	public void fireFatalError(final String message) {

		mCurrentConnectionState = ConnectionState.fatalError;
		mEventBus.fireEvent(new ConnectionStateChangedEvent(
				ConnectionState.fatalError, message));
	}

	protected void fireError(String description) {

		mCurrentConnectionState = "error";
		mEventBus.fireEvent(new ConnectionStateChangedEvent(
				"error", description));
	}

	protected void fireResponse(String data) {

		final ConnectionResponseEvent responseEvent = new ConnectionResponseEvent(
				data);
		mEventBus.fireEvent(responseEvent);
	}

	/**
	 * Marks the retry state and reports the attempt count and delay, without changing
	 * mCurrentConnectionState.
	 */
	protected void fireRetry(int retryCount, long retryIn) {
		
		mIsRetryState = true;
		mEventBus.fireEvent(new ConnectionStateChangedEvent(
				ConnectionState.waitingForRetry, "The connection will try to re-connect in " + retryIn
						+ " milliseconds.", retryCount));
	}

	public void fireCommandReceived(ResponseCommand cmd) {
		
		mEventBus.fireEvent(new CommandReceivedEvent(cmd));
	}

	public boolean hasErrors() {
		return mRetryControl.hasErrors();
	}

	protected boolean isActive() {
		return active;
	}

	protected void setActive(boolean active) {
		this.active = active;
	}

	public abstract void restartConnection();
	
	/**
	 * Returns the amount counted since the previous call and resets it to zero, so two calls in a
	 * row give the total and then 0.
	 */
	public long getDataTrafficAndClear() {
		long traffic = mCurrentDataTraffic;
		mCurrentDataTraffic = 0L;
		return traffic;
	}
	
	public long getLastNormalResponseTime() {
		return mLastNormalResponseTime;
	}

}
