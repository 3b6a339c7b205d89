package com.elvara.im.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvara.common.helper.ReleaseManager;
import com.elvara.im.conn.BaseConnector;
import com.elvara.im.conn.Credentials;
import com.elvara.im.protocol.bresp.AddFriendAttentionResponse;
import com.elvara.im.protocol.req.ComLogin2RequestCommand;
import com.elvara.im.protocol.resp.BusinessResponseCommand;
import com.elvara.im.protocol.resp.LoginResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.QuickRegistrationResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.junit.Test;

public class ProtocolFrameTest {

    @Test
    public void requestSerialisesToPatchedFrame() throws Exception {
        Credentials credentials = new Credentials(0, "secret", "1", "ext");
        credentials.setAccount("ab@b.cn");
        ComLogin2RequestCommand login = new ComLogin2RequestCommand(credentials);
        login.resetRidSid(513, 0x01020304);
        byte[] frame = login.getRequestByte();

        ByteBuffer b = ByteBuffer.wrap(frame);
        assertEquals(frame.length, b.getShort() & 0xFFFF);
        assertEquals(5, b.get());
        assertEquals(36, b.get());
        assertEquals(513, b.getShort() & 0xFFFF);
        assertEquals(0x01020304, b.getInt());
        assertEquals(3, b.get()); // e-mail login type
        assertEquals("ab@b.cn", tlv2(b));
        byte[] res = new byte[4];
        b.get(res);
        assertArrayEquals(new byte[] { 'a', 0, 0, 0 }, res);
        b.get(); // wait
        assertEquals(ProtocolUtil.md5Encrypt("secret"), tlv2(b));
        assertEquals(ReleaseManager.stringVersion2Long("1"), b.getInt());
        assertEquals("ext", tlv2(b));
        assertEquals(0, b.remaining());
        assertEquals(1, login.mSendTimes);
    }

    @Test
    public void streamOfFramesParsesIntoCommands() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quick registration reply: uid, TLV2 password
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(ProtocolUtil.intToByteArray(10001));
        writeTlv2(body, "pw");
        stream.write(frame(35, 3, 7, body.toByteArray()));
        // error reply to a message: iq 9, code 404, reason
        body = new ByteArrayOutputStream();
        body.write(ProtocolUtil.intToByteArray(9, 2));
        body.write(ProtocolUtil.intToByteArray(404, 2));
        writeTlv2(body, "offline");
        stream.write(frame(7, 0, 8, body.toByteArray()));
        // business reply: attention type 7, sub 1, response code 1 with a reason
        body = new ByteArrayOutputStream();
        body.write(ProtocolUtil.intToByteArray(10001));
        body.write(ProtocolUtil.intToByteArray(4, 2));
        body.write(ProtocolUtil.intToByteArray(7, 2));
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        writeTlv2(sub, "full");
        body.write(ProtocolUtil.intToByteArray(9 + sub.size() - 2, 2));
        body.write(ProtocolUtil.intToByteArray(9 + sub.size() - 2, 2));
        body.write(1);
        body.write(ProtocolUtil.intToByteArray(1, 2));
        body.write(ProtocolUtil.intToByteArray(1, 2));
        body.write(sub.toByteArray());
        stream.write(frame(27, 1, 9, body.toByteArray()));
        byte[] data = stream.toByteArray();

        KKResponse response = new KKResponse(data, data.length, true);
        List<ResponseCommand> children = response.getChildren();
        assertEquals(3, children.size());

        QuickRegistrationResponseCommand reg = (QuickRegistrationResponseCommand) children.get(0);
        assertEquals(10001, reg.myUid);
        assertEquals("pw", reg.password);
        assertEquals(7, reg.mRid);

        MessageResponseCommand error = (MessageResponseCommand) children.get(1);
        assertTrue(error.isErrorResult());
        assertEquals(404, error.mErrorCode);
        assertEquals("offline", error.mErrorReason);
        assertEquals(9, error.msgId);

        BusinessResponseCommand business = (BusinessResponseCommand) children.get(2);
        assertEquals(7, business.businessType);
        assertNotNull(business.subcommand);
        AddFriendAttentionResponse attention = (AddFriendAttentionResponse) business.subcommand;
        assertEquals(1, attention.mResponseCode);
        assertEquals("full", attention.mErrorReason);

        // an error reply to a login is no login
        body = new ByteArrayOutputStream();
        body.write(ProtocolUtil.intToByteArray(10, 2));
        body.write(ProtocolUtil.intToByteArray(401, 2));
        writeTlv2(body, "refused");
        assertFalse(new LoginResponseCommand(frame(3, 0, 10, body.toByteArray())).loggedIn);
    }

    @Test
    public void compressedHttpBodyIsTheGzipItIsLabelled() throws Exception {
        AbstractHttpEntity body = BaseConnector.getCompressedEntity("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("gzip", body.getContentEncoding().getValue());
        assertEquals("hello", new String(new GZIPInputStream(body.getContent()).readAllBytes(), StandardCharsets.UTF_8));
    }

    private static byte[] frame(int command, int version, int rid, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ProtocolUtil.intToByteArray(6 + body.length, 2));
        out.write(version);
        out.write(command);
        out.write(ProtocolUtil.intToByteArray(rid, 2));
        out.write(body);
        return out.toByteArray();
    }

    private static void writeTlv2(ByteArrayOutputStream out, String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(ProtocolUtil.intToByteArray(b.length, 2));
        out.write(b);
    }

    private static String tlv2(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xFFFF];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}
