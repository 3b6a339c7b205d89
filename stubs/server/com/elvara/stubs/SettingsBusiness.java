/*
 * The stand-in servers' part for the user's own settings: the Weibo and Renren unbind business
 * requests (8/10, 8/18) of MyProfileActivity, and the froyo work behind HttpServer's bindEmail,
 * weiboOAuth and RenrenOAuth paths (BindMailBoxActivity, WebPageActivity types 1, 6 and 8).
 * Written from the client's side: WeiboUnbindRequest / RenRenUnbindRequest and their responses
 * (respCode 0 = unbound, else a TLV2 reason), FroyoHelper.httpSimplePost (2xx = done, 409 =
 * conflict) and KKWebViewCallback.showHTML / showHtmlForBindRenren, which read a page shorter
 * than 150 characters that says success or failure in the app's words and carries the bound
 * account's uid as value="...".
 */
package com.elvara.stubs;

import java.nio.charset.StandardCharsets;

class SettingsBusiness {

	/** What KKWebViewCallback looks for in a binding's result page: success, failure. */
	private static final String BOUND = "\u6210\u529f";
	private static final String NOT_BOUND = "\u5931\u8d25";
	/** How long a Weibo binding lasts before the user binds again (s). */
	private static final long WEIBO_TERM = 90L * 24 * 3600;
	/** The key GenToken's library mixes into after-login tokens. */
	private static final String TOKEN_KEY = "YOUR_TOKEN_KEY";

	static void install(ImServer im) {
		im.business(8, 10, (uid, body) -> unbind(im, body.i4(), true));
		im.business(8, 18, (uid, body) -> unbind(im, body.i4(), false));
	}

	/** 8/10 (u) and 8/18 (u, type2): ends the user's Weibo or Renren binding. */
	private static ImServer.Out unbind(ImServer im, int uid, boolean weibo) {
		ImServer.User u = im.users.get(uid);
		if (u == null || (weibo ? u.weiboUid : u.renrenUid) == 0) {
			throw new ImServer.Refused(1, "not bound");
		}
		if (weibo) {
			u.weiboUid = 0;
			u.weiboEnd = 0;
		} else {
			u.renrenUid = 0;
		}
		u.infoTime = System.currentTimeMillis() / 1000;
		return new ImServer.Out();
	}

	/**
	 * /froyo/bindEmail: keeps the address as the user's, unverified until the mailed link is
	 * opened. 200 when taken on, 400 for no address, 401 for a wrong uid or token, 409 when
	 * another account has the address.
	 */
	static int bindEmail(ImServer im, String uid, String token, String email) {
		synchronized (im) {
			ImServer.User u = user(im, uid);
			if (u == null || token == null || !token.equals(token(String.valueOf(u.uid), u.password))) {
				return 401;
			}
			if (email == null || !email.matches("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$")) {
				return 400;
			}
			for (ImServer.User other : im.users.values()) {
				if (other != u && email.equalsIgnoreCase(other.email)) {
					return 409;
				}
			}
			if (!email.equalsIgnoreCase(u.email)) {
				u.email = email;
				u.emailUnverified = true;
				u.infoTime = System.currentTimeMillis() / 1000;
			}
			return 200;
		}
	}

	/**
	 * The weiboOAuth and RenrenOAuth pages. The first (m=weiboOAuth, method=oauth) stands for
	 * the provider's consent page; its links lead to the result pages that WebPageActivity hands
	 * to KKWebViewCallback: allow binds an account of the provider to the user, deny does not.
	 * method=getrenrenInfo shows a user's bound Renren account. Null for an unknown user.
	 */
	static String oauthPage(ImServer im, boolean weibo, String step, String uid) {
		synchronized (im) {
			ImServer.User u = user(im, uid);
			if (u == null) {
				return null;
			}
			String path = weibo ? "/froyo/weiboOAuth?m=" : "/froyo/RenrenOAuth?method=";
			String provider = weibo ? "Weibo" : "Renren";
			switch (step) {
			case "weiboOAuth":
			case "oauth":
				return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + provider
						+ "</title></head><body><h1>" + provider + "</h1><p>Let Elvara use your " + provider
						+ " account to find your friends and share your updates?</p><p><a id=\"allow\" href=\""
						+ path + "allow&uid=" + u.uid + "\">Allow</a> <a id=\"deny\" href=\"" + path + "deny&uid="
						+ u.uid + "\">Deny</a></p></body></html>\n";
			case "allow":
				long account = 5000000000L + u.uid;
				if (weibo) {
					u.weiboUid = account;
					u.weiboEnd = System.currentTimeMillis() / 1000 + WEIBO_TERM;
				} else {
					u.renrenUid = account;
				}
				u.infoTime = System.currentTimeMillis() / 1000;
				return "<html><head></head><body>" + BOUND + "<input value=\"" + account + "\"></body></html>";
			case "deny":
				return "<html><head></head><body>" + NOT_BOUND + "</body></html>";
			case "getrenrenInfo":
				return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Renren</title></head><body><h1>"
						+ (u.nick == null ? "" : u.nick) + "</h1><p>"
						+ (u.renrenUid == 0 ? "No Renren account is bound." : "Renren account " + u.renrenUid)
						+ "</p></body></html>\n";
			default:
				return null;
			}
		}
	}

	private static ImServer.User user(ImServer im, String uid) {
		try {
			return uid == null ? null : im.users.get(Integer.parseInt(uid));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The after-login token of Global.generateAfterLoginToken: the library's keyed hash of uid, password. */
	static String token(String payload, String timestamp) {
		long h = 0xcbf29ce484222325L;
		for (String s : new String[] { payload, timestamp, TOKEN_KEY }) {
			for (byte b : (s == null ? "" : s).getBytes(StandardCharsets.UTF_8)) {
				h = (h ^ (b & 0xff)) * 0x100000001b3L;
			}
			h = (h ^ '|') * 0x100000001b3L;
		}
		return String.format("%016x", h);
	}
}
