/*
 * Builds request command 38 for password recovery: a one-byte type followed by the length-prefixed
 * value and token. The body has no sender uid or request id, and toString prints the token masked.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FindPasswordRequestCommand extends RequestCommand {
	
	public int type;
	public String value;
	public String token;

	public FindPasswordRequestCommand(int type,String value,String token){
		super(38);
		this.type = type;
		this.value = value;
		this.token = token; 
	}


	@Override
	protected void buildBody(ByteArrayOutputStream baos) throws IOException {
		baos.write(ProtocolUtil.intToByteArray(type, 1));
		writeTLV2(baos, value);
		writeTLV2(baos,token);
	}

	@Override
	public String toString() {
		return super.toString()
				+" -- type:" + type
				+",value: "+ value
				+",token:***";
	}
	

}
