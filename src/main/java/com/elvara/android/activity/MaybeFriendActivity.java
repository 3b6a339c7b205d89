/*
 * Lists suggested friends from ContactEntry.queryMaybeFriends through MaybeFriendAdapter, using a
 * managed cursor. An add-friends header appears when fewer than 8 friends exist. showFriendPopup
 * builds a bottom popup for one entry, with a strip of common friends read from the entry's
 * relation JSON. showConfirmDialog asks before ignoring or deleting an entry. Service code 124
 * requeries the list, and onResume clears the friend-ask count and broadcasts it so the tab badge
 * can update.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.model.ContactEntry;
import com.elvara.common.logging.Logger;

import org.json.JSONObject;

public class MaybeFriendActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

	private MaybeFriendAdapter adapter;

	private Cursor cursor;

	private ListView listView;

	android.content.ContentResolver resolver;

	Toast toast;

	// 确认忽略(type 2)或永久删除(type 3)该好友
	static void showConfirmDialog(MaybeFriendActivity activity, int friendId, int type) {
		// When the activity runs inside a tab host, the dialog is built on the parent activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent() != null ? activity.getParent() : activity);
		// Any type other than 2 or 3 leaves the dialog without a message; the OK listener receives
		// friendId.
		if (type == 2) {
			builder.setMessage(R.string.ignore_this_friend);
		} else if (type == 3) {
			builder.setMessage(R.string.is_delete_forever);
		}
		builder.setPositiveButton(R.string.btn_ok, new ConfirmOkListener(activity, friendId));
		builder.setNegativeButton(R.string.btn_cancel, new ConfirmCancelListener(activity));
		builder.create().show();
	}

	// 弹出好友详情窗口,并列出共同好友
	static void showFriendPopup(MaybeFriendActivity activity, int friendId, String countMsg, Intent intent) {
		// Each call replaces the popup views stored in the activity's fields with those of the
		// newly inflated layout.
		activity.inflater = LayoutInflater.from(activity);
		View view = activity.inflater.inflate(R.layout.maybe_item_pop, null, true);
		PopupClickListener listener = new PopupClickListener(activity, friendId, intent);
		activity.addButton = (ImageButton) view.findViewById(R.id.btn_maybe_add);
		activity.addButton.setOnClickListener(listener);
		activity.ignoreButton = (ImageButton) view.findViewById(R.id.btn_maybe_ignore);
		activity.ignoreButton.setOnClickListener(listener);
		activity.avatar = (ImageView) view.findViewById(R.id.dialog_person_icon);
		ContactEntry entry = ContactEntry.load(activity.resolver, friendId);
		// friends starts empty, so the popup shows no gallery items when the relation is not
		// common friends or when parsing fails.
		activity.friends = new AvatarKey[0];
		try {
			// Null or malformed relation JSON throws here, and the catch below keeps friends
			// empty.
			JSONObject object = new JSONObject(entry.relationJson);
			if (object.getInt(ContactEntry.KEY_RELATION_TYPE) == ContactEntry.RELATION_COMMON_FRIENDS) {
				String uids = object.getString(ContactEntry.KEY_COMMON_UIDS);
				// 去掉末尾的逗号
				String uidList = uids.charAt(uids.length() - 1) == ',' ? uids.substring(0, uids.length() - 1)
						: uids;
				// Once the trailing comma is dropped, "12,34," splits into two uids. An empty uids
				// string makes charAt(-1) throw, and that lands in the catch.
				String[] uidArgs = uidList.split(",");
				// One placeholder is added per uid, so two uids give "uid in(?,?)". The trimmed
				// values are passed as selection args, so spaces after commas still match.
				StringBuilder selection = new StringBuilder("uid in(");
				for (int i = 0; i < uidArgs.length; i++) {
					if (i > 0) {
						selection.append(',');
					}
					selection.append('?');
					uidArgs[i] = uidArgs[i].trim();
				}
				selection.append(')');
				Cursor c = activity.getContentResolver().query(ContactEntry.CONTENT_URI,
						new String[] { ContactEntry.COLUMN_DISPLAY_NAME, "vid", ContactEntry.COLUMN_NAME, "uid",
								ContactEntry.COLUMN_CONTACT_ID, "sex", "photoids" }, selection.toString(), uidArgs,
						null);
				Logger.warn("MaybeFriendActivity", "cursor:" + c.getCount());
				// The array is sized to the rows returned, so uids missing from the table simply
				// produce fewer entries, filled in cursor order.
				activity.friends = new AvatarKey[c.getCount()];
				int index = 0;
				while (c.moveToNext()) {
					// The label falls back from display name to vid to name, taking the first that
					// is not empty.
					String name = c.getString(c.getColumnIndex(ContactEntry.COLUMN_DISPLAY_NAME));
					if (TextUtils.isEmpty(name)) {
						name = c.getString(c.getColumnIndex("vid"));
						if (TextUtils.isEmpty(name)) {
							name = c.getString(c.getColumnIndex(ContactEntry.COLUMN_NAME));
						}
					}
					int uid = c.getInt(c.getColumnIndex("uid"));
					int contactId = c.getInt(c.getColumnIndex(ContactEntry.COLUMN_CONTACT_ID));
					int sex = c.getInt(c.getColumnIndex("sex"));
					String photoIds = c.getString(c.getColumnIndex("photoids"));
					activity.friends[index] = new AvatarKey(uid, contactId, photoIds, sex);
					activity.friends[index].name = name;
					index++;
				}
				c.close();
			}
		} catch (Exception e) {
			Logger.warn("MaybeFriendActivity", "sys error", e);
			activity.friends = new AvatarKey[0];
		}
		// Without a profile, the avatar key uses a null avatar id and sex 0.
		AvatarKey key = new AvatarKey(entry.uid, entry.contactId, entry.profile != null ? entry.profile.avatarId
				: null, entry.profile != null ? entry.profile.sex : 0);
		activity.avatar.setImageBitmap(AvatarLoader.load(activity, key));
		activity.avatar.setOnClickListener(listener);
		activity.profileIcon = (ImageView) view.findViewById(R.id.go_maybe_friend_profile);
		activity.profileIcon.setOnClickListener(listener);
		activity.nameText = (TextView) view.findViewById(R.id.maybe_pop_friend_name);
		activity.nameText.setText(entry.displayName);
		activity.nameText.setOnClickListener(listener);
		activity.leftButton = (ImageButton) view.findViewById(R.id.btn_gallery_left);
		activity.rightButton = (ImageButton) view.findViewById(R.id.btn_gallery_right);
		activity.signatureText = (TextView) view.findViewById(R.id.friend_signature);
		// The signature text is set only when a profile exists; otherwise the layout's own text
		// stays.
		if (entry.profile != null) {
			if (!TextUtils.isEmpty(entry.profile.signature)) {
				activity.signatureText.setText(entry.profile.signature);
			} else {
				activity.signatureText.setText(activity.getString(R.string.signature_alert));
			}
		}
		activity.signatureText.setOnClickListener(listener);
		activity.countText = (TextView) view.findViewById(R.id.count_friend_num_text);
		activity.countText.setText(countMsg);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.scroll_header);
		for (int i = 0; i < activity.friends.length; i++) {
			View item = activity.inflater.inflate(R.layout.gallery_item, null, true);
			ImageView image = (ImageView) item.findViewById(R.id.switch_image);
			TextView text = (TextView) item.findViewById(R.id.text_Switcher);
			((LinearLayout) item.findViewById(R.id.common_friend_bk_layout))
					.setBackgroundResource(R.drawable.friend_frame);
			image.setImageBitmap(AvatarLoader.load(activity.getApplicationContext(), activity.friends[i]));
			text.setText(activity.friends[i].name);
			// Each item's id is its index in friends, and all items share itemClickListener.
			item.setId(i);
			layout.addView(item);
			item.setOnClickListener(activity.itemClickListener);
		}
		// 共同好友超过5个时显示左右滑动按钮
		if (activity.friends.length > 5) {
			activity.leftButton.setVisibility(View.VISIBLE);
			activity.rightButton.setVisibility(View.VISIBLE);
		} else {
			activity.leftButton.setVisibility(View.GONE);
			activity.rightButton.setVisibility(View.GONE);
		}
		// A width of -1 and height of -2 are MATCH_PARENT and WRAP_CONTENT; true makes the popup
		// focusable. It is anchored at the bottom of the maybe_parent view.
		activity.popup = new PopupWindow(view, -1, -2, true);
		activity.popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pop_menu_bg));
		activity.popup.setAnimationStyle(R.style.PopupAnimation);
		activity.popup.showAtLocation((View) activity.findViewById(R.id.maybe_parent), Gravity.BOTTOM, 0, 0);
		activity.popup.update();
	}

	@Override
	protected final void handleServiceMessage(int what, Object msg) {
		switch (what) {
		case 124:
			// 通知完成任务,重新加载列表
			cursor.requery();
			// The adapter is notified after the requery so the list redraws from the fresh rows.
			adapter.notifyDataSetChanged();
			break;

		}
		// The base class handles every code, including 124 after the requery.
		super.handleServiceMessage(what, msg);
	}

	int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maybe_friend);

		context = this;
		listView = (ListView) findViewById(R.id.lv_maybefriend);
		listView.setDividerHeight(0);
		View header = LayoutInflater.from(this).inflate(R.layout.maybe_friend_list_header, null);
		// 计算朋友数量,少于8人时,才显示添加好友的header
		Cursor fc = getContentResolver().query(ContactEntry.CONTENT_URI, new String[] { "Count(*)" },
				"friendType = 0", null, null);
		// friendType 0 marks added friends, the value FindFriendTabActivity saves. With 7 friends
		// the header is added; with 8 or more it is not.
		if (fc.moveToNext()) {
			int friendCount = fc.getInt(0);
			fc.close();
			Logger.info("MaybeFriendActivity", "friendCount:" + friendCount);
			if (friendCount < 8) {
				header.findViewById(R.id.btn_lessFriend).setOnClickListener(new LessFriendClickListener(this));
				listView.addHeaderView(header);
			}
		}
		cursor = ContactEntry.queryMaybeFriends(getContentResolver());
		// The activity manages this cursor's lifecycle; handleServiceMessage later requeries it.
		startManagingCursor(cursor);
		adapter = new MaybeFriendAdapter(this, this, R.layout.maybe_friend_item, cursor, true);
		listView.setAdapter(adapter);

		resolver = getContentResolver();
		// A single Toast is created here and kept in the toast field.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// 设置空白显示
		emptyView = findViewById(R.id.tv_noMaybeFriend);
	}

	private View emptyView;

	private Context context;

	@Override
	protected void onPause() {
		Logger.info("MaybeFriendActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.info("MaybeFriendActivity", "onResume");
		startBindService();
		// The count is reset and the broadcast sent only when the count is positive; that action
		// is one FindFriendTabActivity registers FriendAskReceiver for.
		int count = AppConfig2.getFriendAskCount();
		if (count > 0) {
			AppConfig2.setFriendAskCount(0);
			sendBroadcast(new Intent("com.elvara.action.friendAsk"));
		}

		// The empty view is checked only on resume, against the adapter's current count.
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		super.onResume();
	}

	ImageButton addButton;

	ImageButton ignoreButton;

	ImageButton leftButton;

	ImageButton rightButton;

	ImageView avatar;

	ImageView profileIcon;

	TextView nameText;

	TextView signatureText;

	TextView countText;

	AvatarKey[] friends;

	PopupWindow popup;

	LayoutInflater inflater;

	View.OnClickListener itemClickListener = new GalleryClickListener(this);

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView arg0) {

	}
}
