/*
 * Holds one user's profile and converts it between several server JSON layouts, a push payload,
 * the protocol ServerProfile model, ContentValues and Cursor rows at the shared chat-friend
 * provider URI. Each parser builds a fresh Profile from the field defaults and fills only the keys
 * it knows, turning second-based server times into milliseconds, so birthday, vipEnd, weiboEnd,
 * locTime and pushTime hold milliseconds inside the object. The JSON and ServerProfile writers
 * turn birthday back into seconds. Three parsing paths also push a positive weibo end time into
 * Global when the profile's uid is Global.getCommonUid(). The static query helpers read rows
 * through parseProfile with the PROFILE_FIELDS projection, and the updates are keyed by the uid
 * column.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DateUtil;
import com.elvara.im.protocol.model.FriendUpdate;
import com.elvara.im.protocol.model.ServerProfile;
import com.elvara.im.utils.XmppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable: callers read and set them directly, and every conversion method
 * below copies them field by field.
 */
public class Profile implements Serializable {
	private static final long serialVersionUID = 4679034034875250949L;
	private static final String TAG = "Profile";
	
	public static final String METHOD_GET = "getProfile";
	public static final String METHOD_CREATE = "createProfile";
	public static final String METHOD_UPDATE = "updateProfile";
	public static final String METHOD_FIND = "findProfile";
	public static final String SF_LOC_TIME = "loc_time";		//lbs时 位置时间
	
	public static final String URL_METHOD = "m";
	
	/**
	 * Values of sex. SEX_SERCRET (0) is the default, and toContentValues skips writing sex while
	 * it is 0, so a stored value is not overwritten.
	 */
	public static final int SEX_SERCRET = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;
	
	/**
	 * Values compared against morePhoto, which the parsers fill from the more_photo key.
	 */
	public static final int HAS_MORE_PHOTO = 1;
	public static final int NONE_MORE_PHOTO = 0;
	
	/**
	 * Profile rows live at the same provider URI as ChatFriend, so every query and update in this
	 * class reads and writes the chat-friend records, keyed by the uid column.
	 */
	public static final Uri Uri_Profile = ChatFriend.URI_CHATFRIEND;
	public static final String FIELD_GIFTINFO = "gift_info";
	public static final String FIELD_PHOTOINFO = "photo_info";
	public static final String FIELD_BASICINFO = "basic_info";
	public static final String FIELD_PRIINFO = "pri_info";
	public static final String FIELD_EXINFO = "ex_info";
	public static final String FIELD_DYNINFO = "dyn_info";
	
	public static final String TABLE_NAME = "profile";
	public static final String PROFILE = "profile";
	public static final String TOKEN = "token";
	
	public static final String ID = BaseColumns._ID;
	public static final String JID = "jid";
	public static final String NICK_NAME = "nickName";
	public static final String SCHOOL = "school";
	public static final String GRADUATION_YEAR = "gdtYear";
	public static final String SEX = "sex";
	public static final String UID = "uid";
	public static final String VID = "vid";
	/**
	 * The column is spelled modiyTime. Changing the string changes the column that every
	 * projection, update and parseProfile call here targets.
	 */
	public static final String MODIFY_TIME = "modiyTime";
	public static final String DESC = "desc";
	public static final String STARSIGN = "Constellation";
	public static final String AVATAR_FILE_IDS = "photoids";
	public static final String AVATAR_MODIFY_TIME = "avatarModifyTime";
	public static final String WEIBO = "weibo";
	public static final String AGE = "age";
	public static final String JOB = "job";
	public static final String REMARK_NAME = "remarkName";
	public static final String EMAIL = "email";
	public static final String EMAIL2 = "email2";
	public static final String ATTENTION = "attention";
	public static final String PUSH_TIME = "push_time";	//发送推送时的时间
	public static final String ACCOUNT_ID = "account_id"; 
	
	/**
	 * Projection for every full-profile query; parseProfile reads its columns by these names. The
	 * SF_, HOBBY and UPLACE entries are qualified with Profile. because they are declared further
	 * down: qualified names are allowed as forward references, and as compile-time constant
	 * strings their values are already set.
	 */
	public static final String[] PROFILE_FIELDS = {
							Profile.SF_BIRTHDAY,
							JID,
							NICK_NAME,
							SCHOOL,
							GRADUATION_YEAR,
							SEX,
							UID,
							VID,
							MODIFY_TIME, 
							DESC,
							STARSIGN,
							AVATAR_FILE_IDS,
							WEIBO,
							AGE,
							JOB,
							REMARK_NAME, 
							EMAIL,
							EMAIL2,
							Profile.SF_SHOWFLAG,
							Profile.HOBBY,
							Profile.UPLACE,
							ATTENTION,
							Profile.SF_WEIBO_UID,
							ACCOUNT_ID,
							Profile.SF_MORE_PHOTO,
							Profile.SF_RENREN_UID,
							Profile.SF_WEIBO_VIP,
							Profile.SF_VIP,
							Profile.SF_VIP_END,
							Profile.SF_CHARM
							};
	
	//Flag
	public int id;
	/**
	 * Binding flags. emailbind comes from email_bind; weiboBind and renrenBind come from the push
	 * JSON or from ServerProfile.
	 */
	public int emailbind;
	public int email2bind;
	public int weiboBind;
	public int renrenBind;
	/**
	 * Only getProfileFromFriend sets this among the parsers. toJSONObject replaces a null with
	 * AutoAdd on this object itself.
	 */
	public Relation.FriendShipType friendShipType;
	
	//Basic Info
	public String nickNameEn;	//英文
	/**
	 * -1 marks an unset friendId and uid. Any parser that reads uid with optInt sets 0 when the
	 * key is absent.
	 */
	public int friendId = -1;
	public String nickName = "";
	/**
	 * Birth time in milliseconds. Server JSON carries seconds, which are multiplied by 1000 on the
	 * way in and divided by 1000 on the way out.
	 */
	public long birthday = 0l;
	public int sex = SEX_SERCRET;
	public String school = "";
	public String vid = "";
	public int uid = -1;
	public String jid = "";
	//Extend Mark
	public long modifyTime = 0l;
	public String graduationYear = "";
	public String remarkName = "";
	public String phone = ""; //用户手机号
	public long pushTime;	//发送推送时的时间
	//Desc Info
	public String desc = "";
	public String profileDescEn; //英文
	
