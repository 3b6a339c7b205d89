/*
 * Lists friends from the contact content provider, sorted by sort key and name, and handles a tap
 * in one of three ways. Text or an image received through ACTION_SEND is forwarded to a pair chat.
 * Uid 19958 gets a chat or a bind prompt, and any other friend gets a bottom popup with call, chat
 * and profile actions. onCreate builds the cursor, adapter, share state and a letter-hint overlay
 * on the window manager, which onDestroy removes. openFriendProfile and callFriend dismiss
 * popupWindow, which only onItemClick assigns.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.FriendPolicy;
import com.elvara.android.R;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.storage.FriendCache;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.android.utils.PhoneFormat;
import com.elvara.android.utils.SortKeyUtils;
import com.elvara.common.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会话主界面的联系人列表界面
 * 
 */
public class MyFriendListActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	TextView popupNameView;
	private SideBar sideBar;
	TextView hintView;
	private WindowManager windowManager;
	private int scrollState;
	// 手势检测类
	private GestureDetector gestureDetector;
	/**
	 * Set in onCreate from an ACTION_SEND intent; text takes priority over the image, and each is
	 * cleared before finish once forwarded.
	 */
	private String sharedText;
	private Parcelable sharedImage;
	private AbsListView listView;
	private String searchPrefix;
	private Handler handler;
	private final String tag = "MyFriendListActivity";
	PopupWindow popupWindow;
	private int zzaIndex;
	private int zzzzaIndex;
	/**
	 * Maps one-character strings to Integer list positions; findLetterIndex reads it and onDestroy
	 * clears it.
	 */
	HashMap letterIndexCache;
	ContentResolver contentResolver;
	Cursor cursor;
	ImageView recommendTag;
	FriendListAdapter friendAdapter;
	final Handler uiHandler =new FriendListUiHandler(this);
	private View.OnClickListener recommendClickListener = new RecommendClickListener(this);
	private View.OnTouchListener touchListener = new RecommendTouchListener(this);
	private View.OnFocusChangeListener focusListener = new RecommendFocusListener(this);
	
	private static boolean initialized = false;

	/**
	 * Looks up the letter with char code i and, when it is missing, tries each following code up
	 * to 90 ('Z'). For example, with no entries for 88 ('X'), 89 or 90, the calls go 88, 89, 90,
	 * then 91 is past the limit and the result is -1; the first letter found on the way supplies
	 * the result.
	 */
	int findLetterIndex(int i) {
		Integer integer = (Integer) letterIndexCache.get(String.valueOf((char) i));
		if (integer == null) {
			int next = i + 1;
			if (next > 90) {
				return -1;
			}
			integer = findLetterIndex(next);
		}
		return integer;
	}

	// 打开好友资料界面
	void openFriendProfile(ContactEntry contact) {
		Intent intent = new Intent();
		intent.setClass(this, UserProfileActivity.class);
		intent.putExtra("uid", contact.uid);
		// Prefers the stored profile; when the provider has none, a minimal one is built from the
		// contact's mobile, uid and nickname, so the profile screen always gets a profile extra.
		Profile profile = Profile.getProfileByUid(getContentResolver(), contact.uid);
		if (profile == null) {
			profile = new Profile();
			profile.phone = contact.mobile;
			profile.uid = contact.uid;
			profile.nickName = contact.nickname;
		}
		intent.putExtra("profile", profile);
		startActivity(intent);
		// popupWindow must already be set, which happens when onItemClick shows a popup.
		popupWindow.dismiss();
	}

	// 弹出备注编辑对话框
	void showRemarkDialog(ContactEntry contact, String hint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_remarks);
		EditText remarkEdit = new EditText(this);
		remarkEdit.setHint(hint);
		remarkEdit.setBackgroundResource(R.drawable.input_edit_bk_selector);
		remarkEdit.setSingleLine(true);
		int padding = DisplayUtils.dipToPx(this, 10.0F);
		remarkEdit.setPadding(padding, padding, padding, padding);
		// OK receives the edit field and the contact, delete receives the contact, and cancel only
		// the activity; the hint argument fills the placeholder, not the text.
		builder.setPositiveButton(R.string.btn_ok, new RemarkConfirmListener(this, remarkEdit, contact));
		builder.setNegativeButton(R.string.btn_cancel, new RemarkCancelListener(this));
		builder.setNeutralButton(R.string.delete_remark, new RemarkDeleteListener(this, contact));
		builder.setView(remarkEdit);
		builder.create().show();
	}

	final void refreshFriends(){
		// Starts a new reload thread on each call; onResume calls this every time the screen
		// returns.
		new FriendRefreshThread(this).start();
	}

	// 打开单聊界面
	void openChat(ContactEntry contact) {
		Intent intent = new Intent();
		intent.setClass(this, NewPairChatActivity.class);
		intent.putExtra("load_pair_chat_category", "category_from_activity");
		intent.putExtra("uid", contact.uid);
		startActivity(intent);
	}

	// 发送备注并写入本地
	void saveRemark(ContactEntry contact, String remark) {
		// The service is told first, with code 514 and argument 2, then the local row is updated;
		// the sort key is recomputed from the remark so the list, ordered by SORT_KEY, places the
		// friend by the new name.
		sendMessage2Service(514, 2, new Relation(contact.uid, remark).toJSONString());
		ContentValues values = new ContentValues();
		values.put(ContactEntry.REMARK, remark);
		values.put(ContactEntry.SORT_KEY, SortKeyUtils.sortKey(remark));
		ContactEntry.update(getContentResolver(), values, contact.uid);
	}

	// 拨打好友电话
	void callFriend(ContactEntry contact) {
		String phone = contact.phoneNumber;
		// A '+' is added only when the normalized mobile equals phoneNumber and phoneNumber lacks
		// one; e.g. phoneNumber 8612345 with a mobile normalizing to 8612345 dials tel:+8612345,
		// while a mismatch dials phoneNumber as is.
		String number = PhoneFormat.normalize(contact.mobile).equals(phone) && !phone.startsWith("+")
				? "+" + phone : phone;
		startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + number)));
		popupWindow.dismiss();
	}

	@Override
	protected final void handleServiceMessage(int msg, Object obj) {
		super.handleServiceMessage(msg, obj);
		
	}

	/*
	 * 更新好友动态计数
	 */
	protected final void updateFriendCount(Context context) {
		FriendCache.init();
		final ArrayList tempList = FriendCache.loadFriendUpdates(context);
		// Null sends 128 with no payload; otherwise 127 carries the list size, 0 for an empty
		// list, and the same list, even when empty, goes to the service with code 1141 and
		// argument 3.
		if (tempList == null) {
			uiHandler.sendEmptyMessage(128);
		} else {
			int friendCount = tempList.size();
			if (friendCount > 0) {
				uiHandler.sendMessage(uiHandler.obtainMessage(127, friendCount));
				sendMessage2Service(1141, 3, tempList);
			} else {
				uiHandler.sendMessage(uiHandler.obtainMessage(127, 0));
				sendMessage2Service(1141, 3, tempList);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(tag, "onActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.log(tag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_select_friend);
		((TextView) findViewById(R.id.view_title)).setText(R.string.good_friend_list);
		listView = (ListView) findViewById(R.id.find_friend);
		contentResolver = getContentResolver();
		listView.setOnItemClickListener(this);
		// Positions of the sort keys "ZZA" and "ZZZZA", looked up once when the screen is created.
		zzaIndex = ContactEntry.findPosition(contentResolver, "ZZA");
		zzzzaIndex = ContactEntry.findPosition(contentResolver, "ZZZZA");
		letterIndexCache = new HashMap();
		// Only rows with friendType 0 or 6 that have a non-empty remark, nickname or
		// chat_friend.vid are listed, ordered by sort key then sort name; startManagingCursor ties
		// the cursor to the activity lifecycle.
		cursor = contentResolver
				.query(ContactEntry.CONTENT_URI, ContactEntry.PROJECTION,
						"friendType in(?,?) and (length("
								+ ContactEntry.REMARK + ")>0 or length("
								+ ContactEntry.NICKNAME + ")>0 or length(chat_friend.vid)>0)",
						new String[] { "0", "6" },
						ContactEntry.SORT_KEY + " ASC, "
								+ ContactEntry.SORT_NAME + " ASC");
		startManagingCursor(cursor);
		friendAdapter=new FriendListAdapter(this, this, R.layout.select_friend_item, cursor, true);
		listView.setAdapter(friendAdapter);
		// An empty result shows the recommend panel with the no-friend tip instead of hiding it.
		if (cursor.getCount() == 0) {
			((LinearLayout) findViewById(R.id.recommend_friend2))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.recommend_tip))
					.setText(R.string.no_friend_tip);
			final LinearLayout noFriend = (LinearLayout) findViewById(R.id.recommend_friend);
			noFriend.setOnClickListener(recommendClickListener);
			noFriend.setOnFocusChangeListener(focusListener);
			noFriend.setOnTouchListener(touchListener);
			recommendTag = (ImageView) findViewById(R.id.recommend_tag);
			recommendTag.setBackgroundResource(R.drawable.recom_friend_btn);
		} else
			((LinearLayout) findViewById(R.id.recommend_friend2))
					.setVisibility(View.GONE);
		Intent intent = getIntent();
		if(intent!=null){
			String action=intent.getAction();
			// Only ACTION_SEND is handled: text is kept when present, and the image stream is read
			// only when the text is empty and the MIME type contains "image".
			if(action!=null&&action.equalsIgnoreCase(Intent.ACTION_SEND)){
				sharedText=intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				if(TextUtils.isEmpty(sharedText)&&intent.getType().contains("image")){
					sharedImage=intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
			}
		}
		searchPrefix = "";
		handler = new Handler();
		// The letter hint is a separate window overlay, not part of the layout; it starts
		// invisible with a transparent background, and the flags keep it from taking touches or
		// focus so the list beneath stays usable.
		hintView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.popup_char_hint, null);
		hintView.getBackground().setAlpha(0);
		hintView.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(hintView, layoutParams);
		gestureDetector = new GestureDetector(this);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		sideBar.bindListView(listView, hintView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both entries are added only when FriendPolicy.isRecommendEnabled() is true at menu
		// creation.
		if (FriendPolicy.isRecommendEnabled()) {
			menu.add(Menu.NONE, Menu.FIRST, 0, R.string.menu_recommend)
					.setIcon(R.drawable.recommand_friend);
			menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.menu_match_friend)
					.setIcon(R.drawable.match_friend);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Logger.log(tag, "onDestroy");
		super.onDestroy();
		hintView.setVisibility(View.INVISIBLE);
		// The overlay added in onCreate has to be removed here, or the window manager keeps a view
		// tied to a destroyed activity.
		windowManager.removeView(hintView);
		letterIndexCache.clear();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Logger.log(tag, "onFling");
		// Returning true makes onTouch report a fling to the list as consumed.
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Logger.log(tag, "onItemClick, position: " + position);
		hintView.setVisibility(View.INVISIBLE);
		if (listView == null)
			return;
		// The uid comes from the adapter's selection state rather than from position or id.
		final int uid = friendAdapter.getSelectedUid();
		//如果从第三方聊天分享过来，就转发
		if(!TextUtils.isEmpty(sharedText)){
			Intent jumpIntent=new Intent();
			jumpIntent.putExtra("uid", uid);
			jumpIntent.putExtra("load_pair_chat_category",
					"category_from_select_friend");
			jumpIntent.setClass(this, NewPairChatActivity.class);
			// 大文本转发
			jumpIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			jumpIntent.putExtra("forward", true);
			startActivity(jumpIntent);
			sharedText=null;
			finish();
		}else if(sharedImage!=null){
			Intent sendIntent=new Intent();
			sendIntent.putExtra("uid", uid);
			sendIntent.putExtra("load_pair_chat_category",
					"category_from_select_friend");
			sendIntent.setClass(this, NewPairChatActivity.class);
			// 图片转发
			sendIntent.putExtra(Intent.EXTRA_STREAM, sharedImage);
			startActivity(sendIntent);
			sharedImage=null;
			finish();
		}else{
		final ContactEntry contact = ContactEntry.queryByUid(
				contentResolver, uid);
		if (contact == null) {
			return;
		}
		// 如果是新浪好友跳转到单聊的聊天界面,去掉联系人属性面板和聊天填写内容
		// 如果是新浪好友并且没有绑定新浪微博账号 和 登录用户批配
		if (contact.uid == 19958) {
			// 匹配成功
			if (AppConfig2.isSinaWeiboBound()) {
				// 新浪好友跳转到单聊的聊天界面,去掉联系人属性面板和聊天填写内容
				Intent intent = (new Intent(
						getApplicationContext(), NewPairChatActivity.class));
				intent.putExtra("load_pair_chat_category",
						"category_from_activity");
				intent.putExtra("uid", contact.uid);
				startActivity(intent);
			} else {
				// 授权连接
				AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(
						this);
				alertbBuilder
						.setMessage(R.string.is_need_bind_sina_weibo);
				alertbBuilder.setPositiveButton(R.string.btn_ok,
						new BindWeiboConfirmListener(this, contact));
				alertbBuilder.setNegativeButton(R.string.btn_cancel,
						new BindWeiboCancelListener(this));
				alertbBuilder.create().show();
			}
		} else {
			View popupContentView = LayoutInflater.from(this).inflate(
					R.layout.friend_item_pop, null, true);

			// One listener holding the contact serves the call button, name, avatar, chat button
			// and profile icon.
			FriendPopupListener listener = new FriendPopupListener(this, contact);

			ImageButton dialParent = (ImageButton) popupContentView
					.findViewById(R.id.go_calling);
			dialParent.setOnClickListener(listener);
			FrameLayout dialPhoneParent = (FrameLayout) popupContentView
					.findViewById(R.id.dial_phone_container);
			// The call action is reachable only for friends with a non-empty phoneNumber.
			if (!TextUtils.isEmpty(contact.phoneNumber)) {
				dialPhoneParent.setVisibility(View.VISIBLE);
			} else {
				dialPhoneParent.setVisibility(View.GONE);
			}
			popupNameView = (TextView) popupContentView
					.findViewById(R.id.name_or_phoneNumber);
			popupNameView.setOnClickListener(listener);
			popupNameView.setText(contact.getDisplayName());
			ImageView iconView = (ImageView) popupContentView
					.findViewById(R.id.dialog_person_icon);
			Bitmap bitmap;
			bitmap = AvatarLoader.load(
						MyFriendListActivity.this,
						new AvatarKey(contact.uid,
								contact.contactId, contact.profile != null ? contact.profile.avatarId : null,
								contact.profile != null ? contact.profile.sex : 0));
			iconView.setImageBitmap(bitmap);

			iconView.setOnClickListener(listener);
			ImageButton chatParent = (ImageButton) popupContentView
					.findViewById(R.id.go_chatting);
			chatParent.setOnClickListener(listener);
			
			TextView friendSig=(TextView) popupContentView.findViewById(R.id.my_friend_signature);		
			//先检测 friend_status 中有没有，有就取 friend_status 的
			if(contact.row.profile!=null) {
				if(!TextUtils.isEmpty(contact.profile.signature)){
					friendSig.setText(contact.profile.signature);
				}else{
					friendSig.setText(getString(R.string.signature_alert));
				}
			}else {
				if (FriendPolicy.isSpecialUid(Integer.valueOf(contact.uid))) {
					friendSig.setVisibility(View.GONE);
				}
			}
			ImageView friendProfile = (ImageView) popupContentView
					.findViewById(R.id.go_friend_profile);
			friendProfile.setVisibility(View.VISIBLE);
			friendProfile.setOnClickListener(listener);
			// Full width, content height and focusable, anchored to the bottom of R.id.parent.
			popupWindow = new PopupWindow(popupContentView,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,true);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pop_menu_bg));
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			popupWindow.showAtLocation((View) this.findViewById(R.id.parent),
					Gravity.BOTTOM, 0, 0);
			popupWindow.update();
		}
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST: {
			Intent intent = new Intent();
			intent.setAction("tabAction");
			intent.putExtra("keyBrocast", 2);
			sendBroadcast(intent);
			break;
		}
		case Menu.FIRST + 1: {
			// The match runs on its own thread while message 2 goes to uiHandler at once.
			new MatchFriendThread(this).start();
			uiHandler.sendEmptyMessage(2);
			break;
		}
		}
		return true;
	}

	@Override
	protected void onPause() {
		Logger.log(tag, "onPause");
		hintView.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.log(tag, "onResume");
		// Service binding and the friend refresh start before super.onResume on every resume, so
		// the list reloads each time the screen comes back.
		startBindService();
		refreshFriends();
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any finger lift on the list hides the letter hint, whatever the gesture detector
		// decides.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hintView.setVisibility(View.INVISIBLE);
		}
		if (gestureDetector.onTouchEvent(event)) {
			return gestureDetector.onTouchEvent(event);
		} else {
			return false;
		}
	}
}
