/*
 * The IM stand-in's part for registration and log in (issue 7): the LBS search (business 5/6)
 * that fills the registration screen's grid of nearby people before login (command 33) and the
 * nearby list after it (command 27), and the means for hosts and tests to seed such people and to
 * read the reports (39/40) the app sent. Written from the client's side: RequestBuilder's search
 * JSON, and TalkService.processGotFriends / Profile.fromLbsFriendsJson for the answer.
 */
package com.elvara.stubs;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterBusiness {

	static void install(ImServer im) {
		im.business(5, 6, (uid, body) -> lbsSearch(im, uid, body));
	}

	/**
	 * 5/6 (T JSON: uid, lng, lat, page from 1, page_size, sex 0 any / 1 / 2, is_photoId 1 for
	 * people with a photo only): the people with a known location, nearest first, as
	 * Z {"count": all that match, "friends": [one page]}.
	 */
	private static ImServer.Out lbsSearch(ImServer im, int uid, ImServer.In body) {
		String q = body.tlv2();
		double lng = number(q, "lng");
		double lat = number(q, "lat");
		int page = Math.max(1, (int) number(q, "page"));
		int size = (int) number(q, "page_size");
		int sex = (int) number(q, "sex");
		boolean withPhoto = number(q, "is_photoId") == 1;
		List<ImServer.User> near = new ArrayList<>();
		for (ImServer.User u : im.users.values()) {
			if (u.uid != uid && u.locTime > 0 && (sex == 0 || u.sex == sex)
					&& (!withPhoto || u.photoIds != null && !u.photoIds.isEmpty())) {
				near.add(u);
			}
		}
		near.sort(Comparator.comparingDouble(u -> metres(lng, lat, u.lng, u.lat)));
		List<Object> friends = new ArrayList<>();
		for (int i = (page - 1) * size; i < Math.min(page * size, near.size()); i++) {
			ImServer.User u = near.get(i);
			friends.add(ImServer.obj("uid", u.uid, "account_id", u.account, "nick_name", s(u.nick),
					"sex", u.sex, "constellation", u.constellation, "age", age(u.birth),
					"photo_id", s(u.photoIds), "profile_desc", s(u.description),
					"last_modify_date", u.infoTime, "distance", (int) Math.round(metres(lng, lat, u.lng, u.lat)),
					"loc_time", u.locTime));
		}
		return new ImServer.Out().tlv3(ImServer.json(ImServer.obj("count", near.size(), "friends", friends)));
	}

	/** A number of the request JSON, 0 when absent. */
	private static double number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.Ee+-]+)").matcher(json);
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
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

	private static String s(String v) {
		return v == null ? "" : v;
	}

	// ---------------------------------------------------------------- for hosts and tests

	/**
	 * Gives a user of im the profile the app's registration steps set: name, sex (1 male, 2
	 * female), a birthday age years ago with its star sign (1 to 12), and photo ids (first = main).
	 */
	public static void setProfile(ImServer im, int uid, String nick, int sex, int age, int constellation, String photoIds) {
		synchronized (im) {
			ImServer.User u = im.users.get(uid);
			u.nick = nick;
			u.sex = sex;
			u.birth = (int) (LocalDate.now(ZoneOffset.UTC).minusYears(age).minusDays(1).toEpochDay() * 86400L);
			u.constellation = constellation;
			u.photoIds = photoIds;
			u.exinfo = ImServer.json(ImServer.obj("age", age, "birth", u.birth));
			u.infoTime = System.currentTimeMillis() / 1000;
		}
	}

	/** Places a user of im at a location, as the app's location upload does. */
	public static void place(ImServer im, int uid, double lng, double lat) {
		im.setLocation(uid, lng, lat);
	}

	/** The reports (39/40) im received so far, each "uid type value". */
	public static List<String> reports(ImServer im) {
		synchronized (im) {
			return new ArrayList<>(im.reports);
		}
	}

	/** The profile im keeps for a user, as JSON (the keys of /froyo/vfriend), null if unknown. */
	public static String profile(ImServer im, int uid) {
		return im.froyoProfile(uid);
	}
}
