/*
 * Heartbeat request with command code 2. buildBody writes nothing, so the body is empty.
 */
package com.elvara.im.protocol.req;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HeartBeatRequestCommand extends RequestCommand {

	public HeartBeatRequestCommand() {
		super(2);
	}

	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
	}

	public boolean equals(Object o) {
		return super.equals(o);
	}
}
