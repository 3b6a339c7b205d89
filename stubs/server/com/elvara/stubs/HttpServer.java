/*
 * Stand-in for the app's HTTP servers (file, photo, update, froyo, web-app and pay paths under
 * one loopback port), for tests and local runs. Written from the app's callers: MediaFileManager
 * and UserPhotoManager (/files/uf, /files/puf, /files/df, /pdf), FileDownloadHelper (/pdf),
 * UpdateManager and ApkDownloadService (/update/checkversion_v2, /update/download), UserDelegate,
 * LocationHelper, BindMailBoxActivity and WebPageActivity (/froyo/...), WebHelper, WebPageActivity and
 * KKWebViewCallback (/apps/*.html), WebPayActivity (/pay/AndroidSignServlet.do), AppConfig
 * (/froyo/lbs?m=setSync), SkinSettingActivity (/froyo/skin), LocationHelper's
 * static map (/staticimage, /image) and PairChatActivity's animated face packs (/phiz/<id>.zip).
 * Files live in memory. It uses only the JDK and none of the app's classes.
 */
package com.elvara.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class HttpServer {

	/** The /apps pages the app opens, with their headings. */
	private static final Map<String, String> PAGES = new LinkedHashMap<>();
	static {
		PAGES.put("vip.html", "VIP");
		PAGES.put("kmoney.html", "K money");
		PAGES.put("pay.html", "Payment");
		PAGES.put("kk_agreement.html", "User agreement");
		PAGES.put("kk_help.html", "Help");
		PAGES.put("unknown.html", "Unknown web app");
	}

	/**
	 * What the pay pages offer, through the bridge WebAppActivity and WebPayActivity add as
	 * "kktalk" (KKWebViewCallback): kmoney.html and vip.html open pay.html with a pay type
	 * (command "pay"), pay.html buys a product (command "buy") from the billing stand-in.
	 */
	private static final Map<String, String> BODIES = Map.of(
			"kmoney.html", "<a href=\"javascript:kktalk.nativenav('command','pay','1','Top up','110')\">Top up K money</a>",
			"vip.html", "<a href=\"javascript:kktalk.nativenav('command','pay','2','VIP','101')\">Become a VIP</a>",
			"pay.html", "<a href=\"javascript:kktalk.nativenav('command','buy','kmoney100','110')\">100 K money</a>"
					+ " <a href=\"javascript:kktalk.nativenav('command','buy','vip30','101')\">30 days VIP</a>");

	private final int requestedPort;
	private final String version;
	private final File apk;
	private final ImServer im;
	private com.sun.net.httpserver.HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** uid -> location sync with contacts on (/froyo/lbs?m=setSync) */
	private final Map<Integer, Boolean> locationSync = new ConcurrentHashMap<>();
	/** skin id -> {name, package bytes} offered by /froyo/skin */
	private final Map<Integer, Object[]> skins = new ConcurrentHashMap<>();
	/** face pack id -> its zip, offered by addFacePack */
	private final Map<Integer, byte[]> facePacks = new ConcurrentHashMap<>();
	// Server file ids stay under 10 characters: the app takes longer ids for local ones.
	private final AtomicInteger nextFile = new AtomicInteger(1000);

	/**
	 * @param port loopback port, 0 for any free port
	 * @param version the version /update/checkversion_v2 offers
	 * @param apk the file /update/download serves for that version, or null for none
	 * @param im the IM stand-in whose users the froyo paths read, or null
	 */
	public HttpServer(int port, String version, File apk, ImServer im) {
		this.requestedPort = port;
		this.version = version;
		this.apk = apk;
		this.im = im;
	}

	public synchronized void start() throws IOException {
		server = com.sun.net.httpserver.HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "http-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Arguments: [port [version [apk]]]. */
	public static void main(String[] args) throws Exception {
		HttpServer http = new HttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 9091,
				args.length > 1 ? args[1] : "4.8.2", args.length > 2 ? new File(args[2]) : null, null);
		http.start();
		System.out.println("HTTP stand-in on 127.0.0.1:" + http.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			switch (path) {
			case "/files/uf":
			case "/files/puf":
				upload(ex);
				break;
			case "/files/df":
				download(ex, p, false);
				break;
			case "/pdf":
				download(ex, p, true);
				break;
			case "/update/checkversion_v2":
				checkVersion(ex, p);
				break;
			case "/update/download":
				apk(ex, p);
				break;
			case "/froyo/vfriend":
				vfriend(ex, p);
				break;
			case "/froyo/lbs":
				lbs(ex, p);
				break;
			case "/froyo/skin":
				skin(ex, p);
				break;
			case "/froyo/RenrenOAuth":
			case "/froyo/weiboOAuth":
				oauth(ex, path.equals("/froyo/weiboOAuth"), p);
				break;
			case "/froyo/bindEmail":
				int status = im == null ? 404 : SettingsBusiness.bindEmail(im, p.get("uid"), p.get("token"), p.get("email"));
				send(ex, status, "text/plain", status == 200 ? "sent" : "refused");
				break;
			case "/staticimage":
			case "/image":
				mapImage(ex, p);
				break;
			case "/pay/AndroidSignServlet.do":
				// Billing stand-in: nothing is ever paid.
				send(ex, 200, "text/plain; charset=GBK", "status=unpaid&kkaccount=" + p.get("kkaccount")
						+ "&productid=" + p.get("productid"));
				break;
			default:
				if (path.startsWith("/phiz/")) {
					facePack(ex, path.substring(6));
					break;
				}
				String name = path.startsWith("/apps/") ? path.substring(6) : "";
				if (PAGES.containsKey(name)) {
					send(ex, 200, "text/html; charset=UTF-8", page(PAGES.get(name), BODIES.getOrDefault(name, "A stand-in page.")));
				} else {
					send(ex, 404, "text/plain", "not found");
				}
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request: " + e);
		} finally {
			ex.close();
		}
	}

	/** Query parameters, plus the form fields of a urlencoded POST. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- files and photos

	/** Stores the multipart field "data"; the answer is the new file id as plain text. */
	/** Set by a test: uploads are refused, as by a file server that is full or failing. */
	public volatile boolean refusingUploads;

	private void upload(HttpExchange ex) throws IOException {
		if (refusingUploads) {
			send(ex, 503, "text/plain", "unavailable");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] data = type == null ? null
				: multipartField(ex.getRequestBody().readAllBytes(), type, "data");
		if (data == null) {
			send(ex, 400, "text/plain", "no data field");
			return;
		}
		send(ex, 200, "text/plain", addFile(data));
	}

	/** Stores a file as an upload does and gives its id; hosts and tests seed photos with it. */
	public String addFile(byte[] data) {
		String id = "f" + nextFile.getAndIncrement();
		files.put(id, data);
		return id;
	}

	private void download(HttpExchange ex, Map<String, String> p, boolean photo) throws IOException {
		byte[] data = files.get(String.valueOf(p.get("fid")));
		if (data == null) {
			send(ex, 404, "text/plain", "no such file");
			return;
		}
		if (photo && p.containsKey("width")) {
			data = scale(data, Integer.parseInt(p.get("width")),
					p.containsKey("height") ? Integer.parseInt(p.get("height")) : 0);
		}
		send(ex, 200, "application/octet-stream", data);
	}

	/** The part named name of a multipart/form-data body, or null. */
	static byte[] multipartField(byte[] body, String contentType, String name) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = new byte[body.length + 2];
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(b, delim, start);
			int head = indexOf(b, headEnd, start);
			if (next < 0 || head < 0 || head > next) {
				return null;
			}
			String headers = new String(b, start, head - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(b, head + 4, next);
			}
			pos = next;
		}
		return null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Scales an image down to fit width x height (height 0: width decides), in its own format.
	 * Data that is no image, or is small enough already, is returned as it is.
	 */
	static byte[] scale(byte[] data, int width, int height) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (width <= 0 || !readers.hasNext()) {
			return data;
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage src = reader.read(0);
		String format = reader.getFormatName();
		double f = (double) width / src.getWidth();
		if (height > 0) {
			f = Math.min(f, (double) height / src.getHeight());
		}
		if (f >= 1) {
			return data;
		}
		int w = Math.max(1, (int) Math.round(src.getWidth() * f));
		int h = Math.max(1, (int) Math.round(src.getHeight() * f));
		boolean opaque = format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("bmp");
		BufferedImage dst = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return ImageIO.write(dst, format, out) ? out.toByteArray() : data;
	}

	// ---------------------------------------------------------------- map images and face packs

	/**
	 * A static map as LocationHelper asks for it (center=lng,lat, width, height or size=WxH): a
	 * plain picture of that size, as JPEG.
	 */
	private void mapImage(HttpExchange ex, Map<String, String> p) throws IOException {
		if (!p.containsKey("center")) {
			send(ex, 400, "text/plain", "no center");
			return;
		}
		int w = 192;
		int h = 96;
		if (p.containsKey("width") && p.containsKey("height")) {
			w = Integer.parseInt(p.get("width"));
			h = Integer.parseInt(p.get("height"));
		} else if (p.containsKey("size")) {
			String[] wh = p.get("size").split("x");
			w = Integer.parseInt(wh[0]);
			h = Integer.parseInt(wh[1]);
		}
		BufferedImage map = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = map.createGraphics();
		g.setColor(new java.awt.Color(0xC8E6C9));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(map, "jpeg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	/**
	 * Offers an animated face pack: its cover as a photo file (the pack's cover name is that file's
	 * id), its zip on /phiz/&lt;id&gt;.zip and its entry in the IM stand-in's face pack list (45).
	 */
	public void addFacePack(int id, int price, byte[] coverPng, byte[] zip) {
		facePacks.put(id, zip);
		im.addFacePack(id, price, addFile(coverPng), "http://127.0.0.1:" + getPort() + "/phiz/" + id + ".zip");
	}

	/** A face pack's zip with Content-Length, and one byte range when Range asks for it. */
	private void facePack(HttpExchange ex, String name) throws IOException {
		byte[] zip = name.endsWith(".zip") ? facePacks.get(Integer.valueOf(name.substring(0, name.length() - 4))) : null;
		if (zip == null) {
			send(ex, 404, "text/plain", "no such face pack");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
			send(ex, 200, "application/zip", zip);
			return;
		}
		String[] se = range.substring(6).trim().split("-", 2);
		int start = Integer.parseInt(se[0]);
		int end = se[1].isEmpty() ? zip.length - 1 : Math.min(zip.length - 1, Integer.parseInt(se[1]));
		if (start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + zip.length);
		send(ex, 206, "application/zip", Arrays.copyOfRange(zip, start, end + 1));
	}

	// ---------------------------------------------------------------- update

	private void checkVersion(HttpExchange ex, Map<String, String> p) throws IOException {
		String json;
		if (!newer(version, p.get("current_version"))) {
			json = ImServer.json(ImServer.obj("update_needed", 0));
		} else {
			json = ImServer.json(ImServer.obj("update_needed", 1, "new_version", version,
					"file_size", String.valueOf(apk == null ? 0 : apk.length()),
					"release_notes", "Version " + version, "release_notes_en", "Version " + version,
					"is_force", 0, "mandatory", 0));
		}
		send(ex, 200, "application/json; charset=UTF-8", json);
	}

	/** Whether version a is later than b, comparing their dot-separated numbers ("4.10" after "4.9"). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	/** Serves the apk with Content-Length, and a single byte range when Range asks for one. */
	private void apk(HttpExchange ex, Map<String, String> p) throws IOException {
		if (apk == null || !apk.isFile() || p.containsKey("version") && !version.equals(p.get("version"))) {
			send(ex, 404, "text/plain", "no such version");
			return;
		}
		long len = apk.length();
		long start = 0;
		long end = len - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] se = range.substring(6).trim().split("-", 2);
			if (se[0].isEmpty()) {
				start = Math.max(0, len - Long.parseLong(se[1]));
			} else {
				start = Long.parseLong(se[0]);
				if (!se[1].isEmpty()) {
					end = Math.min(end, Long.parseLong(se[1]));
				}
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		long count = end - start + 1;
		if ("HEAD".equals(ex.getRequestMethod()) || count == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, count);
		try (RandomAccessFile f = new RandomAccessFile(apk, "r"); OutputStream out = ex.getResponseBody()) {
			f.seek(start);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = f.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	// ---------------------------------------------------------------- froyo

	/** m=getProfile&friendUid=: the user's profile JSON; m=findProfile&vidPhone=: the profile of that VID or phone. */
	private void vfriend(HttpExchange ex, Map<String, String> p) throws IOException {
		String json = null;
		if ("getProfile".equals(p.get("m")) && im != null) {
			json = im.froyoProfile(Integer.parseInt(p.get("friendUid")));
		} else if ("findProfile".equals(p.get("m")) && im != null) {
			json = im.froyoFindProfile(p.get("vidPhone"));
		}
		if (json == null) {
			send(ex, 404, "text/plain", "no such profile");
		} else {
			send(ex, 200, "application/json; charset=UTF-8", json);
		}
	}

	/** m=setLocation&lng=&lat=&uid=: stores the caller's location; m=setSync&type=&sync=0|1&uid=: location sync with contacts. */
	private void lbs(HttpExchange ex, Map<String, String> p) throws IOException {
		if ("setSync".equals(p.get("m")) && im != null) {
			int uid = Integer.parseInt(p.get("uid"));
			if (im.froyoProfile(uid) == null) {
				send(ex, 404, "text/plain", "no such user");
			} else {
				locationSync.put(uid, "1".equals(p.get("sync")));
				send(ex, 200, "text/plain", "ok");
			}
			return;
		}
		if ("setLocation".equals(p.get("m")) && im != null && im.setLocation(Integer.parseInt(p.get("uid")),
				Double.parseDouble(p.get("lng")), Double.parseDouble(p.get("lat")))) {
			send(ex, 200, "text/plain", "ok");
		} else {
			send(ex, 404, "text/plain", "no such user");
		}
	}

	/** Whether the user has location sync with contacts on; null if never set. */
	public Boolean locationSync(int uid) {
		return locationSync.get(uid);
	}

	/** Offers a skin package on /froyo/skin. */
	public void addSkin(int id, String name, byte[] apk) {
		skins.put(id, new Object[] { name, apk });
	}

	/** m=getSkins: [{"id", "name", "url"}]; m=download&id=: the skin's package. */
	private void skin(HttpExchange ex, Map<String, String> p) throws IOException {
		if ("download".equals(p.get("m"))) {
			Object[] skin = skins.get(Integer.parseInt(p.get("id")));
			if (skin == null) {
				send(ex, 404, "text/plain", "no such skin");
			} else {
				send(ex, 200, "application/vnd.android.package-archive", (byte[]) skin[1]);
			}
			return;
		}
		StringBuilder json = new StringBuilder("[");
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/froyo/skin?m=download&id=";
		for (Map.Entry<Integer, Object[]> e : skins.entrySet()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append("{\"id\":").append(e.getKey()).append(",\"name\":\"").append(e.getValue()[0])
					.append("\",\"url\":\"").append(base).append(e.getKey()).append("\"}");
		}
		send(ex, 200, "application/json; charset=UTF-8", json.append(']').toString());
	}

	/** The consent and result pages of account binding (m= for Weibo, method= for Renren). */
	private void oauth(HttpExchange ex, boolean weibo, Map<String, String> p) throws IOException {
		String step = p.get(weibo ? "m" : "method");
		String html = im == null || step == null ? null : SettingsBusiness.oauthPage(im, weibo, step, p.get("uid"));
		if (html == null) {
			send(ex, 404, "text/plain", "no such user or step");
		} else {
			send(ex, 200, "text/html; charset=UTF-8", html);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String page(String title, String text) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>\n";
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(type.contains("GBK") ? "GBK" : "UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
