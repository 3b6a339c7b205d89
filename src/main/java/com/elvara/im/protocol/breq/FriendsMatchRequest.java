/*
 * Turns a comma-separated phone string into a JSON object holding the sender uid and a phone
 * array, then writes that JSON as the body with writeTLV3. Equality is left entirely to the base
 * class.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMatchRequest extends BusinessSubRequestCommand {

	public static final String PARAM_PHONE = "phone";
	public static final String PHONE_SEPARATOR = ",";
	public static final String PARAM_UID = "uid";

	private final String phoneList;

	public FriendsMatchRequest(String phones) {
		super(1);
		this.phoneList = phones;
	}

	private String buildBody() {
		JSONObject json = new JSONObject();
		// Phones stay strings, so leading zeros or plus signs survive; split drops trailing empty
		// entries, so "111,222," yields ["111","222"], while an empty input yields [""].
		String[] phoneArray = phoneList.split(PHONE_SEPARATOR);
		JSONArray array = new JSONArray(Arrays.asList(phoneArray));
		try {
			json.put(PARAM_UID, mFromUid);
			json.put(PARAM_PHONE, array);
		} catch (JSONException e) {
			// A JSONException is only logged, and whatever keys were already added are still
			// returned and sent.
			Log.e("FriendsMatchRequest", "build friends match json error", e);
		}
		return json.toString();
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		this.writeTLV3(baos, buildBody());
	}

	@Override
	public String toString() {
		return super.toString() + " -- uid:" + this.mFromUid + " -- "
				+ "phoneList : " + this.phoneList;
	}

	@Override
	public boolean equals(Object o) {
		// Only the base check; phoneList is not compared.
		return super.equals(o);
	}

}
