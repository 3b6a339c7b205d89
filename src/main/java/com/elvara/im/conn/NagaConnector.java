/*
 * Keeps one raw TCP connection to the current server through the naga NIO library and turns its
 * byte stream into response commands. renewConnector closes any running NIOService and queues a
 * RenewConnectorThread on a one-worker executor, which opens a new socket and loops in
 * selectBlocking on that worker. The NagaObserver callbacks run during that loop, buffer partial
 * frames and cut whole frames with filterResponseCommand. Connect, response and error events are
 * posted through mHandler, so the SingleCommandCallback methods run on the Handler's thread, not
 * the selector thread.
 */
package com.elvara.im.conn;

import android.os.Handler;
import android.os.Message;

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
import java.nio.channels.ClosedSelectorException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.packetreader.RawPacketReader;
import naga.packetwriter.RawPacketWriter;

import org.apache.http.util.ByteArrayBuffer;

public class NagaConnector extends BaseConnector {
	private static final String TAG = "NagaConnector";

	// ~ Static fields/initializers ---------------------------------------------------------------

	public final static int ERROR_CONNECTION_BROKEN = 200;

	public final static int ERROR_CREATE_ERROR = 201;

	public final static int ERROR_PARSE_RESPONSE = 202;

	/**
	 * Posted after a network switch once server addresses are reset, in place of a connect
	 * attempt.
	 */
	public final static int ERROR_RESET_ADDRESS = 203;

	// ~ Instance fields --------------------------------------------------------------------------

	private NIOService mNioService; // only one NIOService instance

	private NIOSocket mNioSocket; // only one NIOSocket

	/**
	 * Set when a connection opens and on every received packet; sends leave it alone, so it
	 * reflects inbound activity only.
	 */
	private AtomicLong mLastPacketActiveTime = new AtomicLong(System.currentTimeMillis());

	/**
	 * One worker thread, so queued renewals run strictly in order, and a renewal inside its
	 * selector loop holds the worker until that loop ends.
	 */
	private final ExecutorService mConnectService;

	private AtomicBoolean mIsConnecting = new AtomicBoolean(false);

	private int mRenewGeneration; // guarded by this

	private SingleCommandCallback mConnectorCallback;

	private static final int MSG_RESPONSE_RECEIVED = 700001;

	private static final int MSG_CONNECTED = 700002;

	private static final int MSG_ERROR = 700003;

