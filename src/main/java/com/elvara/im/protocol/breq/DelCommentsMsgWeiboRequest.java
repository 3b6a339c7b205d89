/*
 * Sends a string id and an int type as a JSON object with keys uid, id and type, which writeTLV2
 * writes as the whole body. The TYPE_ constants give the values 1 to 4 for the type argument, and
 * equality and hashing cover both id and type on top of the base class.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.log.Log;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//删除微博|评论|评论提醒|消息提醒
public class DelCommentsMsgWeiboRequest extends BusinessSubRequestCommand {

	public static int TYPE_MSG_UPDATES = 1;
	public static int TYPE_COMMENT = 2;
	public static int TYPE_WEIBO = 3;
	public static int TYPE_COMMENT_UPDATES = 4;

	private String PARAM_UID = "uid";
	private String PARAM_ID = "id";
	private String PARAM_TYPE = "type";

	private String id;
	/**
	 * The type is not checked against the TYPE_ constants; any int is put into the JSON as given.
	 */
	private int type;

	public DelCommentsMsgWeiboRequest(String id, int type) {
		super(3);
		this.id = id;
		this.type = type;
	}

	private String buildBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_UID, mFromUid);
			json.put(PARAM_ID, id);
			json.put(PARAM_TYPE, type);
		} catch (JSONException e) {
			Log.e("UpdatesInfoQueryRequest",
					"build updates info query json error", e);
		}
		return json.toString();
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		writeTLV2(baos, buildBody());

	}

	@Override
	public String toString() {
		return super.toString() + " -- fromUid:" + mFromUid + ",id: " + id
				+ ",type:" + type;
	}

	@Override
	public int hashCode() {
		// Seeds 85 and 95 are odd as HashCodeBuilder requires; appendSuper folds in the base hash,
		// so equal objects hash alike only if the base hashCode agrees with the base equals.
		return new HashCodeBuilder(85, 95).append(id).append(type)
				.appendSuper(super.hashCode()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			DelCommentsMsgWeiboRequest another = (DelCommentsMsgWeiboRequest) o;
			ret = (StringUtils.equals(this.id, another.id) && this.type == another.type);
		}
		return ret && ret;
	}

}
