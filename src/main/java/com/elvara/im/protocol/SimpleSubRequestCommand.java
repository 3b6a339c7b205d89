/*
 * Base for sub-commands that write themselves into a shared output stream through writeBody.
 * equals compares only mSubCommand, so instances of different subclasses with the same sub-command
 * id are equal.
 */
package com.elvara.im.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class SimpleSubRequestCommand extends SimpleSubCommand {


	
	protected abstract void writeBody(ByteArrayOutputStream baos) throws IOException;
	
	public void writeBytes(ByteArrayOutputStream baos)  throws IOException{
		
		this.writeBody(baos);
	}

	
	@Override
	public boolean equals(Object o) {

		boolean flag = false;

		if (o == null) {
			return false;
		}

		if (o instanceof SimpleSubRequestCommand) {

			SimpleSubRequestCommand other = (SimpleSubRequestCommand) o;

			return this.mSubCommand == other.mSubCommand;
		}

		return flag;
	}
	
	
}
