package com.elvara.im.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvara.common.android.PreferenceHelper;
import com.elvara.im.ImConfig;
import com.elvara.im.common.EventBusFactory;
import com.elvara.im.events.CommandEvent;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.req.QuickRegistrationRequestCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.MessageServerReceivedCommand;
import com.elvara.im.protocol.resp.QuickRegistrationResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.stubs.ImServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's own client (KKConnection with its NagaConnector) against the stand-in IM server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KKConnectionStandInTest {

    private ImServer server;
    private int registered;

    /** One client: its connection and every command it received. */
    private static class Client {
        final KKConnection connection = new KKConnection(EventBusFactory.create("client"), null);
        final List<ResponseCommand> received = new CopyOnWriteArrayList<ResponseCommand>();
        int uid;

        Client() {
            connection.addCommandReceivedHandler(new CommandHandler() {
                @Override
                public void onCommand(CommandEvent event) {
                    received.add((ResponseCommand) event.getCommand());
                }
            });
        }

        <T extends ResponseCommand> T await(Class<T> type) throws InterruptedException {
            for (int i = 0; i < 250; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (ResponseCommand c : received) {
                    if (type.isInstance(c)) {
                        received.remove(c);
                        return type.cast(c);
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + type.getSimpleName() + " arrived");
        }
    }

    @Before
    public void startServer() throws Exception {
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
        server = new ImServer(0);
        server.start();
        ServerAddress.CURRENT_TCP_ADDRESS = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Client connect() throws InterruptedException {
        Client client = new Client();
        client.connection.mIsUserActive = true;
        client.connection.restartConnector();
        client.connection.renewConnector(false);
        for (int i = 0; i < 250 && !client.connection.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(client.connection.isConnected());
        return client;
    }

    /** Quick registration (35), then ComLogin2 (36) by uid with the password it gave. */
    private Client register() throws Exception {
        Client client = connect();
        QuickRegistrationRequestCommand reg = new QuickRegistrationRequestCommand();
        reg.type = 1;
        reg.value = "user" + (++registered) + "@example.com";
        reg.password = "secret" + registered;
        client.connection.sendCommand(reg);
        QuickRegistrationResponseCommand answer = client.await(QuickRegistrationResponseCommand.class);
        assertFalse(answer.isErrorResult());
        client.uid = answer.myUid;
        assertTrue(client.uid > 0);
        ComLogin2ResponseCommand login = login(client, answer.password);
        assertFalse(login.isErrorResult());
        assertTrue(client.connection.isLoggedIn());
        client.connection.setLoggedIn();
        return client;
    }

    private ComLogin2ResponseCommand login(Client client, String password) throws Exception {
        Credentials credentials = new Credentials(client.uid, password, "4.8.2", "");
        credentials.setLoginType(1);
        credentials.setAccount(String.valueOf(client.uid));
        client.connection.setCredentials(credentials);
        client.connection.mIsNowComLogin2 = true;
        client.connection.connect2();
        return client.await(ComLogin2ResponseCommand.class);
    }

    private static void send(Client from, int toUid, String id, String text) {
        ImConfig.LOGIN_UID = from.uid;
        MessageRequestCommand message = new MessageRequestCommand(toUid, false);
        message.id = id;
        message.msgContent = text;
        from.connection.sendCommand(message);
    }

    @Test
    public void registrationThenLogin() throws Exception {
        Client client = register();
        assertTrue(client.connection.isLoggedIn());
    }

    @Test
    public void wrongPasswordGives102() throws Exception {
        Client client = register();
        Client other = connect();
        other.uid = client.uid;
        ComLogin2ResponseCommand answer = login(other, "not-the-password");
        assertTrue(answer.isErrorResult());
        assertEquals(102, answer.mErrorCode);
        assertFalse(other.connection.isLoggedIn());
    }

    @Test
    public void messageArrivesWithItsIdAndReceiptComesBack() throws Exception {
        Client alice = register();
        Client bob = register();

        send(alice, bob.uid, "1_4321", "hello bob");
        MessageServerReceivedCommand ack = alice.await(MessageServerReceivedCommand.class);
        assertEquals(4321, ack.msgId);
        MessageResponseCommand delivered = bob.await(MessageResponseCommand.class);
        assertEquals(alice.uid, delivered.mFromUid);
        assertEquals("hello bob", delivered.msgContent);
        assertEquals(4321, delivered.msgId);
        assertFalse(delivered.isResponseReceived);

        ImConfig.LOGIN_UID = bob.uid;
        MessageRequestCommand receipt = new MessageRequestCommand(alice.uid, true);
        receipt.id = delivered.msgType + "_" + delivered.msgId;
        bob.connection.sendCommand(receipt);
        MessageResponseCommand back = alice.await(MessageResponseCommand.class);
        assertTrue(back.isResponseReceived);
        assertEquals(4321, back.msgId);
        assertEquals(bob.uid, back.mFromUid);
    }

    @Test
    public void messageToOfflinePeerGives404() throws Exception {
        Client alice = register();
        int bob = server.addUser("bob@example.com", "secret"); // registered, never online

        send(alice, bob, "1_77", "are you there");
        MessageResponseCommand answer = alice.await(MessageResponseCommand.class);
        assertTrue(answer.isErrorResult());
        assertEquals(404, answer.mErrorCode);
        assertEquals(77, answer.msgId);
    }
}
