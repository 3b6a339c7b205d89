/*
 * Sends a location as a JSON object holding the sender uid, lng and lat, written through
 * writeTLV2. The coordinates are final doubles fixed at construction, and equality is left to the
 * base class.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LbsInfoRequest extends BusinessSubRequestCommand {
	public static final String PARAM_LNG = "lng";
	public static final String PARAM_LAT = "lat";
	public static final String PARAM_UID = "uid";
	
	private final double mLat;
	private final double mLng;
	
	/**
	 * Arguments come longitude first, then latitude, the reverse of the field declaration order,
	 * so callers must pass (lng, lat).
	 */
	public LbsInfoRequest(double lng,double lat) {
		super(2);
		mLat = lat;
		mLng = lng;
	}
	
	private String buildBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_UID, mFromUid);
			json.put(PARAM_LNG, mLng);
			json.put(PARAM_LAT, mLat);
		} catch (JSONException e) {
			// The exception is only logged and the partly built JSON is still sent; JSONObject.put
			// throws JSONException for a NaN or infinite double.
			Log.e("FriendsLbsLocationUploadRequest", "build friends lbs location info json error", e);
		}
		return json.toString();
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV2(baos, buildBody());
	}

	@Override
	public String toString() {
		return super.toString() + " -- uid:" + this.mFromUid + " -- "
				+ "Lat : " + this.mLat + " -- "+ "Lng : " + this.mLng;
		
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

}
