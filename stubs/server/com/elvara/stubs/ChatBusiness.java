/*
 * The IM stand-in's part for one-to-one chat: the means for hosts and tests to make two
 * users friends, as SetRelation (10) from both sides would, to name them, to give them K coins, to
 * see who is online, and to read what the chat screen sent about a peer: blacklist entries (13)
 * and reports (40). Messages, receipts and chat states (7, 5, 9), face packs (45) and the unpaid
 * purchase (34/6) are ImServer's own.
 */
package com.elvara.stubs;

import java.util.ArrayList;
import java.util.List;

public class ChatBusiness {

	/** Makes a and b friends of each other, each in the other's friend list since now. */
	public static void befriend(ImServer im, int a, int b) {
		synchronized (im) {
			relate(im.users.get(a), b);
			relate(im.users.get(b), a);
		}
	}

	private static void relate(ImServer.User u, int other) {
		ImServer.Relation rel = new ImServer.Relation();
		rel.since = System.currentTimeMillis() / 1000;
		rel.remark = "";
		rel.group = "";
		u.friends.put(other, rel);
	}

	/** Sets a user's nickname. */
	public static void nick(ImServer im, int uid, String nick) {
		synchronized (im) {
			im.users.get(uid).nick = nick;
		}
	}

	/** Sets a user's K coins, which UserScore (34) reports and a face pack purchase (34/6) would spend. */
	public static void kMoney(ImServer im, int uid, int kMoney) {
		synchronized (im) {
			im.users.get(uid).kMoney = kMoney;
		}
	}

	/** Whether the user has a session now. */
	public static boolean online(ImServer im, int uid) {
		synchronized (im) {
			return im.online.containsKey(uid);
		}
	}

	/** Whether owner has uid on the blacklist. */
	public static boolean blacklisted(ImServer im, int owner, int uid) {
		synchronized (im) {
			return im.users.get(owner).blacklist.containsKey(uid);
		}
	}

	/** The reports (39/40) received so far, each "uid type value". */
	public static List<String> reports(ImServer im) {
		synchronized (im) {
			return new ArrayList<>(im.reports);
		}
	}
}