	//Photo Info
	public String avatarFileId = "";
	public long avatarModifyTime;
	
	public int morePhoto;	//用户是否有更多图片
	public int distance=0;	//用户和配对者之间的距离
	public long time;	//查看附近的人时的时间
	/**
	 * Written to the charm column only when positive, so a 0 never overwrites a stored value.
	 */
	public int charm;
	//Sign
	public int starSign = 0;
	
	//extend
	public String weibo = "";
	public int age = 0;
	public String job = "";
	public String email = "";
	public String email2 = "";
	/**
	 * Bit flags on the lowest byte: isHideAll tests value 1 and isHideFriend tests value 2.
	 */
	public int showflag = 0;	//隐身设置
	public int accountId = 0;
	public String hobby = "";
	//region add
	public String hobbyEn;
	/**
	 * The *En fields have no initial value. Only parseServerProfileExinfo fills them, and
	 * switchEnglishEnviroment copies them over the main display fields.
	 */
	public String jobEn;
	
	public String uplace = "";	//现居住在
	public String uplaceEn;
	
	public int attention = 0;	//关注TA
	public String weiboUid = "";		
	
	//weibo,renren
	public String renrenUid;
	public int weiboVip;	//是否微博VIP
	public int vip;			//是否VIP
	public long vipEnd;		//vip过期时间	
	/**
	 * Weibo end time in milliseconds. The parsers that set it also copy a positive value to Global
	 * when uid is the signed-in user's.
	 */
	public long weiboEnd;
	
	public String hiMsg;	//打招呼的信息
	
	public long locTime;	//lbs获取的时间
	
	/**
	 * Server JSON keys, as distinct from the database column names above. Some names differ
	 * between the two, e.g. nick_name in JSON versus nickName in the table.
	 */
	public static final String SF_KID = "kid";
	public static final String SF_NICKNAME = "nick_name";
	public static final String SF_BIRTHDAY = "birth";
	public static final String SF_LAST_MODIFY_TIME = "last_modify_date";
	public static final String SF_DESC = "profileDesc";
	public static final String SF_PROFILE_DESC = "profile_desc";
	public static final String SF_PROFILE_DESC_EN = "profile_desc_en";
	public static final String SF_STAR = "constellation";
	public static final String SF_PHOTOID = "photo_id";
	public static final String SF_MORE_PHOTO = "more_photo";
	public static final String SF_SHOWFLAG = "show_flag"; 
	
	public static final String UPLACE = "uplace";
	public static final String HOBBY = "hobby";
	public static final String HI_MSG = "hiMsg";	//打招呼信息
	
	public static final String SF_PHONE = "phone"; //手机号
	public static final String SF_PHOTO_IDS = "photoIds";
	public static final String SF_LAST_MODIFY_DATE = "lastModifyDate";
	public static final String SF_EMAIL_BINDED = "email_bind";
	public static final String SF_NICKNAME_EN = "nickname_en";
	public static final String SF_UPLACE_EN = "uplace_en";
	public static final String SF_JOB_EN = "job_en";
	public static final String SF_HOBBY_EN = "hobby_en";

	public static final String SF_WEIBO_UID = "weibo_uid";
	public static final String SF_RENREN_UID = "renren_uid";
	public static final String SF_WEIBO_BIND = "weibo_bind";
	public static final String SF_DISTANCE = "distance";
	
	public static final String SF_VIP = "vip";
	public static final String SF_VIP_END = "vip_end";
	public static final String SF_WEIBO_VIP = "weibo_vip";
	public static final String SF_WEIBO_END = "weibo_end";
	public static final String SF_CHARM = "charm";
	
	public static final String FETCH_PROFILE_ACTION = "android.elvara.action.fetchprofile";
	public static final String FRIEND_ID = "friendId";
	public static final String FRIEND_SHIP_TYPE = "friendShipType";
	public Profile(){
	}
	
	/**
	 * Every other field keeps its declared default.
	 */
	public Profile(String nickName, String vid, int uid){
		this.nickName = nickName;
		this.vid = vid;
		this.uid = uid;
	}
	
	/**
	 * Parses weiboUid as a long. Empty or non-numeric text, e.g. "abc", yields 0, while "12345"
	 * yields 12345.
	 */
	public Long getWeiboUid()
	{
		Long l = 0L;
		if(!SU.isEmpty(weiboUid))
		{
			// Any parse failure, including a value beyond the long range, falls back to 0 instead
			// of throwing.
			try {
				l = Long.valueOf(weiboUid);
			} catch (Exception e) {
				l = 0L;
			}
		}
		return l;
	}
	
	/**
	 * Prefers the remark name and falls back to the nick name when the remark is empty.
	 */
	public String getPossibleName() {
		return SU.isEmpty(remarkName)?nickName:remarkName;
	}
	
	/**
	 * Looks the uid up among stored chat friends and returns that friend's own possible name. When
	 * the uid is absent or the lookup returns null, it returns this profile's nickName and ignores
	 * remarkName.
	 */
	public String getPossibleName(ContentResolver resolver) {
		if (ChatFriend.containsUid(resolver, uid) > 0) {
			ChatFriend friend = ChatFriend.getChatFriendByUid(resolver, uid);
			return friend!=null?friend.getPossibleName():nickName;
		} else {
			return nickName;
		}
	}
	
	/**
	 * Same rule as getWeiboUid, applied to renrenUid: empty or non-numeric text gives 0.
	 */
	public Long getRenrenUid()
	{
		Long l = 0L;
		if(!SU.isEmpty(renrenUid))
		{
			try {
				l = Long.valueOf(renrenUid);
			} catch (Exception e) {
				l = 0L;
			}
		}
		return l;
	}
	
	/**
	 * Logs and returns null when the text is empty, only whitespace, or not a JSON object.
	 * Otherwise it delegates to the JSONObject overload.
	 */
	public static Profile fromServerJson(String serverJson) {
		Profile serverProfile = null;
		if (!SU.isEmpty(serverJson) && !SU.isEmpty(serverJson.trim())) {
			try {
				//Parse JSON
				JSONObject jsonOJ = new JSONObject(serverJson);
				serverProfile = Profile.fromServerJson(jsonOJ);
			} catch (JSONException e) {
				Log.e(TAG, "converServerJson parse error", e);
			}
		} else {
			Log.d(TAG, "No valid profile server json");
		}
		return serverProfile;
	}
	
