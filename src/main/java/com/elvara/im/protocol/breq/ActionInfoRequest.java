/*
 * Serializes a comma-separated list of action ids into a binary body: the inherited sender uid
 * with length 4, a count with length 2, then each id parsed as an int and written with length 2.
 * Equality adds the raw action string to the base class check.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 构造用户行为的字符串,逗号分割每个id
 */
public class ActionInfoRequest extends BusinessSubRequestCommand {

	public static final String ACTION_SEPARATOR = ",";
	
	private String actionStr;
	
	public ActionInfoRequest(String actionStr) {
		super(5);
		this.actionStr = actionStr;
	}

	@Override
	public void writeBody(ByteArrayOutputStream baos) throws IOException {
		// String.split never returns null and drops trailing empty entries, so "3,7,12" gives a
		// count of 3, "3,7," gives 2, and an empty string still gives one element, [""].
		String[] temp =  actionStr.split(ACTION_SEPARATOR);
		int actionCount = 0;
		if (temp != null && temp.length != 0) {
			actionCount = temp.length;
		}
		baos.write(ProtocolUtil.intToByteArray(mFromUid, 4));
		baos.write(ProtocolUtil.intToByteArray(actionCount, 2));
		for (int i = 0; i < actionCount; ++i) {
			// Each token must be a plain decimal integer; a blank or non-numeric token makes
			// parseInt throw NumberFormatException after the uid and count have already been
			// written to baos.
			baos.write(ProtocolUtil.intToByteArray(Integer.parseInt(temp[i]), 2));
		}
	}

	@Override
	public String toString() {
		return super.toString()+" -- uid:"+mFromUid+",actionStr: "+actionStr;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		ret = super.equals(o);
		if (ret) {
			// The cast runs only after super.equals returns true, so that check must reject
			// objects of other classes or this line throws ClassCastException.
			ActionInfoRequest another = (ActionInfoRequest)o;
			ret = StringUtils.equals(this.actionStr, another.actionStr);
		}
		return ret && ret;
	}

}
