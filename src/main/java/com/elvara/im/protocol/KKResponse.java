/*
 * Splits a received buffer that holds one or more concatenated response frames into
 * ResponseCommand objects. buildOne maps a frame's command byte to a subclass.
 * buildResponseCommand feeds each unparsed tail back through buildNextResponseCommand, which uses
 * each command's mLength to find where the next frame starts and records the first rid, the first
 * command id and the hasMessage and onlyHeartBeat flags. The three-argument constructor turns
 * parse failures into a heartbeat child, while the one-argument constructor lets KKException reach
 * the caller.
 */
package com.elvara.im.protocol;

import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.resp.BusinessResponseCommand;
import com.elvara.im.protocol.resp.ChatStateResponseCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.ComLoginResponseCommand;
import com.elvara.im.protocol.resp.FindFriendResponseCommand;
import com.elvara.im.protocol.resp.FindPasswordResponseCommand;
import com.elvara.im.protocol.resp.GetBlackListResponseCommand;
import com.elvara.im.protocol.resp.GetFacePackageResponseCommand;
import com.elvara.im.protocol.resp.GetFreezeResponseCommand;
import com.elvara.im.protocol.resp.GetInfoResponseCommand;
import com.elvara.im.protocol.resp.GetProfileResponseCommand;
import com.elvara.im.protocol.resp.GetRelationsResponseCommand;
import com.elvara.im.protocol.resp.GetUpdatesResponseCommand;
import com.elvara.im.protocol.resp.HeartBeatResponseCommand;
import com.elvara.im.protocol.resp.LoginResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.MessageServerReceivedCommand;
import com.elvara.im.protocol.resp.ModefyPasswordResponseCommand;
import com.elvara.im.protocol.resp.PreLoginResponseCommand;
import com.elvara.im.protocol.resp.PresenceResponseCommand;
import com.elvara.im.protocol.resp.QuickRegistrationResponseCommand;
import com.elvara.im.protocol.resp.RemoveRelationResponseCommand;
import com.elvara.im.protocol.resp.ReportResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.im.protocol.resp.ServerClosedResponseCommand;
import com.elvara.im.protocol.resp.SetBlackListResponseCommand;
import com.elvara.im.protocol.resp.SetPhotoIdResponseCommand;
import com.elvara.im.protocol.resp.SetProfileResponseCommand;
import com.elvara.im.protocol.resp.SetRelationResponseCommand;
import com.elvara.im.protocol.resp.SetRemarkResponseCommand;
import com.elvara.im.protocol.resp.SystemPushResponseCommand;
import com.elvara.im.protocol.resp.UserScoreResponseCommand;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Use to parse, build the response data(between Server and client)
 * 
 * @see ResponseCommand
 * 
 */

@SuppressWarnings("unused")
public class KKResponse {
	private static final String TAG = "KKResponse";

	private CopyOnWriteArrayList<ResponseCommand> children;

	public boolean hasMessage;
	
	
	public boolean isInvalidSession = false;

	private byte[] responseData;

	public int contentLength;

	// used for recursive parse response data
	private int currentParsedLength = 0;

	private int rid;

	public boolean onlyHeartBeat = false;
	
	private int firstCommand;
	