	/**
	 * Same contract as fromServerJson(String), but for push payloads. It also catches any other
	 * exception from the field mapping, so a bad payload yields null instead of propagating.
	 */
	public static Profile fromPushJson(String jsonStr)
	{
		Profile serverProfile = null;
		if (!SU.isEmpty(jsonStr) && !SU.isEmpty(jsonStr.trim())) {
			try {
				//Parse JSON
				JSONObject jsonOJ = new JSONObject(jsonStr);
				serverProfile = fromPushJson(jsonOJ);
			} catch (JSONException e) {
				Log.e(TAG, "converServerJson parse error", e);
			} catch (Exception e) {
				Log.e(TAG, "converServerJson is illegal", e);
			}
		} else {
			Log.d(TAG, "No valid profile server json");
		}
		return serverProfile;
	}

	/**
	 * Maps the push payload's snake_case keys. Missing keys give 0 or an empty string through the
	 * opt* calls.
	 */
	public static Profile fromPushJson(JSONObject jsonOJ)
	{
		Profile serverProfile = new Profile();
		serverProfile.uid = jsonOJ.optInt("uid");
		serverProfile.age = jsonOJ.optInt("age");
		serverProfile.distance = jsonOJ.optInt("distance");		
		serverProfile.accountId = jsonOJ.optInt("account");
		serverProfile.weiboUid = jsonOJ.optString("weibo_uid");
		serverProfile.nickName = jsonOJ.optString("nick_name"); 
		serverProfile.remarkName = jsonOJ.optString("remark_name");
		serverProfile.avatarFileId = jsonOJ.optString("photo_id");
		serverProfile.sex = jsonOJ.optInt("sex");
		serverProfile.starSign = jsonOJ.optInt("constellation");
		serverProfile.weiboBind = jsonOJ.optInt("weibo_bind");
		serverProfile.renrenBind = jsonOJ.optInt("renren_bind");
		serverProfile.desc = jsonOJ.optString("profile_desc");
		serverProfile.morePhoto = jsonOJ.optInt("more_photo");
		// loc_time arrives in seconds and is stored in milliseconds. Because optLong returns a
		// long, the product is a long: 1400000000 becomes 1400000000000.
		serverProfile.locTime = jsonOJ.optLong("loc_time")*1000;
		
		// time is copied without unit conversion, unlike the other timestamps in this method.
		serverProfile.time = jsonOJ.optInt("time");
		// optInt returns an int, so the 1000L operand makes the multiplication long and avoids int
		// overflow: 1400000000 * 1000L = 1400000000000.
		serverProfile.pushTime = jsonOJ.optInt("push_time")*1000L;		//push_time是秒为单位
		return serverProfile;
	}
	
	/**
	 * Maps the camelCase layout that toJSONObject also writes. kid fills vid, and lastModifyDate
	 * is copied without unit conversion.
	 */
	public static Profile fromServerJson(JSONObject jsonOJ) 
	{
		Profile serverProfile = new Profile();
		serverProfile.uid = jsonOJ.optInt("uid");
		serverProfile.school = jsonOJ.optString("school");
		serverProfile.graduationYear = jsonOJ.optString("gdtYear");
		// birth is in seconds in the JSON. toJSONObject divides by 1000, so a round trip keeps
		// whole seconds only.
		serverProfile.birthday = jsonOJ.optLong("birth")*1000;
		serverProfile.sex = jsonOJ.optInt("sex");
		serverProfile.jid = jsonOJ.optString("jid");
		serverProfile.phone = jsonOJ.optString(SF_PHONE);
		serverProfile.nickName = jsonOJ.optString("nickName");
		serverProfile.remarkName = jsonOJ.optString(REMARK_NAME);
		serverProfile.vid = jsonOJ.optString("kid");
		serverProfile.modifyTime = jsonOJ.optLong("lastModifyDate");
		serverProfile.desc = jsonOJ.optString("profileDesc");
		serverProfile.starSign = jsonOJ.optInt("constellation");
		// Both spellings are read. When both are non-empty, the lowercase photoids wins because it
		// is applied second, and an empty value never clears avatarFileId.
		String tmpPhotoFileIds = jsonOJ.optString("photoIds");
		String tmpPhotoFileId2 = jsonOJ.optString("photoids");
		if(!SU.isEmpty(tmpPhotoFileIds)){
					serverProfile.avatarFileId = XmppUtil.removeInvalidPhotoFileId(tmpPhotoFileIds);
		}
		if(!SU.isEmpty(tmpPhotoFileId2)){
			serverProfile.avatarFileId = XmppUtil.removeInvalidPhotoFileId(tmpPhotoFileId2);
		}
		
		serverProfile.weibo = jsonOJ.optString(WEIBO);
		serverProfile.age = jsonOJ.optInt(AGE);
		serverProfile.job = jsonOJ.optString(JOB);
		serverProfile.email = jsonOJ.optString(EMAIL);
		serverProfile.email2 = jsonOJ.optString(EMAIL2);
		serverProfile.showflag = jsonOJ.optInt(SF_SHOWFLAG);
		serverProfile.hobby = jsonOJ.optString(HOBBY);
		serverProfile.uplace = jsonOJ.optString(UPLACE);
		serverProfile.morePhoto = jsonOJ.optInt(SF_MORE_PHOTO);
		
		serverProfile.weiboUid = jsonOJ.optString(SF_WEIBO_UID);
		serverProfile.accountId = jsonOJ.optInt(ACCOUNT_ID);
		
		serverProfile.renrenUid = jsonOJ.optString(SF_RENREN_UID);
		serverProfile.weiboVip = jsonOJ.optInt(SF_WEIBO_VIP);
		serverProfile.vip = jsonOJ.optInt(SF_VIP);
		// pushTime is converted from seconds to milliseconds, as in fromPushJson.
		serverProfile.pushTime = jsonOJ.optInt("push_time")*1000L;
		return serverProfile;
	}
	
