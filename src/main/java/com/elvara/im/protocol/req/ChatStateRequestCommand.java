/*
 * Builds request command 9, which tells a peer the sender's chat state. The body holds the sender
 * and recipient uids, the recipient resource and a one-byte state code mapped from the state name.
 * buildAndReturnBody builds the body and hands back the stored body bytes.
 */
package com.elvara.im.protocol.req;

import com.elvara.im.protocol.Command;
import com.elvara.im.protocol.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Send Chat State (Composing/Paused/Active/Inactive/Gone)
 */
public class ChatStateRequestCommand extends RequestCommand {

  private final String chatState;

  public ChatStateRequestCommand(String chatState) {
    super(9);
    this.chatState = chatState;
  }

  @Override
  protected void buildBody(ByteArrayOutputStream baos) throws IOException {
    baos.write(ProtocolUtil.intToByteArray(mFromUid));
    baos.write(ProtocolUtil.intToByteArray(mToUid));
    baos.write(getResource(mToResource)); // 1Byte/String

    // Matching ignores case, so "Composing" and "composing" give the same code. A null or
    // unrecognised name maps to 0 rather than failing.
    Integer chatStatus = getStateCode(chatState);
    baos.write(ProtocolUtil.intToByteArray(chatStatus, 1));
  }

  public byte[] buildAndReturnBody() {
    // Calls the inherited no-argument buildBody and then returns mBody as it stands after that
    // call.
    buildBody();
    return mBody;
  }

  private int getStateCode(String state) {
    int ret = 0;

    if ("active".equalsIgnoreCase(state)) {
      ret = Command.ChatStatus.CHAT_STATUS_ACTIVE;
    } else if ("inactive".equalsIgnoreCase(state)) {
      ret = Command.ChatStatus.CHAT_STATUS_INACTIVE;
    } else if ("gone".equalsIgnoreCase(state)) {
      ret = Command.ChatStatus.CHAT_STATUS_GONE;
    } else if ("composing".equalsIgnoreCase(state)) {
      ret = Command.ChatStatus.CHAT_STATUS_COMPOSING;
    } else if ("paused".equalsIgnoreCase(state)) {
      ret = Command.ChatStatus.CHAT_STATUS_PAUSED;
    }

    return ret;
  }

  @Override
  public String toString() {
    return super.toString() + " -- " + chatState;
  }
  
  @Override
  public boolean equals(Object o) {
    boolean isEquale = super.equals(o);
    RequestCommand another = (RequestCommand) o;
    // Two commands match only when super.equals holds and both target the same nonzero recipient,
    // so a command with mToUid 0 never equals another. The state is not compared: "composing" and
    // "paused" to the same user count as equal.
    isEquale = isEquale &&  mToUid != 0 && mToUid == another.mToUid;
    return isEquale;
  }

}
