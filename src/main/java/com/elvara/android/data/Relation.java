/*
 * Holds a friend relation (uid, remark name, group name and source type) that round-trips through
 * a JSON string and converts into a SetRelationRequestCommand. The shorter constructors default
 * groupName to null and fromType to 0.
 */
package com.elvara.android.data;

import com.elvara.im.protocol.req.SetRelationRequestCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class Relation {
	public enum FriendShipType {
		AutoAdd, CommonFriend, FindFriend, LBS
	};

	public final static String FRIEND_UID = "fuid";
	public final static String REMARK_NAME = "remarkName";
	public static final String GROUP_NAME = "groupName";
	public static final String FROM_TYPE = "fromType";

	public int fuid;
	public String remarkName;
	public String groupName;
	public int fromType;

	public Relation(int fuid, String remarkName, String groupName, int fromType) {
		this.fuid = fuid;
		this.remarkName = remarkName;
		this.groupName = groupName;
		this.fromType = fromType;
	}

	public Relation(int fuid, String remarkName, int fromType) {
		this(fuid, remarkName, null, fromType);
	}

	public Relation(int fuid, String remarkName) {
		this(fuid, remarkName, null, 0);
	}

	public Relation(String relationString) throws JSONException {
		JSONObject jo = new JSONObject(relationString);
		// fuid is required, and getInt throws JSONException when it is missing or not numeric. The
		// other keys are optional: optString yields "" and optInt yields 0, so a parsed Relation
		// holds "" rather than null.
		fuid = jo.getInt(FRIEND_UID);
		remarkName = jo.optString(REMARK_NAME);
		groupName = jo.optString(GROUP_NAME);
		fromType = jo.optInt(FROM_TYPE);
	}

	public SetRelationRequestCommand toCommand() {
		return new SetRelationRequestCommand(fuid, remarkName, groupName, fromType);

	}

	/**
	 * Null names and a fromType of 0 or less are left out, so Relation(fuid, name) serializes to
	 * only fuid and remarkName, and parsing that back gives groupName "". A JSONException is
	 * swallowed, and whatever was already put is returned.
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(FRIEND_UID, fuid);
			if (remarkName != null) {
				jo.put(REMARK_NAME, remarkName);
			}
			if (groupName != null) {
				jo.put(GROUP_NAME, groupName);
			}
			if (fromType > 0) {
				jo.put(FROM_TYPE, fromType);
			}
		} catch (JSONException e) {
		}
		return jo.toString();
	}
}