	/**
	 * Builds a profile from a base-info object and an extended-info object. jsonExt is
	 * dereferenced unconditionally, so both arguments must be non-null.
	 */
	public static Profile fromBaseAndExtInfoJson(JSONObject jsonBase, JSONObject jsonExt)
	{
		Profile myProfile=new Profile();
		myProfile.uid=jsonBase.optInt("uid");
		myProfile.accountId=jsonBase.optInt("account_id");
		
		// isNull is true for a missing key and for an explicit JSON null. Either case leaves the
		// field at its default instead of overwriting it.
		if(!jsonBase.isNull("nick_name"))
		{
			myProfile.nickName=jsonBase.optString("nick_name");
		}
		myProfile.vip=jsonBase.optInt(SF_VIP);
		myProfile.vipEnd=jsonBase.optLong(SF_VIP_END)*1000;
		myProfile.weiboVip =jsonBase.optInt(SF_WEIBO_VIP);
		// birth is read with optInt, so it must fit an int number of seconds; the 1000L operand
		// then widens the product to long.
		myProfile.birthday=jsonBase.optInt(SF_BIRTHDAY)*1000L;
		// Unlike fromPushJson, time here is converted from seconds to milliseconds.
		myProfile.time = jsonBase.optInt("time")*1000L;
		if(!jsonBase.isNull("weibo_uid"))
		{
			myProfile.weiboUid=jsonBase.optString(SF_WEIBO_UID);    
		}
		if(!jsonBase.isNull("renren_uid"))
		{
			myProfile.renrenUid=jsonBase.optString(SF_RENREN_UID);    
		} 
		myProfile.sex = jsonBase.optInt("sex");
		myProfile.starSign = jsonBase.optInt("constellation");
		myProfile.age = jsonBase.optInt("age");
		if(!jsonBase.isNull("photo_id"))
		{
			myProfile.avatarFileId=jsonBase.optString(SF_PHOTOID);
		}
		myProfile.morePhoto=jsonBase.optInt("more_photo");
		if(!jsonBase.isNull("profile_desc"))
		{
			myProfile.desc=jsonBase.optString("profile_desc");
		}
		// last_modify_date is kept as delivered, with no unit conversion.
		myProfile.modifyTime = jsonBase.optLong("last_modify_date");
		myProfile.showflag = jsonBase.optInt("show_flag");
		
		myProfile.distance = jsonBase.optInt("distance");
		myProfile.weiboEnd = jsonBase.optLong(SF_WEIBO_END) * 1000;
		//修改Global微博到期时间Weibo_End_Time
		if(myProfile.weiboEnd > 0 && myProfile.uid == Global.getCommonUid()){
			Global.setWeiboEndTime(myProfile.weiboEnd);
		}
		myProfile.charm = jsonBase.optInt(SF_CHARM);

		// Only job, hobby, uplace and email_bind are taken from the extended object.
		if (!jsonExt.isNull("job")) {
			myProfile.job = jsonExt.optString("job");
		}
		if (!jsonExt.isNull("hobby")) {
			myProfile.hobby = jsonExt.optString("hobby");
		}
		if (!jsonExt.isNull("uplace")) {
			myProfile.uplace = jsonExt.optString("uplace");
		}
		
		myProfile.emailbind=jsonExt.optInt(SF_EMAIL_BINDED);
		
		return myProfile;
	}
    
	/**
	 * Same mapping as the base half of fromBaseAndExtInfoJson, without time, charm or any extended
	 * fields. It keeps the same Global update for the signed-in user's weibo end time.
	 */
	public static Profile parseBaseInfoJson(JSONObject jsonBase) {
		Profile myProfile = new Profile();
		myProfile.uid = jsonBase.optInt("uid");
		myProfile.accountId = jsonBase.optInt("account_id");

		if (!jsonBase.isNull("nick_name")) {
			myProfile.nickName = jsonBase.optString("nick_name");
		}
		myProfile.vip = jsonBase.optInt(SF_VIP);
		myProfile.vipEnd = jsonBase.optLong(SF_VIP_END) * 1000;
		myProfile.weiboVip = jsonBase.optInt(SF_WEIBO_VIP);
		myProfile.birthday = jsonBase.optInt(SF_BIRTHDAY) * 1000L;
		if (!jsonBase.isNull("weibo_uid")) {
			myProfile.weiboUid = jsonBase.optString(SF_WEIBO_UID);
		}
		if (!jsonBase.isNull("renren_uid")) {
			myProfile.renrenUid = jsonBase.optString(SF_RENREN_UID);
		}
		myProfile.sex = jsonBase.optInt("sex");
		myProfile.starSign = jsonBase.optInt("constellation");
		myProfile.age = jsonBase.optInt("age");
		if (!jsonBase.isNull("photo_id")) {
			myProfile.avatarFileId = jsonBase.optString(SF_PHOTOID);
		}
		myProfile.morePhoto = jsonBase.optInt("more_photo");
		if (!jsonBase.isNull("profile_desc")) {
			myProfile.desc = jsonBase.optString("profile_desc");
		}
		myProfile.modifyTime = jsonBase.optLong("last_modify_date");
		myProfile.showflag = jsonBase.optInt("show_flag");

		myProfile.distance = jsonBase.optInt("distance");
		myProfile.weiboEnd = jsonBase.optLong(SF_WEIBO_END) * 1000;
		// 修改Global微博到期时间Weibo_End_Time
		if (myProfile.weiboEnd > 0 && myProfile.uid == Global.getCommonUid()) {
			Global.setWeiboEndTime(myProfile.weiboEnd);
		}

		return myProfile;
	}
	
