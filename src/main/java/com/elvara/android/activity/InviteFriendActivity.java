/*
 * Lets the user pick phone contacts who are not yet friends and send them one SMS invitation.
 * Contacts come from a ContactsContract query that leaves out the mobile numbers of friend rows. A
 * cursor adapter shows them with first-letter headings and a check box per row, and a side bar
 * jumps through the list by letter. The selection lives in mSelectedInvite, keyed by phone number;
 * check boxes and row clicks both update it and then post UPDATE_TIP_MSG, so the handler refreshes
 * the send button's count and look. Typing in the header search box requeries, rebuilds the
 * first-letter map and clears the selection.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.SideBar;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Friend;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class InviteFriendActivity extends BaseActivity implements OnItemClickListener{
    private static final int UPDATE_TIP_MSG = 0;
    private static final int UPDATE_AVATAR = 1;
    private final String TAG = "InviteFriendActivity";
    private TextView txtOverlay;
    private SideBar mindexSideBar;
    private ListView mListView_recentUser;
    private MyCursorAdapter mCursorAdater;
    /**
     * mfineFriendCursor holds the friend rows, which initListView reads once to collect their
     * mobile numbers.
     */
    private Cursor mCursor,mfineFriendCursor;
    private Button mbeforeButton,mButton_checkMsg;
    private ContentResolver mContentResolver;
    private Friend mFriend;
    /**
     * numberStr gains one "?," per friend mobile, and filterStr is the same text without the
     * trailing comma. filterStr becomes the NOT IN placeholder list in getContacts, so it must be
     * built before the first query.
     */
    private String numberStr="";
    private String filterStr = "";
    /**
     * Supplies the selection arguments for getContacts, one per placeholder in filterStr, in the
     * same order; the two must stay in step.
     */
    private ArrayList<String> mFriendMobiles = new ArrayList<String>();
    private String researchStr;
    /**
     * Declared volatile so the UI thread sees the map that the background thread in
     * buildFirstLetterPostionMap assigns.
     */
    private volatile HashMap<String, Integer> mFirstLetterPosition;
    /**
     * Maps each selected phone number to its display name; the keys become the SMS destinations.
     */
    HashMap<String,String> mSelectedInvite;
    /**
     * When true, bindView checks every row's box whatever the map holds. Any toggle, row click or
     * search sets it back to false.
     */
    boolean mIsSelectAll = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friend);
        Log.d(TAG,"oncreate");
        mContentResolver = InviteFriendActivity.this.getContentResolver();
        mSelectedInvite = new HashMap<String, String>();
        mFirstLetterPosition = new HashMap<String, Integer>();
        mButton_checkMsg = (Button)findViewById(R.id.invite_button_checkMsg);
        mButton_checkMsg.setText(getString(R.string.select_count,mSelectedInvite.size()));
        findViewById(R.id.invite_button_checkMsg).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Nothing is sent with an empty selection, only a toast is shown. Key order
				// follows the HashMap, not the list order.
				if(!mSelectedInvite.isEmpty()){
					Set<String> tempSet = mSelectedInvite.keySet();
					StringBuilder sb = new StringBuilder();
					for (String phoneNumber : tempSet) {
						sb.append(phoneNumber + ";");
					}
					String Destnations = sb.toString();
					// Example: keys "111" and "222" give "111;222;". With the flag set, this
					// becomes "111,222," and the cut at the last comma leaves "111,222". Without
					// the flag, the trailing semicolon stays.
					if (Config.isSendSMSNewNeeded()) {
						Destnations = Destnations.replaceAll(";", ",");
						Destnations = Destnations.substring(0,Destnations.lastIndexOf(","));
					}
					sendInviteSms(Destnations);
				}else{
					SU.showOwnToast(getApplicationContext(), R.string.no_select_to_send);
				}
			}
        	
        });
        ((TextView) findViewById(R.id.view_title)).setText(R.string.tab_invite);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        mbeforeButton = Common.getBackBut(InviteFriendActivity.this);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(mbeforeButton,lParams);
        
    	// Runs after setContentView, because initListView looks up views in the invite_friend
    	// layout.
    	initListView();
    }
	
	@Override
	protected void onResume(){
		// The letter map is rebuilt on every resume, on a background thread. A side-bar jump made
		// right after resuming can therefore see the old map.
		buildFirstLetterPostionMap();
		super.onResume();
	}
    
    /**
     * Selects phone data rows of type mobile, longer than seven characters and not among friend
     * numbers, sorted by sort_key (display_name below API 8). An all-digit search matches the
     * number anywhere in it. Other text is matched against the sort column with % between letters,
     * so "ab" becomes "%a%b%". A LIMIT is added only when startIndex >= 0 and endIndex >
     * startIndex; every call here passes -1,-1 and gets all rows.
     */
    private Cursor getContacts(ContentResolver cr, String researchString,int startIndex,int endIndex) {
    	Log.d(TAG,"getContacts");
    	String orderString = "sort_key";
    	if(android.os.Build.VERSION.SDK_INT<8){
    		orderString = "display_name";
    	}
        String[] selecttionArgs = new String[]{ Phone._ID,Phone.RAW_CONTACT_ID, Phone.NUMBER,Phone.DISPLAY_NAME,Phone.PHOTO_ID};
        String selecttionStr = ContactsContract.Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" 
        		+ " AND " + Phone.TYPE + "=" + Phone.TYPE_MOBILE + " AND length(" + Phone.NUMBER + ") > 7 " 
        		+" AND " + Phone.NUMBER + " NOT IN ("+ filterStr + ")" ;
        
        if (!TextUtils.isEmpty(researchString) &&  TextUtils.isDigitsOnly(researchString)) {
           	selecttionStr += " AND " + Phone.NUMBER + " like '%"+ researchString + "%'";//研究电话号码
        }else if(!TextUtils.isEmpty(researchString)){
        	StringBuilder sbPhonetic = new StringBuilder();
        	sbPhonetic.append("%");
        	int strLength = researchString.length();
        	for (int i = 0; i < strLength; i++) {
        		sbPhonetic.append(researchString.charAt(i)+"%");
        	}
        	// 单引号需转义，避免破坏查询语句
        	selecttionStr += " AND " + orderString + " like '" + sbPhonetic.toString().replace("'", "''") + "'";//研究名字
        }
        orderString = orderString+" ASC";
        if (startIndex >= 0 && endIndex > startIndex) {
        	// The LIMIT rides on the sort-order argument, as this query call takes no separate
        	// limit.
        	orderString += (" LIMIT " + startIndex + ","+ endIndex);
		}
        
        Log.d(TAG,"prepare query,where:"+selecttionStr+",orderBy:"+orderString);
        Cursor cons = cr.query(ContactsContract.Data.CONTENT_URI,
        		selecttionArgs, selecttionStr, mFriendMobiles.toArray(new String[0]), orderString);
        Log.d(TAG, "query ok");
        return cons;
    }

    private void initListView() {
    	Log.d(TAG,"initListView");
    	mListView_recentUser = (ListView) findViewById(R.id.lv_recentUser);
    	mListView_recentUser.setDividerHeight(0);
    	mindexSideBar = (SideBar) findViewById(R.id.sideBar);
    	txtOverlay = (TextView) findViewById(R.id.popup_char_text);
		txtOverlay.getBackground().setAlpha(0);
		txtOverlay.setVisibility(View.INVISIBLE);
		// The search box sits in a list header that is not selectable. Every adapter position is
		// therefore one less than the ListView position, and getPositionForSection adds 1 to make up
		// for it.
		View view = this.getLayoutInflater().inflate(R.layout.invite_friend_top_item, null);
		mListView_recentUser.addHeaderView(view, null, false);
		
		// Reads friends whose friendType is "0" and that have a name, a mobile or a vid. Only
		// their mobile numbers are used below.
		this.mfineFriendCursor = mContentResolver.query(ChatFriend.URI_CHATFRIEND,
	             ChatFriend.FRIEND_PROFILE_PROJECTIONS, "friendType =? and (length(" + ChatFriend.DISPLAY_NAME + ")>0" + " or length(" + ChatFriend.MOBILE + ")>0" +" or "
	                           + "length(chat_friend.vid)>0" + ")", new String[] { "0" },
	                            	ChatFriend.FIRST_LETTER + " ASC, "+ChatFriend.FRIEND_ID + " ASC");
	
	     // Collects a placeholder for each mobile number of existing friends as "?,?,", the
	     // numbers going to the query as its arguments, then drops the trailing comma. The length
	     // check skips the trim when no number was found.
	     mfineFriendCursor.moveToFirst();
	     while (!mfineFriendCursor.isAfterLast()) {
	     	mFriend = Friend.parserCursor(mfineFriendCursor);
	     	if(!TextUtils.isEmpty(mFriend.mobile)){
	     		numberStr += "?,";
	     		mFriendMobiles.add(mFriend.mobile);
	     	}
	     	mfineFriendCursor.moveToNext();
	     }
	     if(numberStr.length() > 1){
	    	 filterStr = numberStr.substring(0,numberStr.length()-1); 
	     }
    	// The first load has no search text. Letting the activity manage the cursor ties it to the
    	// activity lifecycle.
    	mCursor = getContacts(mContentResolver,null,-1,-1);
    	startManagingCursor(mCursor);
        Log.d(TAG,"getContacts:size:"+mCursor.getCount());
    	mCursorAdater = new MyCursorAdapter(InviteFriendActivity.this, R.layout.invite_user_list_item,
    			mCursor, true);
    	mListView_recentUser.setAdapter(mCursorAdater);
    	mListView_recentUser.setOnItemClickListener(this);
    	
    	EditText editText_research = (EditText)view.findViewById(R.id.editText_research);
    	// Below API 8 the name search matches display_name instead of sort_key, which is why a
    	// different hint is shown.
    	if (Build.VERSION.SDK_INT < 8) {
    		editText_research.setHint(R.string.invite_research_hint2);
    	}
    	editText_research.addTextChangedListener(mTextWatcher);
    	mindexSideBar.setListView_1(mListView_recentUser,txtOverlay,TAG);
    }
    
    /**
     * Returns the adapter position of the first row for this character code, or for the next code
     * that has one. It walks upward one code at a time and returns -1 once it passes 90. Example:
     * if 67 is missing and 68 maps to 12, calling it with 67 returns 12.
     */
    private int geNextPositionForSection(int section){
    	Integer mInteger = mFirstLetterPosition.get(String.valueOf((char)section));
    	if (null == mInteger) {
    		int nextSection = section + 1;
    		if (nextSection <= 90) {
    			mInteger = geNextPositionForSection(nextSection);
			}else {
				mInteger = -1;
			}
		}
    	return mInteger;
    }
    
    /**
     * Stores, for each first letter, the position of the first row carrying it in the list the
     * current search shows. The map is built in its own cursor and replaces the old one when done.
     */
    private void buildFirstLetterPostionMap() {
    	// Runs the query for the current researchStr off the UI thread. Rows arrive in sort order,
    	// so the first row seen for each letter wins, and rows with a null letter are skipped.
    	// Positions are cursor positions, which do not count the header. Each call starts its own
    	// thread, and whichever thread finishes last sets the map.
    	new Thread() {
			public void run() {
				HashMap<String, Integer> positions = new HashMap<String, Integer>();
				Cursor cursor = getContacts(mContentResolver,researchStr,-1,-1);
				while (cursor.moveToNext()) {
					String UserName = cursor.getString(cursor
							.getColumnIndex(Phone.DISPLAY_NAME));
					String firstLetter = SU.getDisplayNameFirstLetter(UserName);
					int position = cursor.getPosition();
					if (firstLetter != null && !positions.containsKey(firstLetter)) {
						positions.put(firstLetter, position);
					}
				}
				cursor.close();
				mFirstLetterPosition = positions;
			}
		}.start();
		
	}
    
    static class MyCursorAdapter extends ResourceCursorAdapter implements SectionIndexer{
        
        /**
         * Holds the activity weakly, so this static adapter alone does not keep it reachable.
         */
        private final WeakReference<InviteFriendActivity> mAtivity;
        
		public MyCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
		super(context, layout, c, autoRequery);
			mAtivity = new WeakReference<InviteFriendActivity>(
					(InviteFriendActivity)context);
		}
    	
		@Override
    	public void bindView(View view, Context context, Cursor cursor) {
			final InviteFriendActivity activity = mAtivity.get();
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			final String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			final String name =  cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
    		viewHolder.textView_name.setText(name);
    		viewHolder.textView_phone.setText(phone);
    		
      		// The cursor steps back one row to read the previous name's first letter. A heading is
      		// shown on the first row, or where the letter differs from the row above, ignoring
      		// case. Example: for Anna, Alex, Ben, headings appear on Anna and Ben only.
      		int position = cursor.getPosition();
    		String firstLetter = SU.getDisplayNameFirstLetter(name);
    		String prevLetter = null;
    		if (position > 0){
    			cursor.moveToPrevious();
    			prevLetter = SU.getDisplayNameFirstLetter(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
    		}

    		if (position == 0 || prevLetter == null || !prevLetter.equalsIgnoreCase(firstLetter)) {
    			((LinearLayout)view.findViewById(R.id.first_letter_group)).setVisibility(View.VISIBLE);
    		} else {
    			((LinearLayout)view.findViewById(R.id.first_letter_group)).setVisibility(View.GONE);
    		}

    		// SU gives "ZZA" for some names, and those rows are headed "#".
    		if("ZZA".equals(firstLetter)){
    			viewHolder.textView_first_letter.setText("#");
    		}else{
    			viewHolder.textView_first_letter.setText(firstLetter);
    		}
    		
    		String selectName = (String)activity.mSelectedInvite.get(phone);
    		// Views are recycled, so the check state is set again on every bind from mIsSelectAll
    		// or from membership in the map.
    		if(activity.mIsSelectAll){
    			viewHolder.checkBox_selectInvite.setChecked(true);
    		}else{
    			viewHolder.checkBox_selectInvite.setChecked(selectName !=null ? true : false);
    		}
    		
    		// A new listener is set on each bind, so a recycled view's box acts on this row's
    		// phone and name and not on the row it showed before.
    		viewHolder.checkBox_selectInvite.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					activity.mIsSelectAll = false;
					CheckBox curBox = (CheckBox)v;
					if (curBox.isChecked()) {
						activity.mSelectedInvite.put(phone, name);
					}else {
						activity.mSelectedInvite.remove(phone);
					}
					activity.mHander.sendEmptyMessage(UPDATE_TIP_MSG);
				}
    			
    		});
    		
    	}

		@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Caches the four child views in a ViewHolder on the view's tag, where bindView and
    		// onItemClick read them.
    		View view = super.newView(context, cursor, parent);
    		ViewHolder viewHolder = new ViewHolder();
    		viewHolder.textView_name = ((TextView)view.findViewById(R.id.tv_userName));
    		viewHolder.textView_phone = ((TextView)view.findViewById(R.id.tv_userPhone));
    		viewHolder.checkBox_selectInvite = ((CheckBox)view.findViewById(R.id.checkBox_selectInvite));
    		viewHolder.textView_first_letter = ((TextView)view.findViewById(R.id.invite_first_letter));
    		view.setTag(viewHolder);
    		return view;
    	}
    	
    	public static final class ViewHolder {
    		public TextView textView_name;
    		public TextView textView_phone;
    		public CheckBox checkBox_selectInvite;
    		public TextView textView_first_letter;
    	}

		@Override
		public int getPositionForSection(int section) {
			 // Shows the section character in the overlay. When no letter at or after the section
			 // is found, geNextPositionForSection returns -1 and this returns 0, the header row.
			 mAtivity.get().txtOverlay.setText(String.valueOf((char)section));
			 //此处返回的position需要加上ListView头部的数量
			 return (mAtivity.get().geNextPositionForSection(section)+1);
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

    }
    
    
   /**
    * Opens an SMS composer through ACTION_SENDTO, addressed to all the destinations at once. The
    * body is the share_content string filled with an invite link that carries the user's uid.
    */
   private void sendInviteSms(String Destinations) {
	   String phoneNumber = Destinations;
	   Uri uri = Uri.parse("smsto:" + phoneNumber);
	   Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	   Log.d(TAG, "uri:"+uri.toString());
	   
	   int uid = Global.getCommonUid();
	   String url = "http://m.invite.example/d?uid=" + uid;
	   String smsBody = getString(R.string.share_content, url);
	   intent.putExtra("sms_body" , smsBody);
	   startActivity(intent);
   }


	/**
	 * Every edit runs a new query, rebuilds the letter map for it and clears the whole selection,
	 * so choices do not carry over between searches. The replaced cursor is no longer managed, as
	 * changeCursor closes it.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		// researchStr is set before buildFirstLetterPostionMap, because the thread reads it when
		// it builds its query.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String inputStr = s.toString();
			researchStr = inputStr;
			buildFirstLetterPostionMap();
			stopManagingCursor(mCursor);
			mCursor = getContacts(mContentResolver,inputStr,-1,-1);
			Log.d(TAG,"mCursor size:"+mCursor.getCount());
			startManagingCursor(mCursor);
			mCursorAdater.changeCursor(mCursor);
	    	mIsSelectAll = false;
	    	mSelectedInvite.clear();
	    	mHander.sendEmptyMessage(UPDATE_TIP_MSG);
			mCursorAdater.notifyDataSetChanged();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Both message types are handled on the thread that created the handler. UPDATE_TIP_MSG shows
	 * the selected count, with a grey look when nothing is chosen and white otherwise.
	 * UPDATE_AVATAR only redraws the list.
	 */
	final Handler mHander = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_TIP_MSG:
				if (mSelectedInvite.size() == 0) {
					mButton_checkMsg.setText(getString(R.string.select_count,mSelectedInvite.size()));
					mButton_checkMsg.setTextColor(Color.GRAY);
					mButton_checkMsg.setBackgroundResource(R.drawable.not_select_invite_but);
				}else {
					mButton_checkMsg.setText(getString(R.string.select_count,mSelectedInvite.size()));
					mButton_checkMsg.setTextColor(Color.WHITE);
					mButton_checkMsg.setBackgroundResource(R.drawable.button_search_selector);
				}
				break;
			case UPDATE_AVATAR:
				mCursorAdater.notifyDataSetChanged();
				break;
			}

		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	Log.w(TAG, "onItemClick");
		// The position includes the header, which is not selectable and so never comes here.
		MyCursorAdapter.ViewHolder viewHolder = (MyCursorAdapter.ViewHolder)view.getTag();
		mIsSelectAll = false;
		// Name and phone are read back from the row's text views, which bindView filled from the
		// cursor, so the keys match those the check box uses.
		String name = (String) viewHolder.textView_name.getText();
		String phone = (String) viewHolder.textView_phone.getText();
		// Flips the box and the map together, keeping both in agreement for this number.
		if (!viewHolder.checkBox_selectInvite.isChecked()) {
			viewHolder.checkBox_selectInvite.setChecked(true);
			mSelectedInvite.put(phone,name);
		}else {
			viewHolder.checkBox_selectInvite.setChecked(false);
			mSelectedInvite.remove(phone);
		}
		mHander.sendEmptyMessage(UPDATE_TIP_MSG);
	}
	
	
}
