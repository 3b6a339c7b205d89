/*
 * A serializable snapshot of a chat with one user, holding the uid, source resource, last message
 * and chat state.
 */
package com.elvara.android.data;

import com.elvara.android.utils.SU;

import java.io.Serializable;

public class SimpleChatting implements Serializable {

	private static final long serialVersionUID = 4255241214093145753L;
	public int uid;
	public String fromResource;
	public String lastMsg;
	public String chatState;

	public SimpleChatting(int uid, String fromResource, String chatState, String lastMsg) {
		this.uid = uid;
		this.fromResource = fromResource;
		// Values that SU.isEmpty rejects are not assigned, so chatState and lastMsg stay null in
		// that case.
		if (!SU.isEmpty(chatState)) {
			this.chatState = chatState;
		}
		if (!SU.isEmpty(lastMsg)) {
			this.lastMsg = lastMsg;
		}
	}

	@Override
	public String toString() {
		return "SimpleChatting" + " - " + "uid:" + uid + ", lastMsg:" + lastMsg + ", fromResource:" + fromResource + ", chatState:" + chatState;
	}

}