	/**
	 * 附近的人
	 * @param jsonBase
	 * @return
	 */
	public static Profile fromLbsFriendsJson(JSONObject jsonBase)
	{
		// No isNull guards are used here, so every listed field is assigned. For instance,
		// renrenUid becomes an empty string instead of staying null when its key is absent.
		Profile myProfile=new Profile();
		myProfile.uid=jsonBase.optInt("uid");
		myProfile.accountId=jsonBase.optInt("account_id");
		myProfile.nickName=jsonBase.optString("nick_name");
		myProfile.vip=jsonBase.optInt(SF_VIP);
		myProfile.vipEnd=jsonBase.optLong(SF_VIP_END)*1000;
		myProfile.weiboVip =jsonBase.optInt(SF_WEIBO_VIP);
		
		myProfile.weiboUid=jsonBase.optString(SF_WEIBO_UID);    
		myProfile.renrenUid=jsonBase.optString(SF_RENREN_UID);    
		myProfile.sex = jsonBase.optInt("sex");
		myProfile.starSign = jsonBase.optInt("constellation");
		myProfile.age = jsonBase.optInt("age");
		myProfile.avatarFileId=jsonBase.optString(SF_PHOTOID);
		myProfile.morePhoto=jsonBase.optInt("more_photo");
		myProfile.desc=jsonBase.optString("profile_desc");
		myProfile.modifyTime = jsonBase.optLong("last_modify_date");
		myProfile.showflag = jsonBase.optInt("show_flag");
		
		myProfile.distance = jsonBase.optInt("distance");
		// loc_time is converted from seconds to milliseconds, as in fromPushJson. This parser
		// makes no Global update.
		myProfile.locTime = jsonBase.optLong(SF_LOC_TIME)*1000;
		
		return myProfile;
	}
	
	/**
	 * Parses a friend record in the server JSON layout plus a friendShipType name. It logs and
	 * returns null when the text fails to parse as JSON.
	 */
	public static Profile getProfileFromFriend(String friendJson) {
		Profile serverProfile = null;
		try {
			JSONObject jsonOJ = new JSONObject(friendJson);
			serverProfile = fromServerJson(jsonOJ);
			String friendShipType = jsonOJ.optString(FRIEND_SHIP_TYPE);
			// An empty or missing type name defaults to AutoAdd, so friendShipType is never null
			// on a returned profile.
			if (!TextUtils.isEmpty(friendShipType)) {
				// A name that is not a FriendShipType constant falls back to AutoAdd too.
				try {
					serverProfile.friendShipType = Relation.FriendShipType.valueOf(friendShipType);
				} catch (IllegalArgumentException e) {
					serverProfile.friendShipType = Relation.FriendShipType.AutoAdd;
				}
			}else {
				serverProfile.friendShipType = Relation.FriendShipType.AutoAdd;
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parse profile json error", e);
		}
		
		return serverProfile;
	}
	
	/**
	 * Debug text covering most fields. The labels are literal strings, not the column constants.
	 */
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("nickName:" + nickName);
		sb.append(", uid:" + uid);
		sb.append(", Distance:" + distance);
		sb.append(", sex:" + sex);
		sb.append(", vid:" + vid);
		sb.append(", modiyTime:" + modifyTime);
		sb.append(", desc:" + desc);
		sb.append(", birth:" + birthday);
		sb.append(", Constellation:" + starSign);
		sb.append(", age:" + age);
		sb.append(", photoids:" + avatarFileId);

		sb.append(", weibo:" + weibo);
		sb.append(", job:" + job);
		sb.append(", remarkName:" + remarkName);
		sb.append(", email:" + email);
		sb.append(", email2:" + email2);
		sb.append(", show_flag:" + showflag);
		sb.append(", hobby:" + hobby);
		sb.append(", uplace:" + uplace);

		sb.append(", weibo_uid:" + weiboUid);
		sb.append(", account_id:" + accountId);
		sb.append(", vip:" + vip);
		sb.append(", vip_end:" + vipEnd);
		sb.append(", weibo_end:" + weiboEnd);
		sb.append(", charm:" + charm);
		String str = sb.toString();
		sb.setLength(0);

		return str;
	}

	/**
	 * Writes the camelCase layout that fromServerJson reads back. birth goes out in seconds, and
	 * the avatar id goes out under both photoIds and photoids, so either reader key finds it.
	 */
	public JSONObject toJSONObject() {
		JSONObject ob = new JSONObject();
		try {
			ob.put("nickName", nickName);
			ob.put("birth", birthday/1000);
			ob.put("jid", jid);
			ob.put("school", school);
			ob.put("gdtYear", graduationYear);
			ob.put("sex", sex);
			ob.put("uid", uid);
			ob.put("kid", vid);
			ob.put("lastModifyDate", modifyTime);
			ob.put("profileDesc", desc);
			ob.put("constellation", starSign);
			ob.put("photoIds", avatarFileId);
			ob.put("photoids", avatarFileId);
			// This mutates the object: a null friendShipType is set to AutoAdd on this instance,
			// not only in the output.
			if(friendShipType == null){
				friendShipType = Relation.FriendShipType.AutoAdd;
			}
			ob.put(FRIEND_SHIP_TYPE, friendShipType);

			ob.put(WEIBO, weibo);
			ob.put(AGE, age);
			ob.put(JOB, job);
			ob.put(REMARK_NAME, remarkName);
			ob.put(EMAIL, email);
			ob.put(EMAIL2, email2);
			ob.put(SF_SHOWFLAG, showflag);
			ob.put(HOBBY, hobby);
			ob.put(UPLACE, uplace);

			ob.put(SF_WEIBO_UID, weiboUid);
			ob.put(ACCOUNT_ID, accountId);
			
		} catch (JSONException e) {
			Log.e(TAG, "toJson error:"+e.getMessage());
		}
		
		return ob;
	}

	/**
	 * Serializes toJSONObject(), which may set friendShipType on this instance as it runs.
	 */
	public String toJsonString() {
		JSONObject ob = toJSONObject();
		return ob.toString();
	}