	/**
	 * contentLength comes from len, not from the array size, and sets how many bytes get parsed.
	 * With isParseData false nothing is parsed and the session is flagged invalid. On a parse
	 * error, frames already parsed stay in children and a heartbeat built from the whole buffer is
	 * appended after them.
	 */
	public KKResponse(byte[] dataBytes, long len, boolean isParseData) {
		contentLength = (int) len;

		responseData = dataBytes;
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "Response Data: "  + StringUtils.toHexLog(dataBytes));
		}
		children = new CopyOnWriteArrayList<ResponseCommand>();
		
		if (!isParseData) {
			isInvalidSession  = true;
		} else {
			try {
				buildResponseCommand(dataBytes);
			} catch (KKException e) {
				Log.e(TAG, "Parse response error. Use a heart beat instead.", e);
				try {
					ResponseCommand command = new HeartBeatResponseCommand(dataBytes);
					children.add(command);
				} catch (KKException e1) {
				}
			}
		}
		
	}

	/**
	 * Parse errors propagate. A null array gives contentLength 0 and no children, because the
	 * parse loop never runs.
	 */
	public KKResponse(byte[] dataBytes) throws KKException {
		contentLength = dataBytes != null ? dataBytes.length : 0;

		responseData = dataBytes;
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "Response Data: " + StringUtils.toHexLog(dataBytes));
		}
		children = new CopyOnWriteArrayList<ResponseCommand>();
		buildResponseCommand(dataBytes);
	}

	public String getResponseContent() {
		String ret = null;
		if (responseData != null) {
			try {
				ret = new String(responseData, "utf8");
			} catch (UnsupportedEncodingException e) {
			}
		}

		return ret;
	}

	public CopyOnWriteArrayList<ResponseCommand> getChildren() {
		return children;
	}

	/**
	 * Sets children to null, so a later getChildren returns null and getFirstResponseCommand
	 * throws.
	 */
	public void clear() {
		responseData = null;

		if (children != null) {
			children.clear();
			children = null;
		}
	}

	public int getRid() {
		return rid;
	}
	
	
	public int getFirstCommand() {
		return firstCommand;
	}

	/**
	 * Throws if no frame was parsed.
	 */
	public ResponseCommand getFirstResponseCommand() {
		return this.children.get(0);
	}
	
	public void reAddResponseCommand(ResponseCommand response) {
		this.children.clear();
		this.children.add(response);
	}

	/**
	 * Chooses the subclass from byte 3 of the frame, and frames of 4 bytes or fewer throw before
	 * the switch. Ids named in KKCommand but absent here, such as 1, 4, 8, 17, 18, 24 and 29, take
	 * the default branch: with isErrorIfNotFound they raise ERROR_CODE_UNSUPPOERT_COMMAND,
	 * otherwise they become a heartbeat.
	 */
	public static ResponseCommand buildOne(byte[] data, boolean isErrorIfNotFound) throws KKException {

		ResponseCommand responseCommand = null;


		int command = KKCommand.getCommand(data);
		

		Log.isVerboseEnabled();

		// Case labels are the decimal forms of the hex ids in KKCommand.commandMap; for example 19
		// is 0x13 GetRelation and 36 is 0x24 ComLogin2.
		switch (command) {
		
		case 2:
			responseCommand = new HeartBeatResponseCommand(data);
			break;
		case 3:
			responseCommand = new LoginResponseCommand(data);
			break;
		case 5:
			responseCommand = new MessageServerReceivedCommand(data);
			break;
		case 6:
			responseCommand = new PresenceResponseCommand(data);
			break;
		case 7:
			responseCommand = new MessageResponseCommand(data);
			break;
		case 19:
			responseCommand = new GetRelationsResponseCommand(data);
			break;
		case 20:
			responseCommand = new GetUpdatesResponseCommand(data);
			break;
		case 21:
			responseCommand = new GetProfileResponseCommand(data);
			break;
		case 9:
			responseCommand = new ChatStateResponseCommand(data);
			break;
		case 36:
			responseCommand = new ComLogin2ResponseCommand(data);
			break;
		case 23:
			responseCommand = new SetProfileResponseCommand(data);
			break;
			
		case 26:
			responseCommand = new ComLoginResponseCommand(data);
			break;
		case 27:
			responseCommand = new BusinessResponseCommand(data);
			break;
		case 10:
			responseCommand = new SetRelationResponseCommand(data);
			break;	
		case 11:
			responseCommand = new RemoveRelationResponseCommand(data);
			break;	
		case 28:
			responseCommand = new FindFriendResponseCommand(data);
			break;	
		case 32:
			responseCommand = new SystemPushResponseCommand(data);
			break;
		case 33:
			responseCommand = new PreLoginResponseCommand(data);
			break;
		case 13:
	        responseCommand = new SetBlackListResponseCommand(data);
	        break;
		case 14:
			responseCommand = new GetBlackListResponseCommand(data);
			break;
		case 34:
			responseCommand = new UserScoreResponseCommand(data);
			break;
		case 35:
			responseCommand = new QuickRegistrationResponseCommand(data);
			break;
		case 37:
			responseCommand = new ModefyPasswordResponseCommand(data);
			break;
		case 38:
			responseCommand = new FindPasswordResponseCommand(data);
			break;
		case 39:
			responseCommand = new ReportResponseCommand(data);
			break;
		// Ids 39 and 40, Report and LoginReport, share one response class.
		case 40:
			responseCommand = new ReportResponseCommand(data);
			break;
		case 41:
			responseCommand = new GetInfoResponseCommand(data);
			break;
		case 42:
			responseCommand = new GetFreezeResponseCommand(data);
			break;	
		case 43:
			responseCommand = new SetPhotoIdResponseCommand(data);
			break;	
		case 44:
			responseCommand = new SetRemarkResponseCommand(data);
			break;
		case 255:
			responseCommand = new ServerClosedResponseCommand(data);
			
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "=============================");
				Log.v(TAG, "=============================");
				Log.v(TAG, "=============================");
				Log.v(TAG, "=============================");
		
			}
			Log.d(TAG, "Be careful: received server closed response.");
			
			break;
		case 45:
			responseCommand = new GetFacePackageResponseCommand(data);
			break;
		default:

			Log.w(TAG, "Unknown command id: " + command);

			if (isErrorIfNotFound) {
				throw new KKException(KKException.ERROR_CODE_UNSUPPOERT_COMMAND);
			}
			// unknown commands are treated as a heart beat
			responseCommand = new HeartBeatResponseCommand(data);
			break;

		}

		Log.v(TAG, "Parsed command: " + responseCommand.toString());

		return responseCommand;
	}

	/**
	 * Each step returns the unparsed tail or null, so the loop ends once contentLength bytes are
	 * used up.
	 */
	private void buildResponseCommand(byte[] data) throws KKException {

		while (data != null) {
			data = buildNextResponseCommand(data);
		}
	}

	/**
	 * Parses the frame at the start of data, then cuts off the rest. currentParsedLength counts up
	 * toward contentLength while data shrinks each step. Example: contentLength 30 and a first
	 * frame with mLength 12 leave restLen 18; the checks pass because 12 ≤ 30 and 18 ≤ 30 - 12, so
	 * bytes 12 to 29 become the next 18-byte array, and a final frame of 18 gives restLen 0 and
	 * null.
	 */
	private byte[] buildNextResponseCommand(byte[] data) throws KKException {

		ResponseCommand responseCommand = buildOne(data, false);

		// Set for MessageServerReceived (5) and Message (7) frames.
		if (responseCommand.mCommand == 5 
				|| responseCommand.mCommand == 7) {
			this.hasMessage = true;
		}

		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "Received: " + responseCommand.toString());
		}
		
		children.add(responseCommand);
		// rid and firstCommand keep the first positive value seen. onlyHeartBeat ends true only
		// when the first frame is a heartbeat (id 2) and no bytes follow it, because any step with
		// bytes remaining clears it.
		if (rid <= 0) {
			rid = responseCommand.mRid;
		}

		if (firstCommand <= 0) {
			firstCommand = responseCommand.mCommand;
			
			if (firstCommand == 2) {
				onlyHeartBeat = true;
			}
		}

		currentParsedLength += responseCommand.mLength;

		int restLen = this.contentLength - currentParsedLength;
		if (restLen > 0) {
			onlyHeartBeat = false;
			
			// Stops a zero or negative mLength, which would parse the same bytes forever, and a
			// remainder that would copy past the array end.
			if (responseCommand.mLength <= 0 || responseCommand.mLength > data.length
					|| restLen > data.length - responseCommand.mLength) {
				throw new KKException(KKException.ERROR_CODE_DATA_LENGTH_WRONG);
			}
			
			byte[] restData = new byte[restLen];
			System.arraycopy(data, responseCommand.mLength, restData, 0, restLen);
			return restData;
		} 
		return null;
	}

}
