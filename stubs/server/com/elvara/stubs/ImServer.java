/*
 * Stand-in for the app's IM server: the TCP service that com.elvara.im.conn.NagaConnector talks
 * to. It is written from the client classes' side of each exchange (com.elvara.im.protocol) and
 * follows shared/reference/protocol.md: big-endian integers; request header len(2) ver(1) cmd(1)
 * rid(2) sid(4); response header len(2) ver(1) cmd(1) rid(2), replies echo the request's rid,
 * pushes use rid 0; an error reply has version 0 and the body iq(2) code(2) TLV2 reason.
 * Accounts, profiles, relations and messages live in memory and are lost on stop.
 * It uses only the JDK and none of the app's classes.
 */
package com.elvara.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ImServer {

	/** Commands a client sends before it has a session (KKCommand.isPreLoginCommand), plus heartbeat. */
	private static final Set<Integer> NO_SESSION = Set.of(2, 26, 33, 35, 36, 38, 39);

	/** Command ids the client's KKResponse can parse; an unhandled request is answered only with these. */
	private static final Set<Integer> CLIENT_PARSES = Set.of(2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 19, 20,
			21, 23, 26, 27, 28, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 255);

	private static final int SERVER_ID = 1;
	private static final int PAGE = 80; // entries per page for 14 and 19, as UserDelegate pages 19
	private static final int INFO_PAGE = 20; // entries per GetInfo list page, to stay under 10240 bytes
	private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$";
	private static final int SPACE_UID = 1000000003; // a user's space: messages to it are its posts
	private static final int WEIBO_UID = 1000000002; // the microblog friend: messages to it are shares

	/** One business sub-command of commands 27 and 33. */
	public interface Business {
		/**
		 * @param uid the caller's uid (0 before login)
		 * @param body the sub-command body (after Lout, Lin, version and sub id)
		 * @return the data that follows respCode 0 in the sub-response
		 * @throws Refused to answer with respCode > 0 and a reason
		 */
		Out handle(int uid, In body) throws IOException;
	}

	/** Thrown by a business handler to answer respCode = code with a TLV2 reason. */
	public static class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		public Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	static class User {
		int uid, account, sex, birth, gtdYear, constellation, score, kMoney;
		String password, email, phone, vid, nick, school, description, photoIds, exinfo;
		String job, hobby, uplace; // from SetProfile's exinfo
		int showFlag;
		boolean emailUnverified; // an address bound through /froyo/bindEmail, its link not yet opened
		long weiboUid, renrenUid, weiboEnd; // accounts bound through the OAuth pages; weiboEnd in s
		long infoTime, photoTime, locTime, frozenUntil;
		int logins;
		double lng, lat;
		final Map<Integer, Relation> friends = new LinkedHashMap<>();
		final Map<Integer, Long> blacklist = new LinkedHashMap<>(); // uid -> since (s)
		final Map<Integer, Long> attention = new LinkedHashMap<>(); // uids this user follows -> since (s)
	}

	static class Relation {
		String remark, group;
		int fromType;
		long since;
	}

	static class Message {
		int from, to, chatType, msgType, msgId;
		String content, tmpId;
		long time;
	}

	private final int requestedPort;
	private ServerSocket serverSocket;
	private DatagramSocket lookupSocket;
	/** host:port of the HTTP stand-in, answered by the server lookup (DynamicServerHelper) */
	public volatile String httpAddress;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Conn> online = new HashMap<>();
	final List<Message> messages = new ArrayList<>();
	final List<long[]> profileViews = new ArrayList<>(); // {viewer, viewed, time (s)} of GetInfo by uid
	final List<String> reports = new ArrayList<>();
	private final List<String> deviceInfos = new ArrayList<>();
	private final Map<String, Long> frozenDevices = new HashMap<>(); // device uuid -> frozen until (s)
	private final Map<Integer, List<Integer>> pushReturns = new HashMap<>(); // push msgId -> user options
	private final Map<Integer, Business> businesses = new HashMap<>();
	private final Random random = new Random();
	// Uids go on across the servers of one process, so a client an earlier server's user left
	// running (it reconnects to the reused port) cannot log in as a new server's user.
	private static int nextUid = 10001;
	private int nextAccount = 20000001, nextMsgId = 1, nextPushId = 1;

	/** @param port TCP port on loopback, 0 for any free port */
	public ImServer(int port) {
		requestedPort = port;
		business(1, 3, this::deviceInfo);
		business(9, 1, this::kitTimes);
		business(9, 2, this::kitChanges);
		SettingsBusiness.install(this);
		SquareBusiness.install(this);
		FriendsBusiness.install(this);
	}

	/**
	 * Registers the handler of business type/sub for commands 27 and 33, one method per pair, e.g.
	 * business(7, 1, this::addAttention). Handlers run under the server's lock, as all commands do.
	 */
	public synchronized void business(int type, int sub, Business handler) {
		businesses.put(type << 16 | sub, handler);
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		final ServerSocket ss = serverSocket;
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Conn c = new Conn(ss.accept());
					conns.add(c);
					Thread r = new Thread(c, "im-conn");
					r.setDaemon(true);
					r.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "im-accept");
		t.setDaemon(true);
		t.start();
		lookupSocket = new DatagramSocket(getPort(), InetAddress.getLoopbackAddress());
		final DatagramSocket ls = lookupSocket;
		Thread u = new Thread(() -> {
			byte[] buf = new byte[1024];
			while (!ls.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ls.receive(p);
					String http = httpAddress == null ? "127.0.0.1:80" : httpAddress;
					byte[] answer = ("[{\"TCP\":\"127.0.0.1:" + getPort() + "\",\"HTTP\":\"" + http
							+ "\",\"PHOTO_DOWN\":\"" + http + "\"}]").getBytes(StandardCharsets.UTF_8);
					ls.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "im-lookup");
		u.setDaemon(true);
		u.start();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				lookupSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		ImServer im = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		im.start();
		System.out.println("IM stand-in on 127.0.0.1:" + im.getPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- connection and framing

	private class Conn implements Runnable {
		final Socket socket;
		int uid, sid;
		String resource = "", device = "";

		Conn(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					int len = in.readUnsignedShort();
					if (len < 10) {
						break; // cannot hold a request header: the stream is out of step
					}
					byte[] frame = new byte[len];
					in.readFully(frame, 2, len - 2);
					handle(this, frame);
				}
			} catch (IOException e) {
				// connection ended
			} finally {
				close();
				closed(this);
			}
		}

		synchronized void send(byte[] frame) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** A request being answered: its connection, header fields and body reader. */
	private static class Req {
		final Conn c;
		final int cmd, rid;
		final In in;

		Req(Conn c, int cmd, int rid, In in) {
			this.c = c;
			this.cmd = cmd;
			this.rid = rid;
			this.in = in;
		}
	}

	/** Reads big-endian fields from a byte array. */
	public static class In {
		final byte[] b;
		int pos;

		In(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		public int u1() {
			return b[pos++] & 0xff;
		}

		public int u2() {
			return u1() << 8 | u1();
		}

		public int i4() {
			return u2() << 16 | u2();
		}

		public byte[] bytes(int n) {
			if (n < 0 || pos + n > b.length) {
				throw new ArrayIndexOutOfBoundsException(pos + n);
			}
			byte[] r = Arrays.copyOfRange(b, pos, pos + n);
			pos += n;
			return r;
		}

		public int remaining() {
			return b.length - pos;
		}

		/** TLV2: 2-byte length, UTF-8 bytes. */
		public String tlv2() {
			return new String(bytes(u2()), StandardCharsets.UTF_8);
		}

		/** Business TLV3: 2-byte length, GZIP data; like the client, non-gzip data reads as "". */
		public String tlv3() {
			byte[] z = bytes(u2());
			try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(z))) {
				return new String(g.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return "";
			}
		}

		/** Resource: fixed 4 bytes, zero-padded. */
		public String res4() {
			byte[] r = bytes(4);
			int n = 0;
			while (n < 4 && r[n] != 0) {
				n++;
			}
			return new String(r, 0, n, StandardCharsets.UTF_8);
		}
	}

	/** Writes big-endian fields; frame() wraps them in a response header. */
	public static class Out extends ByteArrayOutputStream {
		public Out u1(int v) {
			write(v);
			return this;
		}

		public Out u2(int v) {
			return u1(v >> 8).u1(v);
		}

		public Out i4(int v) {
			return u2(v >>> 16).u2(v);
		}

		public Out i8(long v) {
			return i4((int) (v >>> 32)).i4((int) v);
		}

		public Out bytes(byte[] v) {
			write(v, 0, v.length);
			return this;
		}

		public Out tlv2(String s) {
			byte[] v = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
			return u2(v.length).bytes(v);
		}

		public Out tlv3(String s) {
			if (s == null || s.isEmpty()) {
				return u2(0);
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) {
				g.write(s.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return u2(z.size()).bytes(z.toByteArray());
		}

		public Out res4(String s) {
			byte[] v = Arrays.copyOf(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8), 4);
			return bytes(v);
		}

		byte[] frame(int version, int cmd, int rid) {
			Out f = new Out().u2(6 + size()).u1(version).u1(cmd).u2(rid);
			f.write(buf, 0, count);
			return f.toByteArray();
		}
	}

	private void handle(Conn c, byte[] f) {
		int cmd = f[3] & 0xff;
		In in = new In(f, 4);
		int rid = in.u2();
		int sid = in.i4();
		Req r = new Req(c, cmd, rid, in);
		synchronized (this) {
			if (!NO_SESSION.contains(cmd) && (c.sid == 0 || sid != c.sid)) {
				if (CLIENT_PARSES.contains(cmd)) {
					error(r, 0, 100, "no session");
				}
				return;
			}
			try {
				dispatch(r);
			} catch (RuntimeException e) {
				error(r, 0, 105, "invalid request packet");
			}
		}
	}

	private void dispatch(Req r) {
		switch (r.cmd) {
		case 2: reply(r, 1, new Out()); break;
		case 6: presence(r); break;
		case 7: message(r); break;
		case 9: chatState(r); break;
		case 10: setRelation(r); break;
		case 11: removeRelation(r); break;
		case 13: setBlacklist(r); break;
		case 14: getBlacklist(r); break;
		case 19: getRelations(r); break;
		case 20: getUpdates(r); break;
		case 21: getProfile(r); break;
		case 23: setProfile(r); break;
		case 24: logout(r); break;
		case 26: comLogin(r); break;
		case 27: case 33: business(r); break;
		case 28: findFriend(r); break;
		case 32: pushReturn(r); break;
		case 34: userScore(r); break;
		case 35: quickRegistration(r); break;
		case 36: comLogin2(r); break;
		case 37: changePassword(r); break;
		case 38: findPassword(r); break;
		case 39: case 40: report(r); break;
		case 41: getInfo(r); break;
		case 43: setPhotoId(r); break;
		case 44: setRemark(r); break;
		case 45: facePacks(r); break;
		default:
			if (CLIENT_PARSES.contains(r.cmd)) {
				error(r, 0, 105, "unsupported command " + r.cmd);
			}
		}
	}

	private void reply(Req r, int version, Out body) {
		r.c.send(body.frame(version, r.cmd, r.rid));
	}

	private void error(Req r, int iq, int code, String reason) {
		r.c.send(new Out().u2(iq).u2(code).tlv2(reason).frame(0, r.cmd, r.rid));
	}

	/** Sends a push (rid 0) to the user's session; false when the user is offline. */
	boolean push(int uid, int version, int cmd, Out body) {
		Conn t = online.get(uid);
		if (t == null) {
			return false;
		}
		t.send(body.frame(version, cmd, 0));
		return true;
	}

	private synchronized void closed(Conn c) {
		conns.remove(c);
		if (c.uid != 0 && online.get(c.uid) == c) {
			online.remove(c.uid);
		}
	}

	// ---------------------------------------------------------------- accounts and sessions

	private void quickRegistration(Req r) {
		int type = r.in.u1();
		String value = r.in.tlv2();
		String password = r.in.tlv2();
		r.in.tlv2(); // regCode
		r.in.tlv2(); // src
		r.in.tlv2(); // apkVer
		r.in.u1(); // platform
		r.in.tlv2(); // token
		r.in.u1(); // sysInstalled
		long frozen = frozenSeconds(frozenDevices.get(r.in.tlv2()));
		if (frozen > 0) {
			error(r, 0, 118, String.valueOf(frozen));
			return;
		}
		if (type == 1) { // e-mail registration (RegisterEmailActivity)
			if (!value.matches(EMAIL)) {
				error(r, 0, 126, "invalid email");
				return;
			}
			if (findUser(3, value) != null) {
				error(r, 0, 124, "email already registered");
				return;
			}
		}
		if (type == 2 && findUser(4, value) != null) { // phone registration (the service for CheckAndRegisterActivity)
			error(r, 0, 124, "phone already registered");
			return;
		}
		String pw = password.isEmpty() ? newPassword() : password;
		int uid = addUser(type == 1 ? value : null, pw);
		if (type == 2) {
			users.get(uid).phone = value;
		}
		reply(r, 1, new Out().i4(uid).tlv2(pw));
	}

	/** Creates an account as quick registration does; the host also seeds users with it. */
	public synchronized int addUser(String email, String password) {
		User u = new User();
		u.uid = nextUid++;
		u.account = nextAccount++;
		u.vid = String.valueOf(u.account);
		u.password = password;
		u.email = email;
		u.infoTime = now();
		users.put(u.uid, u);
		return u.uid;
	}

	private void comLogin(Req r) {
		int uid = r.in.i4();
		String res = r.in.res4();
		r.in.u1(); // wait
		String md5 = r.in.tlv2();
		r.in.i4(); // client version
		String ext = r.in.tlv2();
		User u = users.get(uid);
		if (u == null || !md5(u.password).equals(md5)) {
			error(r, 0, 102, "wrong uid or password");
			return;
		}
		if (refusedFrozen(r, u, ext)) {
			return;
		}
		openSession(r.c, u, res, ext);
		reply(r, 2, new Out().i4(r.c.sid).u2(SERVER_ID).i4(0).i4((int) now()).tlv2(loginExtinfo()));
	}

	private void comLogin2(Req r) {
		int type = r.in.u1();
		String account = r.in.tlv2();
		String res = r.in.res4();
		r.in.u1(); // wait
		String md5 = r.in.tlv2();
		r.in.i4(); // client version
		String ext = r.in.tlv2();
		User u = findUser(type, account);
		if (u == null || !md5(u.password).equals(md5)) {
			error(r, 0, 102, "wrong account or password");
			return;
		}
		if (refusedFrozen(r, u, ext)) {
			return;
		}
		openSession(r.c, u, res, ext);
		Out o = new Out().i4(r.c.sid).u2(SERVER_ID).i4(0).i4((int) now());
		profile(o, u);
		reply(r, 2, o.tlv2(loginExtinfo()));
	}

	private void openSession(Conn c, User u, String res, String ext) {
		Conn old = online.put(u.uid, c);
		if (old != null && old != c) {
			// The account's earlier session ends: it is told which device took over by that
			// device's regid_crc32 (ServerClosed, 255), so a client that sees another device's
			// value logs out while a reconnect of the same device is ignored.
			old.send(new Out().i4(extInt(ext, "regid_crc32")).frame(1, 255, 0));
			old.sid = 0;
			old.uid = 0;
		}
		u.logins++;
		c.uid = u.uid;
		c.resource = res;
		c.device = extString(ext, "uuid");
		do {
			c.sid = random.nextInt(Integer.MAX_VALUE);
		} while (c.sid == 0); // the client takes only a positive sid as a session
	}

	private void logout(Req r) {
		online.remove(r.c.uid);
		r.c.uid = 0;
		r.c.sid = 0;
	}

	/** A login from a frozen device answers 118, of a frozen account 119; the reason is the seconds left. */
	private boolean refusedFrozen(Req r, User u, String ext) {
		long device = frozenSeconds(frozenDevices.get(extString(ext, "uuid")));
		long account = frozenSeconds(u.frozenUntil);
		if (device > 0) {
			error(r, 0, 118, String.valueOf(device));
		} else if (account > 0) {
			error(r, 0, 119, String.valueOf(account));
		}
		return device > 0 || account > 0;
	}

	private static long frozenSeconds(Long until) {
		return until == null ? 0 : Math.max(0, until - now());
	}

	/** A value of the login's extinfo JSON (StatManager.getLoginExtinfo); 0 or "" when absent. */
	private static int extInt(String ext, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(ext);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private static String extString(String ext, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(ext);
		return m.find() ? m.group(1) : "";
	}

	private void changePassword(Req r) {
		int type = r.in.u1();
		String value = r.in.tlv2();
		String oldMd5 = r.in.tlv2();
		String newPassword = r.in.tlv2();
		User u = findUser(type, value);
		if (u == null) {
			error(r, 0, 101, "no such user");
		} else if (!md5(u.password).equals(oldMd5)) {
			error(r, 0, 125, "old password is wrong");
		} else if (newPassword.isEmpty()) {
			error(r, 0, 105, "empty password");
		} else {
			u.password = newPassword;
			reply(r, 1, new Out());
		}
	}

	private void findPassword(Req r) {
		int type = r.in.u1(); // 1 e-mail, 2 phone
		String value = r.in.tlv2();
		User u = findUser(type == 1 ? 3 : 4, value);
		if (u == null) {
			error(r, 0, type == 1 ? 126 : 128, "no account with this " + (type == 1 ? "email" : "phone"));
			return;
		}
		u.password = newPassword();
		reply(r, 1, new Out().u1(type).tlv2(u.password));
	}

	/** type as in ComLogin2: 1 uid, 2 account, 3 e-mail, 4 phone. */
	private User findUser(int type, String value) {
		for (User u : users.values()) {
			if (type == 1 && value.equals(String.valueOf(u.uid))
					|| type == 2 && value.equals(String.valueOf(u.account))
					|| type == 3 && value.equalsIgnoreCase(u.email)
					|| type == 4 && value.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	private void report(Req r) {
		int uid = r.in.i4();
		int serial = r.in.u2();
		int type = r.in.u1();
		reports.add(uid + " " + type + " " + r.in.tlv2());
		reply(r, 1, new Out().i4(uid).u2(serial).u1(type));
	}

	// ---------------------------------------------------------------- messages and presence

	private void message(Req r) {
		r.in.i4(); // from: the session's uid is used
		int to = r.in.i4();
		r.in.res4();
		int chatType = r.in.u1();
		int msgType = r.in.u1();
		int seq = r.in.i4();
		String content = r.in.tlv2();
		String tmpId = r.in.tlv2();
		if (msgType == 0xFF) {
			return; // final receipt: closes the exchange, nothing to forward
		}
		boolean space = to == SPACE_UID || to == WEIBO_UID; // a post to the space or a share to the microblog: kept, delivered to no one
		if (!space && !users.containsKey(to)) {
			error(r, seq & 0xffff, 103, "no such user");
			return;
		}
		Conn peer = online.get(to);
		if (!space && peer == null) {
			error(r, seq & 0xffff, 404, "peer offline");
			return;
		}
		Message m = new Message();
		m.from = r.c.uid;
		m.to = to;
		m.chatType = chatType;
		m.msgType = msgType;
		// The id is the sender's sequence: its 5 and the receipt it gets back are matched by it.
		m.msgId = seq != 0 ? seq : nextMsgId++;
		m.content = content;
		m.tmpId = tmpId;
		m.time = System.currentTimeMillis();
		messages.add(m);
		int delay = 0; // seconds the message waited on the server: it is delivered at once
		if (!space) peer.send(new Out().i4(m.from).res4(r.c.resource).u1(chatType).u1(msgType).i4(m.msgId)
				.i4(delay).tlv2(content).tlv2(tmpId).frame(2, 7, 0));
		if (msgType < 200 && (msgType & 0x80) != 0) {
			r.c.send(new Out().i4(m.from).i4(m.msgId).frame(2, 5, r.rid));
		}
		if (!space && r.in.remaining() >= 13) { // appended "active" chat state
			r.in.bytes(8);
			r.in.res4();
			peer.send(new Out().i4(m.from).res4(r.c.resource).u1(r.in.u1()).frame(1, 9, 0));
		}
	}

	private void chatState(Req r) {
		r.in.i4();
		int to = r.in.i4();
		r.in.res4();
		int state = r.in.u1();
		push(to, 1, 9, new Out().i4(r.c.uid).res4(r.c.resource).u1(state));
	}

	private void presence(Req r) {
		r.in.i4();
		int to = r.in.i4();
		r.in.res4();
		int show = r.in.u1();
		Out p = new Out().i4(r.c.uid).res4(r.c.resource).u1(show).u1(0).tlv2(null);
		if (to != 0) {
			push(to, 1, 6, p);
		} else {
			for (int peer : peers(r.c.uid)) {
				push(peer, 1, 6, p);
			}
		}
	}

	/** Tells the user's peers that the profile changed (presence type 2, content = uid). */
	private void profileChanged(User u) {
		Conn c = online.get(u.uid);
		Out p = new Out().i4(u.uid).res4(c == null ? "" : c.resource).u1(0).u1(2).tlv2(String.valueOf(u.uid));
		for (int peer : peers(u.uid)) {
			push(peer, 1, 6, p);
		}
	}

	/** Users related to uid: its friends and those that have it as a friend. */
	private Set<Integer> peers(int uid) {
		Set<Integer> s = new LinkedHashSet<>(users.get(uid).friends.keySet());
		for (User u : users.values()) {
			if (u.friends.containsKey(uid)) {
				s.add(u.uid);
			}
		}
		s.remove(uid);
		return s;
	}

	// ---------------------------------------------------------------- relations and profiles

	private void setRelation(Req r) {
		r.in.i4();
		int to = r.in.i4();
		r.in.res4();
		int iq = r.in.u2();
		String remark = r.in.tlv2();
		String group = r.in.tlv2();
		int fromType = r.in.u1();
		if (!users.containsKey(to) || to == r.c.uid) {
			error(r, iq, 101, "no such user");
			return;
		}
		Relation rel = me(r).friends.computeIfAbsent(to, k -> new Relation());
		if (rel.since == 0) {
			rel.since = now();
		}
		rel.remark = remark;
		rel.group = group;
		rel.fromType = fromType;
		reply(r, 1, new Out().u2(iq));
	}

	private void removeRelation(Req r) {
		r.in.i4();
		int to = r.in.i4();
		r.in.res4();
		int iq = r.in.u2();
		me(r).friends.remove(to);
		reply(r, 1, new Out().u2(iq));
	}

	private void setRemark(Req r) {
		r.in.i4();
		r.in.u1(); // sub-command, always 2
		int to = r.in.i4();
		String remark = r.in.tlv2();
		Relation rel = me(r).friends.get(to);
		if (rel == null) {
			error(r, 0, 101, "not a friend");
			return;
		}
		rel.remark = remark;
		reply(r, 1, new Out());
	}

	private void setBlacklist(Req r) {
		r.in.i4();
		int fuid = r.in.i4();
		int iq = r.in.u2();
		int opt = r.in.u1(); // 1 add, 2 remove
		if (opt == 1) {
			if (!users.containsKey(fuid)) {
				error(r, iq, 101, "no such user");
				return;
			}
			me(r).blacklist.putIfAbsent(fuid, now());
		} else {
			me(r).blacklist.remove(fuid);
		}
		reply(r, 1, new Out().u2(iq));
	}

	private void getBlacklist(Req r) {
		r.in.i4();
		int iq = r.in.u2();
		int page = r.in.u2();
		List<Integer> all = new ArrayList<>(me(r).blacklist.keySet());
		List<Integer> part = page(all, page * PAGE, PAGE);
		Out o = new Out().u2(iq).u2(all.size()).u2(part.size());
		for (int uid : part) {
			o.i4(uid);
		}
		reply(r, 1, o);
	}

	private void getRelations(Req r) {
		r.in.i4();
		int iq = r.in.u2();
		int page = r.in.u2();
		User me = me(r);
		List<Integer> all = new ArrayList<>(me.friends.keySet());
		List<Integer> part = page(all, page * PAGE, PAGE);
		Out o = new Out().u2(iq).u2(all.size()).u2(part.size());
		for (int uid : part) {
			Relation rel = me.friends.get(uid);
			boolean mutual = users.get(uid).friends.containsKey(me.uid);
			o.i4(uid).tlv2(rel.remark).tlv2(rel.group).u1(mutual ? 1 : 0);
		}
		reply(r, 1, o);
	}

	private void getUpdates(Req r) {
		r.in.i4();
		int iq = r.in.u2();
		Out list = new Out();
		int n = 0;
		while (r.in.remaining() >= 4) {
			User u = users.get(r.in.i4());
			if (u != null) {
				list.i4(u.uid).tlv2(u.nick).i4((int) u.infoTime).i4((int) u.photoTime).u1(0).i8(0);
				n++;
			}
		}
		reply(r, 1, new Out().u2(iq).u2(n).bytes(list.toByteArray()));
	}

	private void getProfile(Req r) {
		r.in.i4();
		int iq = r.in.u2();
		List<Integer> missing = new ArrayList<>();
		List<User> found = new ArrayList<>();
		while (r.in.remaining() >= 4) {
			int uid = r.in.i4();
			User u = users.get(uid);
			if (u == null) {
				missing.add(uid);
			} else {
				found.add(u);
			}
		}
		Out o = new Out().u2(iq).u1(missing.size());
		for (int uid : missing) {
			o.i4(uid);
		}
		o.u1(found.size());
		for (User u : found) {
			profile(o, u);
		}
		reply(r, 2, o);
	}

	private void setProfile(Req r) {
		r.in.i4();
		r.in.u2(); // iq
		r.in.i4(); // uid again
		User u = me(r);
		String vid = r.in.tlv2();
		if (!vid.isEmpty()) {
			u.vid = vid;
		}
		r.in.tlv2(); // phone slot, sent empty
		u.nick = r.in.tlv2();
		u.sex = r.in.u1();
		u.school = r.in.tlv2();
		u.birth = r.in.i4();
		u.description = r.in.tlv2();
		u.gtdYear = r.in.u2();
		String email = r.in.tlv2();
		if (!email.isEmpty()) {
			u.email = email;
		}
		u.constellation = r.in.u1();
		String photoIds = r.in.tlv2();
		if (!photoIds.isEmpty() && !photoIds.equals(u.photoIds)) {
			u.photoIds = photoIds;
			u.photoTime = now();
		}
		u.exinfo = r.in.tlv2();
		u.job = exinfo(u.exinfo, "job");
		u.hobby = exinfo(u.exinfo, "hobby");
		u.uplace = exinfo(u.exinfo, "uplace");
		String showFlag = exinfo(u.exinfo, "show_flag");
		u.showFlag = showFlag.isEmpty() ? 0 : Integer.parseInt(showFlag);
		u.infoTime = now();
		reply(r, 1, new Out());
		profileChanged(u);
	}

	private void setPhotoId(Req r) {
		r.in.i4();
		String photoId = r.in.tlv2();
		User u = me(r);
		List<String> ids = new ArrayList<>();
		ids.add(photoId);
		if (u.photoIds != null) {
			for (String id : u.photoIds.split(",")) {
				if (!id.isEmpty() && !id.equals(photoId)) {
					ids.add(id);
				}
			}
		}
		u.photoIds = String.join(",", ids);
		u.photoTime = now();
		reply(r, 1, new Out());
		profileChanged(u);
	}

	private void findFriend(Req r) {
		r.in.i4();
		int iq = r.in.u2();
		int type = r.in.u1(); // 2 number, 4 e-mail, 1 anything else
		String q = r.in.tlv2();
		List<User> hits = new ArrayList<>();
		for (User u : users.values()) {
			if (type == 2 && (q.equals(String.valueOf(u.account)) || q.equals(String.valueOf(u.uid)))
					|| type == 4 && q.equalsIgnoreCase(u.email)
					|| type == 1 && (q.equals(u.vid) || q.equals(u.nick))) {
				hits.add(u);
			}
		}
		Out o = new Out().u2(iq).u2(hits.size());
		for (User u : hits) {
			profile(o, u);
		}
		reply(r, 2, o);
	}

	/** Profile P at version 2. */
	private static void profile(Out o, User u) {
		o.i4(u.uid).tlv2(u.vid).tlv2(u.phone).tlv2(u.nick).u1(u.sex).tlv2(u.school).i4(u.birth)
				.tlv2(u.description).u2(u.gtdYear).tlv2(u.email).u1(u.constellation).tlv2(u.photoIds)
				.tlv2(exinfo(u));
	}

	/** The user's exinfo JSON with the account number in it, where the client reads it (account_id). */
	private static String exinfo(User u) {
		String rest = u.exinfo == null || u.exinfo.trim().isEmpty() ? "{}" : u.exinfo.trim();
		rest = rest.replaceAll("\"account_id\"\\s*:\\s*\"?-?\\d*\"?\\s*,?", "").replaceAll(",\\s*}$", "}");
		rest = rest.substring(1).trim();
		return "{\"account_id\":" + u.account + (rest.startsWith("}") ? "" : ",") + rest;
	}

	// ---------------------------------------------------------------- GetInfo (41)

	private void getInfo(Req r) {
		r.in.i4();
		int sub = r.in.u1();
		int iq = r.in.u2();
		Out o = new Out().i4(r.c.uid).u1(sub).u2(iq);
		String json;
		if (sub == 1) {
			int type = r.in.u2();
			String req = r.in.tlv2();
			Matcher m = Pattern.compile("\"offset\"\\s*:\\s*(\\d+)").matcher(req);
			int offset = m.find() ? Integer.parseInt(m.group(1)) : 0;
			o.u2(type);
			json = infoList(me(r), type, offset, place(req));
			if (json == null) {
				error(r, iq, 105, "unknown list type " + type);
				return;
			}
		} else if (sub == 2) {
			int uid = r.in.i4();
			User u = users.get(uid);
			if (u == null) {
				error(r, iq, 101, "no such user");
				return;
			}
			o.i4(uid);
			String request = r.in.tlv2();
			if (uid != r.c.uid && request.matches("(?s).*\"notrace\"\\s*:\\s*0\\b.*")) { // a visit that leaves a trace
				profileViews.add(new long[] { r.c.uid, uid, now() });
			}
			Map<String, Object> info = distance(info(u), u, place(request));
			info.put("dyn_info", List.of());
			info.put("gift_info", List.of());
			json = json(info);
		} else {
			error(r, iq, 105, "unknown sub-command " + sub);
			return;
		}
		byte[] z = deflate(json);
		reply(r, 1, o.u2(z.length).bytes(z));
	}

	/** One page of a relation list for TalkService: 6 friends, 7 attention, 4 concerned, 3 blacklist. */
	private String infoList(User me, int type, int offset, double[] at) {
		Map<Integer, Map<String, Object>> times = new LinkedHashMap<>();
		if (type == 6) {
			me.friends.forEach((uid, rel) -> times.put(uid, obj("add_time", rel.since, "remark_name",
					rel.remark == null ? "" : rel.remark)));
		} else if (type == 7) {
			me.attention.forEach((uid, since) -> times.put(uid, obj("at_time", since)));
		} else if (type == 4) {
			for (User u : users.values()) {
				if (u.attention.containsKey(me.uid)) {
					times.put(u.uid, obj("att_time", u.attention.get(me.uid)));
				}
			}
		} else if (type == 3) {
			me.blacklist.forEach((uid, since) -> times.put(uid, obj("add_time", since)));
		} else {
			return null;
		}
		List<Integer> part = page(new ArrayList<>(times.keySet()), offset, INFO_PAGE);
		List<Object> info = new ArrayList<>();
		Map<String, Object> partTimes = new LinkedHashMap<>();
		for (int uid : part) {
			info.add(distance(info(users.get(uid)), users.get(uid), at));
			partTimes.put(String.valueOf(uid), times.get(uid));
		}
		return json(obj("total", times.size(), "offset", offset, "info", info, "times", partTimes));
	}

	/** lat and lng of a GetInfo request, null when it has none (0, 0). */
	private static double[] place(String req) {
		Matcher lat = Pattern.compile("\"lat\"\\s*:\\s*(-?[\\d.]+)").matcher(req);
		Matcher lng = Pattern.compile("\"lng\"\\s*:\\s*(-?[\\d.]+)").matcher(req);
		if (!lat.find() || !lng.find()) {
			return null;
		}
		double[] at = { Double.parseDouble(lat.group(1)), Double.parseDouble(lng.group(1)) };
		return at[0] == 0 && at[1] == 0 ? null : at;
	}

	/** Adds to basic_info the distance in metres from the requester's place to where u was last seen. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> distance(Map<String, Object> info, User u, double[] at) {
		if (at != null && u.locTime > 0) {
			double dLat = Math.toRadians(u.lat - at[0]), dLng = Math.toRadians(u.lng - at[1]);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(dLng / 2), 2);
			((Map<String, Object>) info.get("basic_info")).put("distance", (int) (2 * 6371000 * Math.asin(Math.sqrt(h))));
		}
		return info;
	}

	/** basic_info, ex_info and loc_time of one user, as Profile.fromBaseAndExtInfoJson reads them. */
	private static Map<String, Object> info(User u) {
		String photo = u.photoIds == null ? "" : u.photoIds.split(",")[0];
		int age = 0;
		if (u.birth > 0) {
			age = Period.between(LocalDate.ofEpochDay(u.birth / 86400L), LocalDate.now(ZoneOffset.UTC)).getYears();
		}
		Map<String, Object> basic = obj("uid", u.uid, "account_id", u.account, "nick_name", s(u.nick),
				"sex", u.sex, "birth", u.birth, "age", age, "constellation", u.constellation,
				"photo_id", photo, "profile_desc", s(u.description), "last_modify_date", u.infoTime,
				"show_flag", u.showFlag, "weibo_uid", u.weiboUid, "weibo_end", u.weiboEnd, "renren_uid", u.renrenUid);
		Map<String, Object> ex = obj("email_bind", u.email == null || u.emailUnverified ? 0 : 1, "job", s(u.job),
				"hobby", s(u.hobby), "uplace", s(u.uplace));
		return obj("basic_info", basic, "ex_info", ex, "loc_time", u.locTime);
	}

	// ---------------------------------------------------------------- user score (34)

	private void userScore(Req r) {
		r.in.i4();
		int sub = r.in.u1();
		int iq = r.in.u2();
		User me = me(r);
		Out o = new Out().i4(me.uid).u1(sub).u2(iq);
		if (sub == 1) { // scores of the given users, or of the caller when none are given
			int n = r.in.u2();
			List<User> list = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				User u = users.get(r.in.i4());
				if (u != null) {
					list.add(u);
				}
			}
			if (n == 0) {
				list.add(me);
			}
			o.u2(list.size());
			for (User u : list) {
				o.i4(u.uid).i4(u.score).i4(u.kMoney);
			}
		} else if (sub == 2) {
			o.i4(me.score).i4(me.kMoney);
		} else if (sub == 6) {
			error(r, iq, 152, "not paid"); // face pack purchase: billing stand-in, never paid
			return;
		} else {
			error(r, iq, 105, "unknown sub-command " + sub);
			return;
		}
		reply(r, 1, o);
	}

	// ---------------------------------------------------------------- business (27) and pre-login (33)

	private void business(Req r) {
		int uid = r.in.i4();
		int iq = r.in.u2();
		int type = r.in.u2();
		if (r.cmd == 33) {
			r.in.tlv2(); // token
		} else {
			uid = r.c.uid;
		}
		int length = r.in.u2(); // Lout: block length - 2
		r.in.u2(); // Lin
		int version = r.in.u1();
		int sub = r.in.u2();
		In body = new In(r.in.bytes(length - 5), 0);
		Business handler = businesses.get(type << 16 | sub);
		int code = 0;
		Out data;
		try {
			if (handler == null) {
				throw new Refused(105, "unknown business " + type + "/" + sub);
			}
			data = handler.handle(uid, body);
		} catch (Refused e) {
			code = e.code;
			data = new Out().tlv2(e.getMessage());
		} catch (IOException e) {
			code = 105;
			data = new Out().tlv2(e.getMessage());
		}
		Out o = new Out().i4(uid).u2(iq).u2(type);
		o.u2(7 + data.size()).u2(7 + data.size()).u1(version).u2(sub).u2(code).bytes(data.toByteArray());
		reply(r, 1, o);
	}

	/** 1/3 device info (Z JSON): kept; the reply carries no data. */
	private Out deviceInfo(int uid, In body) {
		deviceInfos.add(uid + " " + body.tlv3());
		return new Out();
	}

	/** Resource kits (the gift kit among them): id -> changes as a JSON array; none change here. */
	private final Map<String, String> kits = new HashMap<>(Map.of("kk_gift_kit", "[]"));

	/** 9/1 kit list (u, version4): u, n2, {T id, time4} */
	private Out kitTimes(int uid, In body) {
		Out o = new Out().i4(uid).u2(kits.size());
		for (String id : kits.keySet()) {
			o.tlv2(id).i4(0);
		}
		return o;
	}

	/** 9/2 kit changes (u, T id, time4, offset2): u, T id, time4, total4, offset2, T data */
	private Out kitChanges(int uid, In body) {
		body.i4();
		String id = body.tlv2();
		int time = body.i4();
		int offset = body.u2();
		String changes = kits.getOrDefault(id, "[]");
		return new Out().i4(uid).tlv2(id).i4(time).i4(0).u2(offset).tlv2(changes);
	}

	// ---------------------------------------------------------------- animated face packs (45)

	/** pack id -> {update time (s), price, cover image name, zip URL}, offered by addFacePack */
	private final Map<Integer, Object[]> facePacks = new LinkedHashMap<>();
	private long facePackTime;

	/** Offers an animated face pack; the login extinfo then tells clients the list changed. */
	public synchronized void addFacePack(int id, int price, String cover, String url) {
		facePackTime = now();
		facePacks.put(id, new Object[] { facePackTime, price, cover, url });
	}

	/**
	 * The extinfo of a login reply: with face packs on offer, their time (face_time) and the packs
	 * the user bought (none: buying goes to the billing stand-in); TalkService reads these only
	 * beside a plaza URL and time (the HTTP stand-in has no plaza to serve).
	 */
	private String loginExtinfo() {
		if (facePacks.isEmpty()) {
			return "{}";
		}
		return json(obj("face_time", facePackTime, "bought_faces", List.of(), "plaza_url",
				"http://" + httpAddress + "/plaza.zip", "plaza_timestamp", facePackTime));
	}

	/** 45 (u, 0000): u, iq, n2, {id4, time4, price4, T cover, T url} */
	private void facePacks(Req r) {
		Out o = new Out().i4(r.c.uid).u2(0).u2(facePacks.size());
		facePacks.forEach((id, p) -> o.i4(id).i4((int) (long) p[0]).i4((int) p[1]).tlv2((String) p[2])
				.tlv2((String) p[3]));
		reply(r, 1, o);
	}

	// ---------------------------------------------------------------- for the HTTP stand-in (froyo)

	/** The profile JSON of /froyo/vfriend?m=getProfile (keys of Profile.fromServerJson), null if unknown. */
	synchronized String froyoProfile(int uid) {
		User u = users.get(uid);
		if (u == null) {
			return null;
		}
		return json(obj("uid", u.uid, "account_id", u.account, "kid", s(u.vid), "nickName", s(u.nick),
				"sex", u.sex, "birth", u.birth, "school", s(u.school), "gdtYear", String.valueOf(u.gtdYear),
				"profileDesc", s(u.description), "constellation", u.constellation, "photoIds", s(u.photoIds),
				"email", s(u.email), "phone", s(u.phone), "lastModifyDate", u.infoTime, "job", s(u.job),
				"hobby", s(u.hobby), "uplace", s(u.uplace), "show_flag", u.showFlag, "weibo_uid", u.weiboUid,
				"renren_uid", u.renrenUid));
	}

	/** The profile JSON of /froyo/vfriend?m=findProfile: the user whose VID or phone is given, null if none. */
	synchronized String froyoFindProfile(String vidPhone) {
		for (User u : users.values()) {
			if (vidPhone.equals(u.vid) || vidPhone.equals(u.phone)) {
				return froyoProfile(u.uid);
			}
		}
		return null;
	}

	/** /froyo/lbs?m=setLocation: stores the user's location; false if the user is unknown. */
	synchronized boolean setLocation(int uid, double lng, double lat) {
		User u = users.get(uid);
		if (u == null) {
			return false;
		}
		u.lng = lng;
		u.lat = lat;
		u.locTime = now();
		return true;
	}

	// ---------------------------------------------------------------- what the server does on its own

	/**
	 * Sends a system push (32, version 1) to the user's session: toU, btype1, msgId4, msgType1, the
	 * sub-block (Lout, Lin, version, sub, respCode 0, then T json) and timeout4, the server time in
	 * seconds after which the push is void (0 = never).
	 *
	 * @return the push's msgId, 0 when the user is offline
	 */
	public synchronized int systemPush(int uid, int businessType, int sub, int msgType, String json, int timeout) {
		Out data = new Out().tlv2(json);
		int msgId = nextPushId++;
		Out o = new Out().i4(uid).u1(businessType).i4(msgId).u1(msgType);
		o.u2(7 + data.size()).u2(7 + data.size()).u1(1).u2(sub).u2(0).bytes(data.toByteArray()).i4(timeout);
		return push(uid, 1, 32, o) ? msgId : 0;
	}

	/**
	 * 32 from the client (version 2): u, n2, {btype1, msgId4, msgType1, opt1, T exinfo} x n. It is
	 * answered with an empty version 2 frame echoing its rid, which frees the client's resend cache
	 * and which the client drops as a push of another version.
	 */
	private void pushReturn(Req r) {
		r.in.i4();
		for (int n = r.in.u2(); n > 0; n--) {
			r.in.u1();
			int msgId = r.in.i4();
			r.in.u1();
			pushReturns.computeIfAbsent(msgId, k -> new ArrayList<>()).add(r.in.u1());
			r.in.tlv2();
		}
		reply(r, 2, new Out());
	}

	/** The options (SystemPushReturn.OPT_*) the client returned for a push, in order. */
	public synchronized List<Integer> pushReturns(int msgId) {
		return new ArrayList<>(pushReturns.getOrDefault(msgId, List.of()));
	}

	/** Freezes the account: its session gets the freeze push (42: u, seconds4) and ends; logins answer 119. */
	public synchronized void freeze(int uid, int seconds) {
		users.get(uid).frozenUntil = now() + seconds;
		Conn c = online.remove(uid);
		if (c != null) {
			c.send(new Out().i4(uid).i4(seconds).frame(1, 42, 0));
			c.uid = 0;
			c.sid = 0;
		}
	}

	/** Freezes a device (the uuid of its login extinfo): its links close; its logins answer 118. */
	public synchronized void freezeDevice(String uuid, int seconds) {
		frozenDevices.put(uuid, now() + seconds);
		for (Conn c : conns) {
			if (uuid.equals(c.device)) {
				c.close();
			}
		}
	}

	/** Closes the user's link, as a server restart or a lost route does. */
	public synchronized void drop(int uid) {
		Conn c = online.remove(uid);
		if (c != null) {
			c.close();
		}
	}

	/** Whether the user has a session open. */
	public synchronized boolean isOnline(int uid) {
		return online.containsKey(uid);
	}

	/** How many sessions the user has opened. */
	public synchronized int logins(int uid) {
		return users.get(uid).logins;
	}

	// ---------------------------------------------------------------- helpers

	private User me(Req r) {
		return users.get(r.c.uid);
	}

	/** A string or number member of a flat JSON object as text ("" when absent), as org.json writes it. */
	static String exinfo(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+)")
				.matcher(json == null ? "" : json);
		if (!m.find()) {
			return "";
		}
		if (m.group(2) == null) {
			return m.group(1);
		}
		StringBuilder b = new StringBuilder();
		String v = m.group(2);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = v.charAt(++i);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16)); i += 4; break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	private static <T> List<T> page(List<T> all, int from, int size) {
		from = Math.min(Math.max(from, 0), all.size());
		return all.subList(from, Math.min(from + size, all.size()));
	}

	private static String s(String v) {
		return v == null ? "" : v;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String newPassword() {
		return String.format("%08d", random.nextInt(100000000));
	}

	/** Lower-case hex MD5 of the UTF-8 bytes, as ProtocolUtil.md5Encrypt. */
	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** zlib, as KKCommand.getTLV3Data inflates it. */
	private static byte[] deflate(String s) {
		Deflater d = new Deflater();
		d.setInput(s.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!d.finished()) {
			o.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return o.toByteArray();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** JSON text of maps, lists, strings, numbers and null. */
	static String json(Object v) {
		if (v == null) {
			return "null";
		} else if (v instanceof Number) {
			return v.toString();
		} else if (v instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(b.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':')
						.append(json(e.getValue()));
			}
			return b.append('}').toString();
		} else if (v instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object e : (List<?>) v) {
				b.append(b.length() > 1 ? "," : "").append(json(e));
			}
			return b.append(']').toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char ch : v.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}
}
