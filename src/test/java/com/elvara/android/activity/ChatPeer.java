package com.elvara.android.activity;

import static org.junit.Assert.assertTrue;

import com.elvara.im.common.EventBusFactory;
import com.elvara.im.conn.Credentials;
import com.elvara.im.conn.KKConnection;
import com.elvara.im.events.CommandEvent;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.protocol.req.ChatStateRequestCommand;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.resp.ChatStateResponseCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.stubs.AppHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The friend at the other end of a chat: a second client of the IM stand-in on the app's own
 * KKConnection, logged in by uid, that sends messages and chat states and sends back the receipt a
 * client owes for each message that asks for one.
 */
final class ChatPeer {

    final int uid;
    final KKConnection connection = new KKConnection(EventBusFactory.create("peer"), null);
    final List<ResponseCommand> received = new CopyOnWriteArrayList<ResponseCommand>();

    ChatPeer(int uid, String password) {
        this.uid = uid;
        connection.addCommandReceivedHandler(new CommandHandler() {
            @Override
            public void onCommand(CommandEvent event) {
                received.add((ResponseCommand) event.getCommand());
            }
        });
        connection.mIsUserActive = true;
        connection.restartConnector();
        connection.renewConnector(false);
        assertTrue(AppHost.await(connection::isConnected, 10000));
        Credentials credentials = new Credentials(uid, password, "4.8.2", "");
        credentials.setLoginType(1);
        credentials.setAccount(String.valueOf(uid));
        connection.setCredentials(credentials);
        connection.mIsNowComLogin2 = true;
        connection.connect2();
        assertTrue(AppHost.await(() -> first(ComLogin2ResponseCommand.class) != null, 10000));
        connection.setLoggedIn();
    }

    <T extends ResponseCommand> T first(Class<T> type) {
        for (ResponseCommand c : received) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    /** The next message (not a receipt) from the app, taken out of what was received. */
    MessageResponseCommand nextMessage(long millis) {
        final MessageResponseCommand[] got = new MessageResponseCommand[1];
        AppHost.await(() -> {
            for (ResponseCommand c : received) {
                if (c instanceof MessageResponseCommand && !((MessageResponseCommand) c).isResponseReceived
                        && !c.isErrorResult()) {
                    received.remove(c);
                    got[0] = (MessageResponseCommand) c;
                    return true;
                }
            }
            return false;
        }, millis);
        return got[0];
    }

    /** The receipt the app asked for: the message was received. */
    void sendReceipt(MessageResponseCommand message) {
        MessageRequestCommand receipt = new MessageRequestCommand(message.mFromUid, true);
        receipt.mToResource = message.mFromResource;
        receipt.id = message.msgFinalId;
        receipt.msgContent = "R";
        connection.sendCommand(receipt);
    }

    /** A message of the given kind (the code's "kind_sequence") to uid. */
    void send(int toUid, String code, String content) {
        MessageRequestCommand message = new MessageRequestCommand(toUid, false);
        message.id = code;
        message.msgContent = content;
        connection.sendCommand(message);
    }

    void chatState(int toUid, String state) {
        ChatStateRequestCommand command = new ChatStateRequestCommand(state);
        command.mToUid = toUid;
        connection.sendCommand(command);
    }

    /** The last chat state the app sent, or null. */
    String lastChatState() {
        String state = null;
        for (ResponseCommand c : received) {
            if (c instanceof ChatStateResponseCommand) {
                state = ((ChatStateResponseCommand) c).state;
            }
        }
        return state;
    }

    void close() {
        connection.logout();
    }
}