	// Note: can not set as static
	private final Handler mHandler = new Handler() {
		// Runs on the Looper of the thread that constructed the connector, since the Handler was
		// built without a Looper argument; callbacks therefore run there and not on the selector
		// thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_RESPONSE_RECEIVED:
				mConnectorCallback.onResponseReceived((ResponseCommand) msg.obj);
				break;

			case MSG_CONNECTED:
				mConnectorCallback.onConnected();
				break;

			case MSG_ERROR:
				mConnectorCallback.onError((Integer) msg.obj, 0);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class NagaObserver implements SocketObserver {

		@Override
		public void connectionOpened(NIOSocket socket) {
			Log.v(TAG, "callback:connectionOpened - socketPort:" + socket.socket().getPort());
			Log.v(TAG, "Background socket state - connected:" + socket.socket().isConnected());
			if (socket.isOpen()) {
				mLastPacketActiveTime.set(System.currentTimeMillis());
				mHandler.sendEmptyMessage(MSG_CONNECTED);
			} else {
				Log.d(TAG, "NOTE: connection opened but real socket is not opened.");
			}
		}

		/**
		 * Holds the bytes of an incomplete frame between packetReceived calls; each listen call
		 * gets a new NagaObserver, so leftovers never reach a new socket.
		 */
		ByteArrayBuffer respData = new ByteArrayBuffer(10240);

		@Override
		public void packetReceived(NIOSocket socket, byte[] data) {

			if (CommonPreferences.isSleepMode()) {
				PowerUtil.acquireStaticLock(1000);
			}

			mLastPacketActiveTime.set(System.currentTimeMillis());
			int dataLegth = data.length;

			if (Log.isVerboseEnabled()) {
				Log.v(TAG,
						new StringBuilder("Received data - thread:").append(Thread.currentThread().getName()).append(", length:")
								.append(dataLegth).append(", data:").append(StringUtils.toHexLog(data)).toString());
			}

			// New bytes join any leftover, then the whole is copied out and the buffer emptied
			// before frames are cut. Example: 4 leftover plus 20 new bytes make 24; a first frame
			// of 16 is posted and 8 bytes go back to the buffer.
			respData.append(data, 0, dataLegth);

			byte[] toBeProcessData = respData.toByteArray();
			respData.clear();

			byte[] restData;
			try {
				restData = filterResponseCommand(toBeProcessData, 0);
			} catch (KKException e) {
				// The buffer was already cleared, so the bytes of a malformed stream are dropped
				// along with reporting the connection as broken.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION_BROKEN));
				Log.d(TAG, "packetReceived ERROR_CONNECTION_BROKEN:2000", e);
				return;
			}

			int restLen = restData.length;
			if (restLen > 0) {
				respData.append(restData, 0, restLen);
			}
		}

		@Override
		public void packetSent(NIOSocket socket, Object tag) {
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Packet sent");
			}
		}

		@Override
		public void connectionBroken(NIOSocket socket, Exception e) {
			Log.v(TAG, "callback:connectionBroken", e);
			socket.close();
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION_BROKEN));
		}
	}

	public NagaConnector(SingleCommandCallback callback) {
		super(null);

		Log.v(TAG, "Create NagaConnector");
		TimeWatcher tw = new TimeWatcher(TAG, "Init NagaConnector");
		mConnectorCallback = callback;

		mConnectService = Executors.newFixedThreadPool(1);
		tw.show();
	}

	@Override
	synchronized public void renewConnector(boolean isSwitchNetwork) {
		Log.v(TAG, "action: renewConnector - isSwitchNetwork:" + isSwitchNetwork);

		// The current service is closed before queuing, since the executor's single worker stays
		// in the previous renewal's selectBlocking loop until that loop ends.
		if (mNioService != null && mNioService.isOpen()) {
			mNioService.close();
			Log.v(TAG, "Called NIOService close");
		}

		mConnectService.execute(new RenewConnectorThread(isSwitchNetwork));

		return;
	}

	@Override
	public void close() {
		if (mNioService != null) {
			mNioService.close();
		}
	}

	@Override
	public void send(int command, int rid, byte[] request) {
		if (mNioSocket != null && mNioSocket.isOpen()) {
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Send command - " + StringUtils.toHexLog(request));
			}
			mNioSocket.write(request);
		} else {
			Log.d(TAG, "NioSocket is not open when try to send packet");
		}
	}

	@Override
	public long getLastPacketActiveTime() {
		return mLastPacketActiveTime.get();
	}

	private class RenewConnectorThread extends Thread {

		private boolean mIsSwitchNetwork;

		private final int mGeneration;

		RenewConnectorThread(boolean isSwitchNetwork) {
			super("RenewConnector");
			Log.v(TAG, "Created thread - RenewConnector");
			mIsSwitchNetwork = isSwitchNetwork;
			synchronized (NagaConnector.this) {
				mGeneration = ++mRenewGeneration;
			}
		}

		@Override
		public void run() {
			Log.v(TAG, "RenewConnectorThread run up - " + Thread.currentThread().getName());
			// On a network switch no connection is opened here; ERROR_RESET_ADDRESS hands the next
			// step to the callback.
			if (mIsSwitchNetwork) {
				DynamicServerHelper.resetServerAddresses(
						ReleaseManager.stringVersion2Long(ImConfig.CLIENT_VERSION), ImConfig.CURRENT_OPERATOR, AndroidUtil
								.getNetworkTypeName(ImConfig.CURRENT_NETWORK_TYPE));

				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_RESET_ADDRESS));
			} else {
				renewConnectorInternally();
			}

		}

		private void renewConnectorInternally() {
			Log.v(TAG, "action:renewConnectorInternally");
			mIsConnecting.set(true);

			// choose a root server
			String address = ServerAddress.CURRENT_TCP_ADDRESS;
			int port = 80;

			int index = address.indexOf(":");
			if (index > 0) {
				String sPort = address.substring(index + 1);

				try {
					port = Integer.parseInt(sPort);
				} catch (Exception e) {

				}

				address = address.substring(0, index);
			}

			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Will connect - address:" + address + ", port:" + port);
			}
			try {
				synchronized (NagaConnector.this) {
					// A newer renewal was requested after this one was created, so this one
					// returns and leaves the connect to it.
					if (mGeneration != mRenewGeneration) {
						mIsConnecting.set(false);
						return;
					}

					if (mNioService != null && mNioService.isOpen()) {
						mNioService.close();
						Log.v(TAG, "Called NIOService close");
					}

					mNioService = new NIOService();
					Log.v(TAG, "Created NIOService");
					mNioSocket = mNioService.openSocket(address, port);
					// Raw reader and writer pass bytes through without framing, which is why
					// packetReceived splits frames itself.
					mNioSocket.setPacketReader(RawPacketReader.INSTANCE);
					mNioSocket.setPacketWriter(RawPacketWriter.INSTANCE);
					mNioSocket.listen(new NagaObserver());
				}

				mIsConnecting.set(false);

				Log.v(TAG, "Enter loop");

				// NagaObserver callbacks run inside selectBlocking on this worker; the loop stays
				// until mIsConnecting is set or the selector throws.
				while (!mIsConnecting.get()) {
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "in the loop - " + Thread.currentThread().getName());
					}

					mNioService.selectBlocking();
				}

				Log.d(TAG, "Break loop for is connecting");
				Log.v(TAG, "Jump out loop");
			} catch (IOException e) {
				Log.d(TAG, "renew connector error", e);
				mIsConnecting.set(false);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CREATE_ERROR));
			} catch (ClosedSelectorException e) {
				Log.d(TAG, "socket channel closed", e);
				mIsConnecting.set(false);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CREATE_ERROR));
			}
		}
	}

	/**
	 * Get commands from readed data that sent from server.
	 * 
	 * @param data
	 *            Data
	 * @throws KKException
	 */
	protected byte[] filterResponseCommand(final byte[] data, int index) throws KKException {
		// Cuts as many whole frames as the data holds, posts each as a response and returns the
		// leftover bytes; index only numbers the passes in the verbose log.
		int dataLength = data.length;
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "=============================");
			Log.v(TAG, "action: filterResponseCommand - " + (++index));
		}

		// Fewer than 6 bytes cannot hold a header, so the data goes back whole to wait for more.
		if (dataLength >= 6) {
			int commandLength = KKCommand.getCommandLength(data);
			int commandVersion = KKCommand.getCommandVersion(data);
			int commandId = KKCommand.getCommand(data);

			if (commandLength <= 0) {
				Log.d(TAG, "Invalid command length. Need reconnect - command:" + commandId
						+ ", commandVersion:" + commandVersion
						+ ", commandLength:" + commandLength);
				throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
			}

			// An incomplete frame is waited on only if its header looks plausible: a known command
			// id, version at most 10, and no more than 10240 bytes buffered; otherwise the throw
			// makes the caller report a broken connection.
			if (dataLength < commandLength) {
				if (!KKCommand.isValidCommand(commandId) || commandVersion > 10 || dataLength > 10240) {
					Log.d(TAG, "Invalid command. Need reconnect - command:" + commandId
							+ ", commandVersion:" + commandVersion
							+ ", commandLength:" + commandLength);
					throw new KKException(KKException.ERROR_CODE_INVALID_RESPONSE);
				} else {
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "Data length is less than command length - command:" + commandId
								+ ", commandVersion:" + commandVersion
								+ ", commandLength:" + commandLength);
					}
				}

				return data;
			}
			byte[] commandData = new byte[commandLength];
			System.arraycopy(data, 0, commandData, 0, commandLength);

			// notify to handler. For append more data to the pool that without
			// blocking the system
			mHandler.sendMessage(mHandler.obtainMessage(MSG_RESPONSE_RECEIVED, KKResponse.buildOne(commandData, true)));

			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Response command data length: " + commandData.length);
			}

			// Example: 30 bytes with a first frame of 12 leave 18; the recursion reads the next
			// header and, if it declares 20, returns the 18 bytes to be buffered.
			byte[] restData = new byte[dataLength - commandLength];
			System.arraycopy(data, commandLength, restData, 0, dataLength - commandLength);

			if (restData.length >= 6) {
				restData = filterResponseCommand(restData, index);
			}

			return restData;
		}

		return data;
	}
}
