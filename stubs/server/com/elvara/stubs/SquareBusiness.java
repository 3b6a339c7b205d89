/*
 * The IM stand-in's part for the nearby, square, updates, who-viewed-me, bulk greeting and gift
 * jobs. Written from the client's side of each exchange: RequestBuilder, StatManager,
 * UpdatesInfoQueryRequest and DelCommentsMsgWeiboRequest for the requests; TalkService's
 * resolveSubCommand, the bresp classes, UpdateInfo, UpdatesDetailInfo, Comment, Profile and
 * ResponseParser for the answers.
 * - 5/6 nearby people and 8/1 updates (posts to the space, SPACE_UID in ImServer.message);
 * - 8/3 delete, 8/20 praise, 8/21 a user's photos, 8/22 post a comment, 8/23 the comments;
 * - 8/13 who viewed me (the visits ImServer records for GetInfo by uid with notrace 0);
 * - 10/6 the people a bulk greeting would reach, 10/1 order numbers, and the billing stand-in
 *   behind 10/2 (send a gift) and 10/3 (send a bulk greeting): it never takes a payment, so
 *   every order is answered unpaid (res_code 2, which the client reads as a balance that does
 *   not cover it).
 * Hosts and tests seed people, balances, updates and visits, and push square adverts (system
 * push 32, business 8/10), with the static methods at the end.
 */