	/**
	 * Fills cv for a row update. Fields holding a default are skipped so the stored column stays
	 * as is: an empty nickname, sex or starSign of 0, an empty avatar, a non-positive modifyTime,
	 * age, accountId or charm, and an empty email. For example, sex = 0 writes no SEX entry, while
	 * sex = 2 writes 2. All other fields, including empty strings and a null renrenUid, are always
	 * written and overwrite the row.
	 */
	public void toContentValues(ContentValues cv) {
		if (!SU.isEmpty(nickName)) {
			cv.put(NICK_NAME, nickName);
		}
		// birthday is stored in milliseconds, unlike the seconds used in the JSON layouts.
		cv.put(SF_BIRTHDAY, birthday);
		cv.put(SCHOOL, school);
		cv.put(GRADUATION_YEAR, graduationYear);
		if (sex > 0) {
			cv.put(SEX, sex);
		}
		cv.put(DESC, desc);
		if (starSign > 0) {
			cv.put(STARSIGN, starSign);
		}
		if (!SU.isEmpty(avatarFileId)) {
			cv.put(AVATAR_FILE_IDS, avatarFileId);
		}
		cv.put(SF_MORE_PHOTO, morePhoto);
		cv.put(SF_RENREN_UID, renrenUid);
		cv.put(SF_WEIBO_UID, weiboUid);
		cv.put(SF_WEIBO_VIP, weiboVip);
		cv.put(SF_VIP, vip);
		cv.put(SF_VIP_END, vipEnd);

		if (modifyTime > 0) {
			cv.put(MODIFY_TIME, modifyTime);
		}

		cv.put(WEIBO, weibo);
		if (age > 0) {
			cv.put(AGE, age);
		}
		cv.put(JOB, job);
		cv.put(REMARK_NAME, remarkName);
		if (!"".equals(email)) {
			cv.put(EMAIL, email);
		}
		cv.put(EMAIL2, email2);
		cv.put(SF_SHOWFLAG, showflag);

		cv.put(HOBBY, hobby);
		cv.put(UPLACE, uplace);

		if (accountId>0) {
			cv.put(ACCOUNT_ID, accountId);
		}
		
		if(charm > 0)
		{
			cv.put(SF_CHARM, charm);
		}
	}
	
	/**
	 * Writes the fields that fromLbsFriendsJson fills, unconditionally, so zeros and empty strings
	 * do overwrite stored values. Only modifyTime is guarded.
	 */
	public void toContentValuesLbsOnly(ContentValues cv)
	{
		cv.put(NICK_NAME, nickName);
		cv.put(SEX, sex);
		cv.put(AVATAR_FILE_IDS, avatarFileId);
		cv.put(DESC, desc);
		
		if (modifyTime > 0) {
			cv.put(MODIFY_TIME, modifyTime);
		}
	
		cv.put(AGE, age);
		cv.put(STARSIGN, starSign);
		cv.put(SF_SHOWFLAG, showflag);
		cv.put(SF_WEIBO_UID, weiboUid);
		cv.put(SF_RENREN_UID, renrenUid);
		cv.put(SF_WEIBO_VIP, weiboVip);
		cv.put(SF_VIP, vip);
		cv.put(SF_VIP_END, vipEnd);
		cv.put(SF_MORE_PHOTO, morePhoto);
		cv.put(ACCOUNT_ID, accountId);
	}

	/**
	 * Reads the row at the cursor's current position by the PROFILE_FIELDS column names. The
	 * caller positions and closes the cursor. Time columns come back in the units they were stored
	 * in, milliseconds for birthday and vipEnd.
	 */
	public static Profile parseProfile(Cursor cursor) {
		Profile profile = new Profile();
		profile.birthday = DataUtils.getCursorLong(cursor, SF_BIRTHDAY);
		profile.jid = DataUtils.getCursorString(cursor, JID);
		profile.nickName = DataUtils.getCursorString(cursor, NICK_NAME);
		profile.school = DataUtils.getCursorString(cursor, SCHOOL);
		profile.graduationYear = DataUtils.getCursorString(cursor,
				GRADUATION_YEAR);
		profile.sex = DataUtils.getCursorInt(cursor, SEX);
		profile.uid = DataUtils.getCursorInt(cursor, UID);
		profile.vid = DataUtils.getCursorString(cursor, VID);
		// The modify time is a long field, so stored values are read through the long
		// accessor.
		profile.modifyTime = DataUtils.getCursorLong(cursor, MODIFY_TIME);

		profile.desc = DataUtils.getCursorString(cursor, DESC);
		profile.starSign = DataUtils.getCursorInt(cursor, STARSIGN);
		profile.avatarFileId = DataUtils.getCursorString(cursor, AVATAR_FILE_IDS);
		profile.weibo = DataUtils.getCursorString(cursor, WEIBO);
		profile.age = DataUtils.getCursorInt(cursor, AGE);
		profile.job = DataUtils.getCursorString(cursor, JOB);
		profile.remarkName = DataUtils.getCursorString(cursor, REMARK_NAME);
		profile.email = DataUtils.getCursorString(cursor, EMAIL);
		profile.email2 = DataUtils.getCursorString(cursor, EMAIL2);
		profile.showflag = DataUtils.getCursorInt(cursor, SF_SHOWFLAG);
		profile.renrenUid = DataUtils.getCursorString(cursor, SF_RENREN_UID);
		profile.weiboVip = DataUtils.getCursorInt(cursor, SF_WEIBO_VIP);
		profile.vip = DataUtils.getCursorInt(cursor, SF_VIP);
		profile.vipEnd = DataUtils.getCursorLong(cursor, SF_VIP_END);
		profile.morePhoto = DataUtils.getCursorInt(cursor, SF_MORE_PHOTO);
		
		profile.hobby = DataUtils.getCursorString(cursor, HOBBY);
		profile.uplace = DataUtils.getCursorString(cursor, UPLACE);
		profile.attention = DataUtils.getCursorInt(cursor, ATTENTION);
		profile.weiboUid = DataUtils.getCursorString(cursor,SF_WEIBO_UID);
		profile.accountId = DataUtils.getCursorInt(cursor,ACCOUNT_ID);
		
		profile.charm = DataUtils.getCursorInt(cursor, SF_CHARM);
		return profile;
	}

	/**
	 * Copies the protocol model field by field, then lets exinfo override several of those values.
	 * birth goes from seconds to milliseconds.
	 */
	public static Profile convertFrom(ServerProfile profile) {
		Profile result = new Profile();
		result.uid = profile.uid;
		result.vid = profile.vid;
		result.nickName = profile.nickName;
		result.sex = profile.sex;
		result.school = profile.school;
		result.birthday = profile.birth * 1000L;
		result.starSign = profile.constellation;
		result.age = profile.age;
		
		// gtdYear is an int, so a value of 0 becomes the text "0", not an empty string.
		result.graduationYear = String.valueOf(profile.gtdYear);
		result.desc = profile.description;
		result.avatarFileId = profile.photoids;
		result.modifyTime = profile.lastModifyDate;
		result.distance = profile.distance;
		result.weiboBind = profile.weiboBind;
		result.renrenBind = profile.renrenBind;
		result.email = profile.email;
		result.morePhoto = profile.morePhoto;
		result.showflag = profile.showFlag;
		result.accountId = profile.accountId;
		
		// Runs last so that values in exinfo, such as show_flag and age, replace the ones just
		// copied.
		parseServerProfileExinfo(result, profile.exinfo);
		return result;
	}

