package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.model.ChatMessage2;
import com.elvara.im.ImConfig;
import com.elvara.im.common.EventBusFactory;
import com.elvara.im.conn.Credentials;
import com.elvara.im.conn.KKConnection;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.events.CommandEvent;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.stubs.AppHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The other version's chat screen (NewPairChatActivity) sends a text to a friend who is online
 * on the stand-ins, and shows the friend's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NewPairChatJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    /** The friend: the app's own IM client, logged in to the stand-in as another user. */
    private static KKConnection peer(int uid, String password, final List<ResponseCommand> received) {
        ServerAddress.CURRENT_TCP_ADDRESS = "127.0.0.1:" + host.im.getPort();
        KKConnection peer = new KKConnection(EventBusFactory.create("peer"), null);
        peer.addCommandReceivedHandler(new CommandHandler() {
            @Override
            public void onCommand(CommandEvent event) {
                received.add((ResponseCommand) event.getCommand());
            }
        });
        peer.mIsUserActive = true;
        peer.restartConnector();
        peer.renewConnector(false);
        assertTrue(AppHost.await(peer::isConnected, 5000));
        Credentials credentials = new Credentials(uid, password, "4.8.2", "");
        credentials.setLoginType(1);
        credentials.setAccount(String.valueOf(uid));
        peer.setCredentials(credentials);
        peer.mIsNowComLogin2 = true;
        peer.connect2();
        assertTrue(AppHost.await(peer::isLoggedIn, 5000));
        return peer;
    }

    private static MessageResponseCommand messageFrom(List<ResponseCommand> received, int uid) {
        for (ResponseCommand c : received) {
            if (c instanceof MessageResponseCommand && c.mFromUid == uid && !((MessageResponseCommand) c).isResponseReceived
                    && ((MessageResponseCommand) c).msgContent != null) {
                return (MessageResponseCommand) c;
            }
        }
        return null;
    }

    /** The row of the list showing the message with this content, drawn as the list draws it. */
    private static View rowOf(ListView list, String content, int direction) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ChatMessage2 message = ChatMessage2.fromCursor((Cursor) adapter.getItem(i));
            if (content.equals(message.content) && message.direction == direction) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void textGoesToTheFriendAndTheAnswerShows() throws Exception {
        int me = host.im.addUser("me@example.com", "secret");
        int friend = host.im.addUser("friend@example.com", "secret2");
        Global.setCommonUid(me);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = me;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        new Profile("Me", "", me).toContentValues(values);
        values.put(Profile.UID, me);
        resolver.insert(Profile.Uri_Profile, values);
        ChatFriend row = new ChatFriend();
        row.uid = friend;
        row.displayName = "Friend";
        row.friendType = ChatFriend.TYPE_FRIEND;
        row.updateOrAddChatFriend(resolver);

        List<ResponseCommand> received = new CopyOnWriteArrayList<ResponseCommand>();
        KKConnection peer = peer(friend, "secret2", received);
        ImConfig.LOGIN_UID = me;
        host.bindTalkService();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPairChatActivity.class)
                .putExtra("uid", friend).putExtra("load_pair_chat_category", "category_from_activity");
        final NewPairChatActivity chat = Robolectric.buildActivity(NewPairChatActivity.class, intent).setup().get();
        assertEquals("Friend", ((TextView) chat.findViewById(R.id.view_title)).getText().toString());
        assertTrue(AppHost.await(() -> chat.mRemoteService != null, 5000));

        ((EditText) chat.findViewById(R.id.input)).setText("hello friend");
        chat.findViewById(R.id.send_text).performClick();
        assertTrue(AppHost.await(() -> messageFrom(received, me) != null, 10000));
        MessageResponseCommand sent = messageFrom(received, me);
        assertEquals("hello friend", sent.msgContent);
        assertEquals("", ((EditText) chat.findViewById(R.id.input)).getText().toString());

        ImConfig.LOGIN_UID = friend;
        MessageRequestCommand answer = new MessageRequestCommand(me, false);
        answer.id = "0_" + (sent.msgId + 1);
        answer.msgContent = "hello back";
        peer.sendCommand(answer);
        ImConfig.LOGIN_UID = me;

        final ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        assertTrue(AppHost.await(() -> rowOf(list, "hello back", 1) != null, 10000));
        View answerRow = rowOf(list, "hello back", 1);
        assertEquals("hello back", ((TextView) answerRow.findViewById(R.id.msg_content)).getText().toString());
        assertEquals(View.VISIBLE, answerRow.findViewById(R.id.friend_frame_chat2).getVisibility());
        assertNotNull(answerRow.findViewById(R.id.msg_direction).getBackground()); // a bubble behind the text
        View sentRow = rowOf(list, "hello friend", 0);
        assertNotNull(sentRow);
        assertEquals(View.VISIBLE, sentRow.findViewById(R.id.friend_frame_chat).getVisibility());
    }
}