package com.elvara.stubs;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SquareBusiness {

	private static final int SPACE_UID = 1000000003;
	private static final int PEOPLE_PAGE = 20; // checkout list page, as CheckoutMeActivity counts a full page
	private static final int UPDATES_PAGE = 20; // as the updates screens count a full page
	private static final int COMMENTS_PAGE = 20; // as UpdatesDetailActivity counts a full page
	private static final int PHOTOS_PAGE = 40; // as AllPhotoActivity counts a full page
	private static final Map<ImServer, SquareBusiness> OF = Collections.synchronizedMap(new WeakHashMap<>());

	static class Comment {
		int id, uid, ownerUid, msgId, parentId, parentUid;
		String txt, replyUids;
		long time;
	}

	private final ImServer im;
	private final List<Comment> comments = new ArrayList<>();
	private final Map<String, Set<Integer>> praises = new LinkedHashMap<>(); // "owner:msgId" -> uids
	private final Map<Integer, Integer> orders = new LinkedHashMap<>(); // order no -> uid
	private int nextComment = 1, nextOrder = 5001;

	private SquareBusiness(ImServer im) {
		this.im = im;
	}

	static void install(ImServer im) {
		SquareBusiness s = new SquareBusiness(im);
		OF.put(im, s);
		im.business(5, 6, (uid, body) -> s.nearby(uid, body.tlv2()));
		im.business(8, 1, (uid, body) -> s.updates(uid, body.tlv2()));
		im.business(8, 3, (uid, body) -> s.delete(uid, body.tlv2()));
		im.business(8, 13, (uid, body) -> s.visitors(uid, body.tlv2()));
		im.business(8, 20, (uid, body) -> s.praise(uid, body.tlv2()));
		im.business(8, 21, (uid, body) -> s.photos(uid, body.tlv2()));
		im.business(8, 22, (uid, body) -> s.comment(uid, body.tlv2()));
		im.business(8, 23, (uid, body) -> s.comments(uid, body.tlv2()));
		im.business(10, 1, (uid, body) -> s.order(uid, body.tlv2()));
		im.business(10, 2, (uid, body) -> s.pay(uid, body.tlv2()));
		im.business(10, 3, (uid, body) -> s.pay(uid, body.tlv2()));
		im.business(10, 6, (uid, body) -> s.reach(uid, body.tlv2()));
	}

	// ---------------------------------------------------------------- nearby people (5/6)

	/**
	 * 5/6 (uid, lng, lat, page from 1, page_size, sex 0 any / 1 / 2, is_photoId 1 for people
	 * with a photo only, update_time: seen within so many seconds, absent for any time): the
	 * people with a known location, nearest first, as Z {"count": all that match, "friends":
	 * [one page]}. A pass-through search (is_through 1) is the same search around the place.
	 */
	private ImServer.Out nearby(int uid, String q) {
		double lng = number(q, "lng");
		double lat = number(q, "lat");
		int page = Math.max(1, (int) number(q, "page"));
		int size = Math.max(1, (int) number(q, "page_size"));
		int sex = (int) number(q, "sex");
		boolean withPhoto = number(q, "is_photoId") == 1;
		long seenSince = q.contains("\"update_time\"") ? now() - (long) number(q, "update_time") : 0;
		List<ImServer.User> near = new ArrayList<>();
		for (ImServer.User u : im.users.values()) {
			if (u.uid != uid && u.locTime > 0 && u.locTime >= seenSince && (sex == 0 || u.sex == sex)
					&& (!withPhoto || !s(u.photoIds).isEmpty())) {
				near.add(u);
			}
		}
		near.sort(Comparator.comparingDouble(u -> metres(lng, lat, u.lng, u.lat)));
		List<Object> friends = new ArrayList<>();
		for (ImServer.User u : page(near, (page - 1) * size, size)) {
			Map<String, Object> p = person(u);
			p.put("distance", (int) Math.round(metres(lng, lat, u.lng, u.lat)));
			p.put("loc_time", u.locTime);
			friends.add(p);
		}
		return new ImServer.Out().tlv3(ImServer.json(ImServer.obj("count", near.size(), "friends", friends)));
	}

	// ---------------------------------------------------------------- updates (8/1, 8/3)

	/**
	 * 8/1 (uid, type 1 mine / 2 fuid's / 3 friends' / 4 of those I follow / 5 around / 6 men
	 * around / 7 women around, page from 1, fuid, lng, lat, range): count1, type1, Z
	 * [update...], newest first, 20 a page; "around" is everyone seen within range km of lng,
	 * lat (any distance for range 0).
	 */
	private ImServer.Out updates(int uid, String q) {
		int type = (int) number(q, "type");
		int page = Math.max(1, (int) number(q, "page"));
		int fuid = (int) number(q, "fuid");
		double lng = number(q, "lng");
		double lat = number(q, "lat");
		double range = number(q, "range") * 1000;
		ImServer.User me = im.users.get(uid);
		List<ImServer.Message> posts = new ArrayList<>();
		for (ImServer.Message m : im.messages) {
			ImServer.User u = im.users.get(m.from);
			if (m.to != SPACE_UID || u == null) {
				continue;
			}
			boolean near = u.locTime > 0 && (range == 0 || metres(lng, lat, u.lng, u.lat) <= range);
			boolean take;
			switch (type) {
			case 1: take = m.from == uid; break;
			case 2: take = m.from == fuid; break;
			case 3: take = me.friends.containsKey(m.from); break;
			case 4: take = me.attention.containsKey(m.from); break;
			case 5: take = near; break;
			case 6: take = near && u.sex == 1; break;
			case 7: take = near && u.sex == 2; break;
			default: throw new ImServer.Refused(105, "unknown updates type " + type);
			}
			if (take) {
				posts.add(m);
			}
		}
		Collections.reverse(posts);
		List<Object> list = new ArrayList<>();
		for (ImServer.Message m : page(posts, (page - 1) * UPDATES_PAGE, UPDATES_PAGE)) {
			ImServer.User u = im.users.get(m.from);
			list.add(ImServer.obj("uid", u.uid, "account", u.account, "nick_name", s(u.nick), "sex", u.sex,
					"photo_id", first(u.photoIds), "id", m.msgId, "source", 1, "type", m.msgType & 0x7f,
					"distance", u.locTime > 0 ? (int) Math.round(metres(lng, lat, u.lng, u.lat)) : 0,
					"txt", s(m.content), "count", commentsOn(m.from, m.msgId).size(),
					"praise_count", praisers(m.from, m.msgId).size(),
					"is_praise", praisers(m.from, m.msgId).contains(uid) ? 1 : 0, "time", m.time / 1000));
		}
		return new ImServer.Out().u1(list.size()).u1(type).tlv3(ImServer.json(list));
	}

	/**
	 * 8/3 (uid, id, type 1 my update = its msg id, 2 a comment = "commentId:commentUid", which
	 * its writer or the update's owner may delete): empty when done.
	 */
	private ImServer.Out delete(int uid, String q) {
		int type = (int) number(q, "type");
		String id = text(q, "id");
		if (type == 1) {
			int msgId = Integer.parseInt(id);
			ImServer.Message post = post(uid, msgId);
			if (post == null) {
				throw new ImServer.Refused(1, "no such update");
			}
			im.messages.remove(post);
			comments.removeAll(commentsOn(uid, msgId));
			praises.remove(uid + ":" + msgId);
		} else if (type == 2) {
			String[] idUid = id.split(":");
			Comment c = null;
			for (Comment x : comments) {
				if (x.id == Integer.parseInt(idUid[0]) && x.uid == Integer.parseInt(idUid[1])) {
					c = x;
				}
			}
			if (c == null || c.uid != uid && c.ownerUid != uid) {
				throw new ImServer.Refused(1, "no such comment of yours");
			}
			comments.remove(c);
		} else {
			throw new ImServer.Refused(105, "unknown delete type " + type);
		}
		return new ImServer.Out();
	}

	// ---------------------------------------------------------------- praise, photos, comments (8/20 - 8/23)

	/** 8/20 (uid, fuid, photo_id, msg_id): respCode 0 praised, 1 no such update, 2 praised before. */
	private ImServer.Out praise(int uid, String q) {
		int fuid = (int) number(q, "fuid");
		int msgId = (int) number(q, "msg_id");
		if (post(fuid, msgId) == null) {
			throw new ImServer.Refused(1, "no such update");
		}
		if (!praises.computeIfAbsent(fuid + ":" + msgId, k -> new HashSet<>()).add(uid)) {
			throw new ImServer.Refused(2, "praised already");
		}
		return new ImServer.Out();
	}

	/** 8/21 (uid, fuid, page): T {"values": [{msg_id, photo_id, time, praise_count, comment_count, is_praise}]}, 40 a page. */
	private ImServer.Out photos(int uid, String q) {
		int fuid = (int) number(q, "fuid");
		int page = Math.max(1, (int) number(q, "page"));
		List<Object> values = new ArrayList<>();
		for (ImServer.Message m : im.messages) {
			String photo = image(m.content);
			if (m.to == SPACE_UID && m.from == fuid && photo != null) {
				values.add(0, ImServer.obj("msg_id", m.msgId, "photo_id", photo, "time", m.time / 1000,
						"praise_count", praisers(fuid, m.msgId).size(), "comment_count", commentsOn(fuid, m.msgId).size(),
						"is_praise", praisers(fuid, m.msgId).contains(uid) ? 1 : 0));
			}
		}
		return new ImServer.Out().tlv2(ImServer.json(ImServer.obj("values",
				page(values, (page - 1) * PHOTOS_PAGE, PHOTOS_PAGE))));
	}

	/**
	 * 8/22 (uid, fuid and msg_id of the comment replied to, source_msg_id "msgId:ownerUid" of the
	 * update, level 1 comment / 2 reply, txt, reply_uids): respCode 0 posted, 1 refused, 4 the
	 * update's owner has the writer on the blacklist.
	 */
	private ImServer.Out comment(int uid, String q) {
		String[] source = text(q, "source_msg_id").split(":");
		int msgId = Integer.parseInt(source[0]);
		int owner = Integer.parseInt(source[1]);
		String txt = text(q, "txt");
		if (post(owner, msgId) == null) {
			throw new ImServer.Refused(1, "no such update");
		}
		if (txt.trim().isEmpty()) {
			throw new ImServer.Refused(1, "empty comment");
		}
		if (im.users.get(owner).blacklist.containsKey(uid)) {
			throw new ImServer.Refused(4, "blacklisted");
		}
		Comment c = new Comment();
		c.id = nextComment++;
		c.uid = uid;
		c.ownerUid = owner;
		c.msgId = msgId;
		if (number(q, "level") == 2) {
			c.parentId = (int) number(q, "msg_id");
			c.parentUid = (int) number(q, "fuid");
		}
		c.txt = txt;
		c.replyUids = text(q, "reply_uids");
		c.time = now();
		comments.add(c);
		return new ImServer.Out();
	}

	/**
	 * 8/23 (uid, fuid and msg_id of the update, page): Z {comment_count, praise_count, values:
	 * [comment...] newest first, source_values: [the comments they reply to], user_values:
	 * [their writers' base info]}.
	 */
	private ImServer.Out comments(int uid, String q) {
		int fuid = (int) number(q, "fuid");
		int msgId = (int) number(q, "msg_id");
		int page = Math.max(1, (int) number(q, "page"));
		List<Comment> all = commentsOn(fuid, msgId);
		Collections.reverse(all);
		List<Object> values = new ArrayList<>();
		List<Object> sources = new ArrayList<>();
		Map<Integer, Object> users = new LinkedHashMap<>();
		for (Comment c : page(all, (page - 1) * COMMENTS_PAGE, COMMENTS_PAGE)) {
			values.add(json(c));
			users.computeIfAbsent(c.uid, k -> person(im.users.get(k)));
			for (Comment p : all) {
				if (p.id == c.parentId) {
					sources.add(json(p));
					users.computeIfAbsent(p.uid, k -> person(im.users.get(k)));
				}
			}
		}
		return new ImServer.Out().tlv3(ImServer.json(ImServer.obj("comment_count", all.size(),
				"praise_count", praisers(fuid, msgId).size(), "values", values, "source_values", sources,
				"user_values", new ArrayList<>(users.values()))));
	}

	private static Map<String, Object> json(Comment c) {
		return ImServer.obj("uid", c.uid, "msg_id", c.id, "parent_id", c.parentId, "parent_uid", c.parentUid,
				"txt", c.txt, "time", c.time, "source_msg_id", c.msgId + ":" + c.ownerUid, "reply_uids", c.replyUids);
	}

	// ---------------------------------------------------------------- who viewed me (8/13)

	/**
	 * 8/13 (uid, page, type, lng, lat): Z {"count": on this page, "friends": [visitor...]}, the
	 * latest visit of each visitor first, 20 a page.
	 */
	private ImServer.Out visitors(int uid, String q) {
		int page = Math.max(1, (int) number(q, "page"));
		double lng = number(q, "lng");
		double lat = number(q, "lat");
		Map<Integer, Long> last = new LinkedHashMap<>();
		for (long[] v : im.profileViews) {
			if (v[1] == uid) {
				last.remove((int) v[0]);
				last.put((int) v[0], v[2]);
			}
		}
		List<Integer> visitors = new ArrayList<>(last.keySet());
		Collections.reverse(visitors);
		List<Object> friends = new ArrayList<>();
		for (int v : page(visitors, (page - 1) * PEOPLE_PAGE, PEOPLE_PAGE)) {
			ImServer.User u = im.users.get(v);
			Map<String, Object> p = person(u);
			p.put("account", u.account);
			p.put("time", last.get(v));
			p.put("loc_time", u.locTime);
			p.put("distance", u.locTime > 0 && (lng != 0 || lat != 0) ? (int) Math.round(metres(lng, lat, u.lng, u.lat)) : 0);
			friends.add(p);
		}
		return new ImServer.Out().tlv3(ImServer.json(ImServer.obj("count", friends.size(), "friends", friends)));
	}

	// ---------------------------------------------------------------- bulk greeting and billing (10/x)

	/**
	 * 10/6 (uid, lng, lat, sex 0 any / 1 / 2, count, level): T [{uid, photo_id}] of the people a
	 * bulk greeting would reach: others with a photo, nearest first (those with no known place
	 * last), at most count. The stand-in keeps no charm levels, so level does not narrow it.
	 */
	private ImServer.Out reach(int uid, String q) {
		double lng = number(q, "lng");
		double lat = number(q, "lat");
		int sex = (int) number(q, "sex");
		int count = (int) number(q, "count");
		List<ImServer.User> people = new ArrayList<>();
		for (ImServer.User u : im.users.values()) {
			if (u.uid != uid && (sex == 0 || u.sex == sex) && !s(u.photoIds).isEmpty()) {
				people.add(u);
			}
		}
		people.sort(Comparator.comparingDouble(u -> u.locTime > 0 ? metres(lng, lat, u.lng, u.lat) : Double.MAX_VALUE));
		List<Object> list = new ArrayList<>();
		for (ImServer.User u : page(people, 0, count)) {
			list.add(ImServer.obj("uid", u.uid, "photo_id", first(u.photoIds)));
		}
		return new ImServer.Out().tlv2(ImServer.json(list));
	}

	/** 10/1 (uid, goods_type 1 gift / 5 bulk greeting, goods_id, pay_type, goods_count): T {res_code, order_no}. */
	private ImServer.Out order(int uid, String q) {
		int goodsType = (int) number(q, "goods_type");
		if (goodsType == 1 && number(q, "goods_id") <= 0 || goodsType != 1 && goodsType != 5
				|| number(q, "goods_count") <= 0) {
			return new ImServer.Out().tlv2(ImServer.json(ImServer.obj("res_code", 2))); // no such goods
		}
		int no = nextOrder++;
		orders.put(no, uid);
		return new ImServer.Out().tlv2(ImServer.json(ImServer.obj("res_code", 0, "order_no", no)));
	}

	/**
	 * 10/2 and 10/3 (the gift or greeting with its order_no): T {res_code}: 3 for an order that
	 * is not the caller's, else 2: the billing stand-in takes no payment, the order stays unpaid.
	 */
	private ImServer.Out pay(int uid, String q) {
		Integer owner = orders.remove((int) number(q, "order_no"));
		return new ImServer.Out().tlv2(ImServer.json(ImServer.obj("res_code", owner == null || owner != uid ? 3 : 2)));
	}

	// ---------------------------------------------------------------- helpers

	private ImServer.Message post(int uid, int msgId) {
		for (ImServer.Message m : im.messages) {
			if (m.to == SPACE_UID && m.from == uid && m.msgId == msgId) {
				return m;
			}
		}
		return null;
	}

	private List<Comment> commentsOn(int owner, int msgId) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) {
			if (c.ownerUid == owner && c.msgId == msgId) {
				list.add(c);
			}
		}
		return list;
	}

	private Set<Integer> praisers(int owner, int msgId) {
		return praises.getOrDefault(owner + ":" + msgId, Set.of());
	}

	/** A user's base info, as Profile.parseBaseInfoJson and fromLbsFriendsJson read it. */
	private static Map<String, Object> person(ImServer.User u) {
		return ImServer.obj("uid", u.uid, "account_id", u.account, "nick_name", s(u.nick), "sex", u.sex,
				"age", age(u.birth), "constellation", u.constellation, "photo_id", s(u.photoIds),
				"profile_desc", s(u.description), "last_modify_date", u.infoTime);
	}

	/** The file id of the first picture of a MediaMessage JSON, null when it has none. */
	static String image(String content) {
		Matcher m = Pattern.compile("\\{\"c\":\\{([^{}]*)\\},\"m\":\"img\"\\}|\\{\"m\":\"img\",\"c\":\\{([^{}]*)\\}\\}")
				.matcher(s(content));
		if (!m.find()) {
			return null;
		}
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(m.group(1) != null ? m.group(1) : m.group(2));
		return id.find() ? id.group(1) : null;
	}

	/** A number of the request JSON, 0 when absent. */
	private static double number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?[0-9.Ee+-]+)").matcher(json);
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
	}

	/** A string of the request JSON (as org.json escapes it), "" when absent. */
	private static String text(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		String v = m.group(1);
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
			case 'u': b.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16)); i += 4; break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** Great-circle distance in metres. */
	private static double metres(double lng1, double lat1, double lng2, double lat2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static int age(int birth) {
		return birth <= 0 ? 0
				: Period.between(LocalDate.ofEpochDay(birth / 86400L), LocalDate.now(ZoneOffset.UTC)).getYears();
	}

	private static <T> List<T> page(List<T> all, int from, int size) {
		from = Math.min(Math.max(from, 0), all.size());
		return new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
	}

	private static String first(String photoIds) {
		return s(photoIds).split(",")[0];
	}

	private static String s(String v) {
		return v == null ? "" : v;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- for hosts and tests

	/**
	 * Gives a user of im a profile (sex 1 male, 2 female; photo ids, first = main) and, unless
	 * lng and lat are both 0, a location seen now.
	 */
	public static void person(ImServer im, int uid, String nick, int sex, int age, String photoIds, double lng, double lat) {
		synchronized (im) {
			ImServer.User u = im.users.get(uid);
			u.nick = nick;
			u.sex = sex;
			u.birth = (int) (LocalDate.now(ZoneOffset.UTC).minusYears(age).minusDays(1).toEpochDay() * 86400L);
			u.photoIds = photoIds;
			u.infoTime = now();
		}
		if (lng != 0 || lat != 0) {
			im.setLocation(uid, lng, lat);
		}
	}

	/** Sets when a user's location was last seen (s). */
	public static void seen(ImServer im, int uid, long time) {
		synchronized (im) {
			im.users.get(uid).locTime = time;
		}
	}

	/** Records that viewer opened viewed's profile at time (s), as GetInfo by uid with notrace 0 does. */
	public static void visit(ImServer im, int viewer, int viewed, long time) {
		synchronized (im) {
			im.profileViews.add(new long[] { viewer, viewed, time });
		}
	}

	/** A user's balance: K points (score) and K coins, as UserScore (34) answers them. */
	public static void balance(ImServer im, int uid, int score, int kMoney) {
		synchronized (im) {
			im.users.get(uid).score = score;
			im.users.get(uid).kMoney = kMoney;
		}
	}

	/** Posts an update to a user's space as the app does (a message to SPACE_UID); returns its msg id. */
	public static int post(ImServer im, int uid, int msgType, String content) {
		synchronized (im) {
			ImServer.Message m = new ImServer.Message();
			m.from = uid;
			m.to = SPACE_UID;
			m.msgType = msgType;
			m.msgId = 900000 + im.messages.size();
			m.content = content;
			m.time = System.currentTimeMillis();
			im.messages.add(m);
			return m.msgId;
		}
	}

	/**
	 * Pushes an advert (system push 32, business 8/10: T JSON with type, btype, popwindow, data,
	 * awaysecs, push_time...) to a user who is online, valid until timeout (server time, s).
	 */
	public static boolean pushAdvert(ImServer im, int uid, int msgId, String json, long timeout) {
		synchronized (im) {
			ImServer.Out data = new ImServer.Out().tlv2(json);
			ImServer.Out push = new ImServer.Out().i4(uid).u1(8).i4(msgId).u1(1).u2(7 + data.size()).u2(7 + data.size())
					.u1(1).u2(10).u2(0).bytes(data.toByteArray()).i4((int) timeout);
			return im.push(uid, 1, 32, push);
		}
	}

	/** The updates in a user's space, oldest first: {msgType, content, msg id}. */
	public static List<String[]> posts(ImServer im, int uid) {
		synchronized (im) {
			List<String[]> list = new ArrayList<>();
			for (ImServer.Message m : im.messages) {
				if (m.to == SPACE_UID && m.from == uid) {
					list.add(new String[] { String.valueOf(m.msgType & 0x7f), m.content, String.valueOf(m.msgId) });
				}
			}
			return list;
		}
	}

	/** The comments on a user's update, oldest first: {writer uid, text}. */
	public static List<String[]> comments(ImServer im, int owner, int msgId) {
		synchronized (im) {
			List<String[]> list = new ArrayList<>();
			for (Comment c : OF.get(im).commentsOn(owner, msgId)) {
				list.add(new String[] { String.valueOf(c.uid), c.txt });
			}
			return list;
		}
	}

	/** Who praised a user's update. */
	public static Set<Integer> praises(ImServer im, int owner, int msgId) {
		synchronized (im) {
			return new HashSet<>(OF.get(im).praisers(owner, msgId));
		}
	}
}
