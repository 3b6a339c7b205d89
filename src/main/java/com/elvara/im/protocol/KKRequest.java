/*
 * Collects request commands that share one rid, sid and sender uid into a single outgoing packet.
 * preTestBuildForAdd stamps and encodes a command and checks it against MAX_PACKET_SIZE,
 * addCommand appends it and grows mCurrentSize, and toBytes joins each child's encoded bytes and
 * then empties the list. toBytes resets neither mCurrentSize nor hasMessage.
 */
package com.elvara.im.protocol;

import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.req.HeartBeatRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class KKRequest {

	public static final long MAX_PACKET_SIZE = 9716L;
	public static final long MAX_PACKET_SIZE_SECURITY = 5 * 1024;
			

	private static final String TAG = "KKRequest";

	private final CopyOnWriteArrayList<RequestCommand> children = new CopyOnWriteArrayList<RequestCommand>();

	public int rid, sid;
	private final int fromUid;

	public long mCurrentSize;
	
	//是否是消息帧
	public boolean hasMessage;
	
	public KKRequest(int rid, int sid, int fromUid) {
		this.rid = rid;
		this.sid = sid;
		this.fromUid = fromUid;

	}

	/**
	 * Uid, rid and sid are set before building so that the encoded data carries them, and the
	 * command stays changed even when it is rejected. Example: mCurrentSize 9000 plus an 800-byte
	 * command is 9800, over 9716, so the result is false.
	 */
	public boolean preTestBuildForAdd(RequestCommand command) {
		if (command == null) {
			Log.e(TAG, "Added command is null");
			return false;
		}

		command.mFromUid = fromUid;
		command.resetRidSid(rid, sid);
		command.buildBody();
		command.buildDataBeforeAdd();
		
		if (command.mData.length + mCurrentSize > MAX_PACKET_SIZE) {
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "The kk request is totally too large, cannot added in");
			}
			return false;
		} 

		return true;
	}

	public void addCommand(RequestCommand command) {
		if (command == null) {
			Log.e(TAG, "Added command is null");
			return;
		}
		
		long len = 0;
		if (command.mData != null) {
			len = command.mData.length;
		}

		// The boolean from the size check is not used here, so the limit only holds if callers
		// checked it beforehand.
		if (command.mData == null || len == 0) {
			preTestBuildForAdd(command);
			len = command.mData.length;
		}
		
		mCurrentSize += len;
		
		// Message command (7) with protocol version 1
		if (command.mCommand == 7 &&
				command.mVersion == 1) {
			hasMessage = true;
		}
		
		
		children.add(command);

	}

	public void removeCommand(RequestCommand command) {
		children.remove(command);
	}

	public int getChildrenCount() {
		return children.size();
	}


	/**
	 * Returns the live list; since it is copy-on-write, it can be iterated while commands are
	 * added or removed.
	 */
	public CopyOnWriteArrayList<RequestCommand> getChildren() {
		return children;
	}

	public ArrayList<RequestCommand> getChildren(int command) {
		ArrayList<RequestCommand> typeChildren = new ArrayList<RequestCommand>();
		for (RequestCommand cmd : children) {
			if (cmd.mCommand == command) {
				typeChildren.add(cmd);
			}
		}
		return typeChildren;
	}

	public byte[] toBytes() {
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int validNum = 0;
		try {
			
			
			for (RequestCommand command : children) {
				try {
				// skip heart beat commands
				if (command.mCommand == 2) {
					continue;
				}
				
					baos.write(command.mData);
					validNum++;
					
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "Send : " + command.toString());
					}
				} catch (Exception e) {
					Log.e(TAG, "Generate byte[] from command error. Ignore this command. ", e);
				}
			}
			
			//如果只存在心跳包，那么需要在这里再组一个包头放进去
			if (validNum <= 0  || baos.size() == 0) {
				// The replacement heartbeat carries this packet's rid and sid; if building it
				// throws, the returned array is empty.
				RequestCommand command = new HeartBeatRequestCommand();
				command.mFromUid = fromUid;
				command.resetRidSid(rid, sid);
				
				try {
					baos.write(command.getRequestByte());
				} catch (IOException e) {
				} catch (KKException e) {
				}
			}

			data = baos.toByteArray();
		} finally {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
			}
		}

		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "sent data: " + StringUtils.toHexLog(data));
		}

		children.clear();
		return data;
	}

}