	/**
	 * Builds the protocol model. exinfo carries the extended fields as a JSON string, and phone is
	 * sent as null.
	 */
	public ServerProfile convertTo() {
		ServerProfile sp = new ServerProfile();
		sp.vid = vid;
		sp.uid = uid;
		sp.phone = null;
		sp.nickName = nickName;
		sp.sex = sex;
		sp.school = school;
		// Milliseconds back to seconds, truncated to int: 1400000000123 ms gives 1400000000.
		sp.birth = (int) (birthday / 1000);
		// graduationYear must be empty or a decimal integer. Any other text makes Integer.parseInt
		// throw NumberFormatException out of this method.
		sp.gtdYear = TextUtils.isEmpty(graduationYear) ? 0 : Integer
				.parseInt(graduationYear);
		sp.description = desc;
		sp.constellation = starSign;
		sp.photoids = avatarFileId;
		sp.email = email;
		sp.exinfo = getServerProfileExinfo();
		return sp;
	}

	/**
	 * Produces the exinfo JSON that parseServerProfileExinfo reads, with birth in seconds. A put
	 * failure is logged, and whatever was added so far is returned.
	 */
	private String getServerProfileExinfo() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("weibo", weibo);
			jsonObject.put("age", age);
			jsonObject.put("job", job);
			jsonObject.put("email", email);
			jsonObject.put("email2", email2);
			jsonObject.put("show_flag", showflag);
			jsonObject.put("hobby", hobby);
			jsonObject.put("uplace", uplace);
			jsonObject.put("weibo_uid", weiboUid);
			jsonObject.put("account_id", accountId);
			jsonObject.put("birth", birthday/1000);
		} catch (JSONException e) {
			Log.e(TAG, "getServerProfileExinfo, put field error!");
		}
		return jsonObject.toString();
	}

	/**
	 * Parse extra info string into serverProfile
	 * 
	 * @param profile
	 * @param exinfo
	 */
	private static void parseServerProfileExinfo(Profile profile, String exinfo) {
		// Applies the extended fields from the exinfo JSON. If exinfo is empty or not a JSON
		// object, the method logs and leaves profile unchanged, because parsing fails before any
		// field is assigned.
		if (!SU.isEmpty(exinfo) && exinfo != null) {
			try {
				if(!"".equals(exinfo)){
					JSONObject jsonObject = new JSONObject(exinfo);
					profile.weibo = jsonObject.optString("weibo");
					profile.job = jsonObject.optString("job");
					// This key is camelCase remarkName, while the neighbouring keys are
					// snake_case.
					profile.remarkName = jsonObject.optString("remarkName");
					profile.email2 = jsonObject.optString("email2");
					profile.showflag = jsonObject.optInt("show_flag");
					profile.hobby = jsonObject.optString("hobby");
					profile.uplace = jsonObject.optString("uplace");
					profile.weiboUid = jsonObject.optString("weibo_uid");
					profile.vip = jsonObject.optInt("vip");
					profile.renrenUid = jsonObject.optString("renren_uid");
					profile.weiboVip = jsonObject.optInt("weibo_vip");
					profile.nickNameEn = jsonObject.optString(SF_NICKNAME_EN);
					profile.jobEn = jsonObject.optString(SF_JOB_EN);
					profile.hobbyEn = jsonObject.optString(SF_HOBBY_EN);
					profile.uplaceEn = jsonObject.optString(SF_UPLACE_EN);
					profile.profileDescEn = jsonObject.optString(SF_PROFILE_DESC_EN);
					// account_id, email_bind and more_photo override only when present, so values
					// already copied from ServerProfile survive a missing key.
					if(jsonObject.has(ACCOUNT_ID)){
						profile.accountId = jsonObject.optInt(ACCOUNT_ID);
					}
					if(jsonObject.has(SF_EMAIL_BINDED)){
						profile.emailbind = jsonObject.optInt(SF_EMAIL_BINDED);
					}
					if(jsonObject.has(SF_MORE_PHOTO)){
						profile.morePhoto = jsonObject.optInt(SF_MORE_PHOTO);
					}
					// age is always reset from exinfo, to 0 when the key is absent. It is then
					// recomputed by DateUtil.getAge when a positive birth, converted to
					// milliseconds, is given.
					profile.age = jsonObject.optInt(AGE);
					if(jsonObject.has(SF_BIRTHDAY))
					{
						profile.birthday = jsonObject.optLong(SF_BIRTHDAY)*1000;
						if(profile.birthday > 0){
							profile.age = DateUtil.getAge(profile.birthday);
						}
					}
					if(jsonObject.has(SF_VIP_END)){
						profile.vipEnd = jsonObject.optLong(SF_VIP_END)*1000;
					}
					//解析微博到期时间
					if(jsonObject.has(SF_WEIBO_END)){
						profile.weiboEnd = jsonObject.optLong(SF_WEIBO_END) * 1000;
						//修改Global微博到期时间Weibo_End_Time
						if(profile.weiboEnd > 0 && profile.uid == Global.getCommonUid()){
							Global.setWeiboEndTime(profile.weiboEnd);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "parseServerProfileExinfo error :exinfo json error", e);
			}
		}
	}
	
	/**
	 * Replaces the display fields with their English variants in place, and the original values
	 * are lost. On a profile whose *En fields were never filled, these fields become null.
	 */
	public void switchEnglishEnviroment(){
		nickName = nickNameEn;
		job = jobEn;
		hobby = hobbyEn;
		uplace = uplaceEn;
		desc = profileDescEn;
	}
	
	//Query--------------------------------------------------------------------------------------
	/**Get profile by vid*/
	public static Profile getProfileByVid(final ContentResolver resolver, final int vid) {
		// vid is bound as a selection argument. Only the first matching row is parsed, and null is
		// returned when no row matches.
		Cursor cursor = resolver.query(Uri_Profile, PROFILE_FIELDS, VID+"=?", new String[]{""+vid}, null);
		Profile profile = null;
		while(cursor.moveToNext()) {
			profile = parseProfile(cursor);
			break;
		}
		cursor.close();
		return profile;
	}
	
	/**Get profile by uid*/
	public static Profile getProfileByUid(final ContentResolver resolver, final int uid) {
		// uid is concatenated into the selection. As in getProfileByVid, only the first row is
		// used, and null means no row was found.
		Cursor cursor = resolver.query(Uri_Profile, PROFILE_FIELDS, UID+"="+uid, null, null);
		Profile profile = null;
		while(cursor.moveToNext()) {
			profile = parseProfile(cursor);
			break;
		}
		cursor.close();
		return profile;
	}
	
	/**Get data map = {uid, displayName, lastInfoUpdate, friendType}*/
	public static HashMap<Integer, UserUpdate> getProfileUpdates(final ContentResolver resolver) {
		// The map holds one entry per uid. If two rows share a uid, the later row replaces the
		// earlier one.
		HashMap<Integer, UserUpdate> updates = new HashMap<Integer, UserUpdate>();
		String[] FIELDS = {UID, ChatFriend.DISPLAY_NAME, MODIFY_TIME, "friendType"};
		Cursor cursor = resolver.query(Uri_Profile, FIELDS, null, null, null);
		UserUpdate user = null;
		while(cursor.moveToNext()) {
			user = new UserUpdate(DataUtils.getCursorInt(cursor, UID), 
					              DataUtils.getCursorString(cursor, ChatFriend.DISPLAY_NAME), 
					              DataUtils.getCursorLong(cursor, MODIFY_TIME),
					              DataUtils.getCursorInt(cursor, "friendType"));
			updates.put(user.uid, user);
		}
		cursor.close();
		return updates;
	}
	
	/**Get all profiles*/
	public static ArrayList<Profile> getAllProfiles(final ContentResolver resolver) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Cursor cursor = resolver.query(Uri_Profile, PROFILE_FIELDS, null, null, null);
		Profile profile = null;
		while(cursor.moveToNext()) {
			profile = parseProfile(cursor);
			profiles.add(profile);
		}
		cursor.close();
		return profiles;
	}
	
	//Friend update--------------------------------------------------------------------------------------
	/**To get content values for friend update*/
	public static ContentValues toUpdateFriendUpdateValue(final ContentResolver resolver, 
			                     FriendUpdate friendUpdate, UserUpdate userUpdate) {
		// lastInfoUpdate arrives in seconds and is stored in milliseconds. The display name and
		// its first letter are set only while the user has no display name, so an existing one is
		// kept.
		ContentValues cv = new ContentValues();
		cv.put(MODIFY_TIME, friendUpdate.lastInfoUpdate*1000L);
		cv.put(NICK_NAME, friendUpdate.nickName);
		if(SU.isEmpty(userUpdate.displayName) ) {
			cv.put(ChatFriend.DISPLAY_NAME, friendUpdate.nickName);
			cv.put(ChatFriend.FIRST_LETTER, SU.getDisplayNameFirstLetter(friendUpdate.nickName));
		}
		return cv;
	}
	
	public static ContentValues toAddFriendUpdateValue(final ContentResolver resolver, 
			         FriendUpdate friendUpdate, UserUpdate userUpdate) {
		// Values for inserting a new friend row: friendType 0, a display name taken from the
		// nickname, and the first letter derived from that name.
		ContentValues cv = new ContentValues();
		cv.put(MODIFY_TIME, friendUpdate.lastInfoUpdate*1000L);
		cv.put(NICK_NAME, friendUpdate.nickName);
		cv.put(UID, friendUpdate.uid);
		cv.put("friendType", 0);
		
		cv.put(ChatFriend.DISPLAY_NAME, friendUpdate.nickName);
		cv.put(ChatFriend.FIRST_LETTER, SU.getDisplayNameFirstLetter(friendUpdate.nickName));
		return cv;
	}

	//Update--------------------------------------------------------------------------------------
	/**Update myProfile to db*/
	public int updateProfile(final ContentResolver resolver){
		ContentValues values = new ContentValues();
		toContentValues(values);
		int ret = resolver.update(Profile.Uri_Profile, values, UID+"="+uid, null);
		return ret;
	}
	
	/**
	 * Same uid-keyed update, using values the caller built.
	 */
	public static int updateProfile(final ContentResolver resolver, ContentValues cv,  int uid) {
		return resolver.update(Profile.Uri_Profile, cv, UID+"="+uid, null);
	}
	
	//myProfile-------------------------------------------------------------------------------------
	
	public static Profile getMyProfile(ContentResolver resolver){
		// Returns the signed-in user's profile, or null when no row exists for
		// Global.getCommonUid().
		return getProfileByUid(resolver, Global.getCommonUid());		
	}

	//flag----------------------------------------------------------------------------------------
	
	public boolean isHideFriend(){
		// Tests bit value 2 of the low byte: a showflag of 2 or 3 hides from friends, while 1 does
		// not.
		boolean hide = false;
		byte b = intToByteArray(showflag)[3];
		hide = (b & 2) == 2;
		return hide;
	}
	
	public boolean isHideAll(){
		// Tests bit value 1 of the low byte: a showflag of 1 or 3 hides from all.
		boolean hide = false;
		byte b = intToByteArray(showflag)[3];
		hide = (b & 1) == 1;
		return hide;
	}
	
	/**
	 * showflag: &1 表示全部隐藏; &2 是对好友隐藏
	 * 
	 * @param n
	 * @return
	 */
	private byte[] intToByteArray(int n) {
		// Element 3 is built with offset 0, so it equals n & 0xFF, the lowest byte that both hide
		// checks read; e.g. n = 3 gives b[3] = 3.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = (b.length - 1 - i) * 4;// 按4位计算偏移量
			b[i] = (byte) ((n >>> offset) & 0xFF);// 和0xFF进行与操作是为了获取移位后n的最后一个字节的值。
		}
		return b;
	}
}
