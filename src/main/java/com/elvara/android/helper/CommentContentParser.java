/*
 * Rewrites @mentions in comment text. Each mention whose account name is a key in the given
 * profile map is replaced by @ plus that profile's display name and made clickable with a
 * CommentClickSpan for its uid. A first pass copies the text between matches unchanged and records
 * each replaced range under a key built from the account name and start offset. A second pass sets
 * the spans and appends accountId:uid, to the caller's buffer for each replaced mention. Mentions
 * with no profile in the map stay as typed.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.elvara.android.data.Profile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentContentParser {
	SpannableString mSpannableString ;
	private final  String AT = "@";
	/**被@账号正则
	 * 
	 */
	private final  Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
	public CommentContentParser() {
	}
	
	/**单例解析对象
	 */
	private static CommentContentParser mWeiboContentParser=null;
	
	/** 获取所以提醒或者被提醒的微博的解析对象
	 * @return CommentContentParser
	 */
	public static CommentContentParser getInstance(){
		// Created on the first call and then shared by all later callers.
		if(mWeiboContentParser==null){
			mWeiboContentParser = new CommentContentParser();
		}
		return mWeiboContentParser;
	}
	/**解析微博内容，用于更新UI
	 * @param context Context
	 * @param input CharSequence
	 * @param maps HashMap<String, Profile>
	 * @param replyAccountUids StringBuffer
	 * @return SpannableStringBuilder
	 */
	public SpannableStringBuilder parse(Context context ,CharSequence input,HashMap<String, Profile> maps,StringBuffer replyAccountUids){
		HashMap<String,Object[]>filterPosition =new HashMap<String,Object[]>();
		SpannableStringBuilder mFilterSpannableString = new SpannableStringBuilder();
		// 获取回复用户
		int pos = 0;
		// 获取账号的pattern
		Matcher mAtMatcher = AT_PATTERN.matcher(input);
		while (mAtMatcher.find()) {
			String atAccountMatch = mAtMatcher.group();
			// Drops the leading @ so the bare name can be looked up in maps.
			String subAtAccountMatch = atAccountMatch.substring(1,atAccountMatch.length());
			Profile profile = maps.get(subAtAccountMatch);
			if(profile!=null){
				String nickName = profile.getPossibleName(context.getContentResolver());
				// Example: for "hi @abc ok" with abc mapped to nickname Tom, "hi " is copied,
				// "@Tom" fills 3 to 7 under key abc_3, pos becomes 7, and the tail " ok" is added
				// after the loop.
				mFilterSpannableString.append(input.subSequence(pos,mAtMatcher.start()));
				int start = mFilterSpannableString.length();
				mFilterSpannableString.append(AT+nickName);
				int end =mFilterSpannableString.length();
				//重新设置新的需要被替换的内容
				filterPosition.put(subAtAccountMatch+"_"+start, new Object[]{start,end});
				pos = mAtMatcher.end();
			}
		}
		// Copies the text after the last replaced mention. With no replacements, pos stays 0 and
		// the whole input is copied.
		if (pos != input.length()) {
			mFilterSpannableString.append(input.subSequence(pos, input.length()));
		}
		
		//增加clickSpan取得跳转需要的uid数据
		Set<String> accountSet = filterPosition.keySet();
		Iterator<String> accountIterator = accountSet.iterator();
		while(accountIterator.hasNext()){
			String account = accountIterator.next();
			Object[] positionData = filterPosition.get(account);
			
			// The text before the last "_" is the account name; the part after it is the start
			// offset.
			account = account.substring(0, account.lastIndexOf("_"));
			Profile profile = maps.get(account);
			if(profile!=null&&positionData!=null&&positionData.length==2){
				int uid = profile.uid;
				//添加id
				int accountId = profile.accountId;
				// Each replaced mention appends one accountId:uid, entry, so an account mentioned
				// twice is appended twice. The order follows HashMap iteration, not text order.
				replyAccountUids.append(accountId);
				//添加uid
				replyAccountUids.append(":");
				replyAccountUids.append(uid);
				replyAccountUids.append(",");
				int start = (Integer)positionData[0];
				int end = (Integer)positionData[1];
				// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the name outside the
				// clickable range.
				mFilterSpannableString.setSpan(new CommentClickSpan(context, uid), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return mFilterSpannableString;
	}
}
