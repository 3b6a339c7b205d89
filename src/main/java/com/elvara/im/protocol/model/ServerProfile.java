/*
 * Decodes a user profile from a binary body and keeps it in public fields. newServerProfile
 * creates an instance, has parseProfile read the fields in a fixed order from a given offset, and
 * stores the offset just past the profile in nextIndex. A caller can then decode the next record
 * from the same array. Version 2 and above adds three trailing fields. equals compares only some
 * fields, leaving out vid, phone, school, gtdYear, morePhoto and lastModifyDate, and hashCode uses
 * a subset of those.
 */
package com.elvara.im.protocol.model;

import com.elvara.common.log.Log;
import com.elvara.common.utils.DateUtil;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.ProtocolUtil;
import com.elvara.im.utils.XmppUtil;

import java.io.Serializable;

/**
 * Profile information.
 */
public class ServerProfile implements Serializable {
	
	private static final long serialVersionUID = 7947884684473455752L;
	
	public int uid;
	public int accountId;
	public String nickName;
	public int sex;
	public int birth;
	public int age;
	public String description;
	public String email;
	public String phone;
	public String vid;
	public int constellation;
	public String photoids;
	public String school;
	public int gtdYear;
	public int distance;
	public int weiboBind;
	public int renrenBind;
	public int morePhoto;
	public int showFlag;
	public static int FLAG_NONE_HIDE = 0;
	public static int FLAG_HIDE = 1;
	public static int FLAG_FRIEND_HIDE = 2;
	public String exinfo;

	public long lastModifyDate;
	
	/**
	 * Offset in the source array just after this profile, set by newServerProfile from the value
	 * parseProfile returns.
	 */
	public int nextIndex;

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ServerProfile) {
			ServerProfile another = (ServerProfile) o;
			boolean o2 = uid == another.uid
					&& accountId == another.accountId
					&& StringUtils.equals(nickName, another.nickName)
					&& sex == another.sex && birth == another.birth
					&& StringUtils.equals(description, another.description)
					&& StringUtils.equals(email, another.email)
					&& constellation == another.constellation
					&& StringUtils.equals(photoids, another.photoids)
					&& StringUtils.equals(exinfo, another.exinfo)
					&& distance == another.distance
					&& age == another.age
					&& showFlag == another.showFlag
					&& weiboBind == another.weiboBind 
					&& renrenBind == another.renrenBind;
			return o2;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Only int fields that equals also compares are mixed in, so profiles that are equal
		// always get equal hashes; the string fields are left out of the hash.
		int h = uid;
		h = 31 * h + accountId;
		h = 31 * h + sex;
		h = 31 * h + birth;
		h = 31 * h + constellation;
		h = 31 * h + distance;
		h = 31 * h + age;
		h = 31 * h + showFlag;
		h = 31 * h + weiboBind;
		h = 31 * h + renrenBind;
		return h;
	}

	/**
	 * index is where the profile starts in data. A profile whose strings are all empty takes 23
	 * bytes at version 1 and 28 at version 2. With index 10 and version 2, nextIndex becomes 38.
	 */
	public static ServerProfile newServerProfile(int index,byte[] data,int version){
		ServerProfile sp = new ServerProfile();
		sp.nextIndex = sp.parseProfile(index, data, version);
		return sp;
	}

	

	private int parseProfile(int index, byte[] bodyData, int version) {
		int strLength = 0;

		int i = index;

		uid = ProtocolUtil.getIntData(bodyData, i, 4);
		i += 4;

		// A zero uid is only logged, and parsing carries on with the rest of the fields.
		if (uid == 0) {
			Log.e("ServerProfile", "Unexpected: got profile uid = 0");
		}

		// Each string is prefixed by a 2-byte length. A length of 0 skips the read and leaves the
		// field null, and the offset moves past only the two length bytes.
		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {

			vid = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;
		}

		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {
			phone = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;
		}

		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {
			nickName = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;
		}

		sex = ProtocolUtil.getIntData(bodyData, i, 1);
		i++;

		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {
			school = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;
		}


		birth = ProtocolUtil.getIntData(bodyData, i, 4);
		i += 4;
		// birth is treated as seconds and cast to long before the multiply, so 1500000000 becomes
		// 1500000000000 instead of overflowing int. A zero or negative birth leaves age at 0.
		if (birth > 0){
			age = DateUtil.getAge((long)birth*1000);
		}


		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {
			description = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;
		}



		gtdYear = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;

		strLength = ProtocolUtil.getIntData(bodyData, i, 2);
		i += 2;
		if (strLength > 0) {
			email = ProtocolUtil.getStringData(bodyData, i, strLength);
			i += strLength;

		}

		// Below version 2 the layout ends after email. constellation, photoids and exinfo keep
		// their defaults, only a warning is logged, and the returned offset leaves out those five
		// bytes.
		if (version >= 2) {
			constellation = ProtocolUtil.getIntData(bodyData, i, 1);
			i++;

			strLength = ProtocolUtil.getIntData(bodyData, i, 2);
			i += 2;
			if (strLength > 0) {
				photoids = ProtocolUtil.getStringData(bodyData, i, strLength);
				i += strLength;
				// The filter runs after the offset has already moved by the raw length, so if it
				// shortens the string, the parse position is not affected.
				photoids = XmppUtil.removeInvalidPhotoFileId(photoids);
			}

			strLength = ProtocolUtil.getIntData(bodyData, i, 2);
			i += 2;
			if (strLength > 0) {
				exinfo = ProtocolUtil.getStringData(bodyData, i, strLength);
				i += strLength;
			}
		} else {
			Log.w("ServerProfile", "Unexpected: got invalid profile version - "
					+ version);
		}

		// accountId, distance, weiboBind, renrenBind, morePhoto, showFlag and lastModifyDate are
		// not read from the bytes here, so they keep their defaults unless assigned directly.
		return i;
	}

	@Override
	public String toString() {
		// vid, school, gtdYear, renrenBind and lastModifyDate are not printed.
		return new StringBuilder("ServerProfile - friendUid:")
				.append(uid).append(", phone:").append(phone).append(
						", nickName:").append(nickName).append(", sex:")
				.append(sex).append(", birth:").append(birth).append(
						", age:").append(age).append(", description:").append(
								description).append(", email:").append(email)
				.append(", constellation:").append(constellation).append(
						", photoids:").append(photoids).append(", distance:")
				.append(distance).append(", weiboBind:").append(weiboBind)
				.append(", morePhoto:").append(morePhoto).append(", showFlag:")
				.append(showFlag).append(", accountId:").append(accountId)
				.append(", exinfo:").append(exinfo).toString();
	}
}
