/*
 * The IM stand-in's part for registration and log in: the means for hosts and tests to
 * seed the people the nearby search (SquareBusiness, business 5/6) finds for the registration
 * screen's grid, and to read the reports (39/40) the app sent.
 */
package com.elvara.stubs;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class RegisterBusiness {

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
