/*
 * The IM stand-in's business sub-commands for friends and followers (ImServer installs them):
 * following and unfollowing a user and the list of those followed (type 7), and sharing the
 * account id on a linked network (8/19). The followed users are User.attention of the follower;
 * a user's followers are those whose attention holds it (GetInfo type 4). Also the host's way to
 * seed users and relations on the stand-in and to read back what the app changed there.
 */
package com.elvara.stubs;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendsBusiness {

	/** Per server, the shares of an account id it took: "uid type" (1 Renren, 2 Weibo). */
	private static final Map<ImServer, List<String>> SHARES = Collections.synchronizedMap(new WeakHashMap<>());
	private final List<String> shares = new ArrayList<>();
	private final ImServer im;

	private FriendsBusiness(ImServer im) {
		this.im = im;
	}

	static void install(ImServer im) {
		FriendsBusiness b = new FriendsBusiness(im);
		SHARES.put(im, b.shares);
		im.business(7, 1, b::addAttention);
		im.business(7, 2, b::delAttention);
		im.business(7, 3, b::attentionList);
		im.business(8, 19, b::share);
	}

	/** 7/1 follow (u, toU): refused with 134 when the user followed has blacklisted the caller. */
	private ImServer.Out addAttention(int uid, ImServer.In body) {
		body.i4();
		int to = body.i4();
		ImServer.User target = im.users.get(to);
		if (target == null || to == uid) {
			throw new ImServer.Refused(101, "no such user");
		}
		if (target.blacklist.containsKey(uid)) {
			throw new ImServer.Refused(134, "refused");
		}
		im.users.get(uid).attention.putIfAbsent(to, now());
		return new ImServer.Out();
	}

	/** 7/2 unfollow (u, toU). */
	private ImServer.Out delAttention(int uid, ImServer.In body) {
		body.i4();
		im.users.get(uid).attention.remove(body.i4());
		return new ImServer.Out();
	}

	/** 7/3 the users the caller follows (u -> u, n2, u x n). */
	private ImServer.Out attentionList(int uid, ImServer.In body) {
		List<Integer> followed = new ArrayList<>(im.users.get(uid).attention.keySet());
		ImServer.Out o = new ImServer.Out().i4(uid).u2(followed.size());
		for (int u : followed) {
			o.i4(u);
		}
		return o;
	}

	/**
	 * 8/19 shares the account id on Renren (type 1) or Weibo (type 2), T {msg_id, uid, account_id,
	 * type}: only the caller's own account is shared.
	 */
	private ImServer.Out share(int uid, ImServer.In body) {
		String json = body.tlv2();
		ImServer.User me = im.users.get(uid);
		int type = intOf(json, "type");
		if (intOf(json, "uid") != uid || intOf(json, "account_id") != me.account || type != 1 && type != 2) {
			throw new ImServer.Refused(105, "invalid share");
		}
		shares.add(uid + " " + type);
		return new ImServer.Out();
	}

	private static int intOf(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- for the host

	/** Creates a user with a profile, as it stands after registration; returns the uid. */
	public static int user(ImServer im, String nick, int sex, int age, int constellation) {
		int uid = im.addUser(null, "pw" + nick);
		synchronized (im) {
			ImServer.User u = im.users.get(uid);
			u.nick = nick;
			u.sex = sex;
			u.birth = (int) LocalDate.now(ZoneOffset.UTC).minusYears(age).minusDays(1)
					.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
			u.constellation = constellation;
			// what the app puts in a profile's exinfo when it sets one (Profile.getServerProfileExinfo)
			u.exinfo = ImServer.json(ImServer.obj("age", age, "account_id", u.account, "birth", u.birth));
		}
		return uid;
	}

	/** The last place and time (s) the user was seen. */
	public static void seen(ImServer im, int uid, double lat, double lng, long time) {
		synchronized (im) {
			ImServer.User u = im.users.get(uid);
			u.lat = lat;
			u.lng = lng;
			u.locTime = time;
		}
	}

	/** uid has friend as a friend since the given time (s), as SetRelation leaves it. */
	public static void friend(ImServer im, int uid, int friend, long since) {
		synchronized (im) {
			ImServer.Relation rel = new ImServer.Relation();
			rel.since = since;
			im.users.get(uid).friends.put(friend, rel);
		}
	}

	/** uid follows followed since the given time (s). */
	public static void follow(ImServer im, int uid, int followed, long since) {
		synchronized (im) {
			im.users.get(uid).attention.put(followed, since);
		}
	}

	/** The account id (the number users give others) of uid. */
	public static int account(ImServer im, int uid) {
		synchronized (im) {
			return im.users.get(uid).account;
		}
	}

	/** uid has put other on its blacklist. */
	public static void block(ImServer im, int uid, int other) {
		synchronized (im) {
			im.users.get(uid).blacklist.put(other, System.currentTimeMillis() / 1000);
		}
	}

	public static boolean isFriend(ImServer im, int uid, int other) {
		synchronized (im) {
			return im.users.get(uid).friends.containsKey(other);
		}
	}

	/** The remark uid gave friend, null when friend is not uid's friend. */
	public static String remark(ImServer im, int uid, int friend) {
		synchronized (im) {
			ImServer.Relation rel = im.users.get(uid).friends.get(friend);
			return rel == null ? null : rel.remark;
		}
	}

	public static boolean follows(ImServer im, int uid, int other) {
		synchronized (im) {
			return im.users.get(uid).attention.containsKey(other);
		}
	}

	public static boolean blocks(ImServer im, int uid, int other) {
		synchronized (im) {
			return im.users.get(uid).blacklist.containsKey(other);
		}
	}

	public static List<String> shares(ImServer im) {
		synchronized (im) {
			return new ArrayList<>(SHARES.get(im));
		}
	}

	/** The reports (39, 40) the stand-in took: "uid type value". */
	public static List<String> reports(ImServer im) {
		synchronized (im) {
			return new ArrayList<>(im.reports);
		}
	}
}
