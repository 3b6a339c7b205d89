/*
 * Hosts four tabs (maybe friends, around, find, invite), each running its own activity. A badge on
 * the first tab shows the pending friend-ask count, and it is refreshed whenever FriendAskReceiver
 * fires. The static flags pick the tab that onResume selects, and onPause clears them all, so a
 * flag has to be set before each resume to take effect. showFriendDialog starts the add-friend
 * flow; the contact picked in the dialog returns to onActivityResult under request code
 * defaultTab. That method saves the contact, sends two service messages through the caller and
 * opens a pair chat.
 */
package com.elvara.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvara.android.AppConfig;
import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.data.Relation;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.common.logging.Logger;

public class FindFriendTabActivity extends TabActivity {

	/**
	 * Request code passed to the add dialog helpers and matched by the single case in
	 * onActivityResult.
	 */
	private final int defaultTab = 1;

	public static FindFriendTabActivity instance;

	public static boolean maybeTab = false;

	/**
	 * Starts true and is set back to true in onDestroy, so a freshly created tab activity opens on
	 * the around tab (index 1) unless another flag is set.
	 */
	public static boolean aroundTab = true;

	public static boolean findTab = false;

	public static boolean inviteTab = false;

	public static boolean visible = false;

	private View createTabView(TabWidget tabWidget, String title) {
		View v = LayoutInflater.from(this).inflate(R.layout.tab_find_item_view, tabWidget, false);
		TextView tv = (TextView) v.findViewById(R.id.tv_tabTitle);
		tv.setText(title);
		return v;
	}

	TabHost tabHost;

	/**
	 * Static, so it is shared by all instances; it is cleared in onDestroy.
	 */
	private static TabWidget tabWidget;

	private View notificationLayout;

	private TextView notificationText;

	private FriendAskReceiver friendReceiver;

	final void refreshBadge() {
		// Counts of 100 or more show as "N" and smaller positive counts show as digits, so 150
		// gives "N" and 42 gives "42". Zero or a negative count hides the badge. The badge views
		// are set in onCreate, so this must not run before that.
		int ffCount = AppConfig2.getFriendAskCount();
		if (ffCount > 0) {
			String val;
			if (ffCount >= 100) {
				val = "N";
			} else {
				val = ffCount + "";
			}

			notificationText.setText(val);
			notificationLayout.setVisibility(View.VISIBLE);
		} else {
			notificationLayout.setVisibility(View.GONE);
		}
	}

	private TabChangeListener tabChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("FindFriendTabActivity", "onCreate");

		setContentView(R.layout.find_friend_tab);
		instance = this;

		tabChangeListener = new TabChangeListener(this);

		tabWidget = getTabWidget();

		tabHost = getTabHost(); // The activity TabHost

		// The tabs are added in the order maybe, around, find, invite, which gives the indices 0
		// to 3 that onResume's flags select; the spec tags do not follow that order.
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// 可能是好友列表
		spec = tabHost.newTabSpec("tab1");
		spec.setIndicator(createTabView(tabWidget, getString(R.string.tab_maybe_friend)));
		intent = new Intent();
		intent.setClass(this, MaybeFriendActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// 附近
		spec = tabHost.newTabSpec("around friend");
		spec.setIndicator(createTabView(tabWidget, getString(R.string.location_friend_title)));
		intent = new Intent();
		intent.setClass(this, AroundFriendActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// 搜索Tab
		spec = tabHost.newTabSpec("tab2");
		spec.setIndicator(createTabView(tabWidget, getString(R.string.tab_find)));
		intent = new Intent();
		intent.setClass(this, FindFriendActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// 邀请Tab
		spec = tabHost.newTabSpec("tab3");
		spec.setIndicator(createTabView(tabWidget, getString(R.string.tab_invite)));
		intent = new Intent();
		intent.setClass(this, InviteFriendActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(tabChangeListener);

		// The badge lives inside the first tab's indicator, so this lookup needs the tabs to have
		// been added already.
		notificationLayout = tabWidget.getChildTabViewAt(0).findViewById(R.id.layout_tab_notification);
		notificationText = (TextView) notificationLayout.findViewById(R.id.tv_tab_notification);

		// The receiver listens for two actions. It is registered here and unregistered in
		// onDestroy, and refreshBadge then shows the stored count right away.
		friendReceiver = new FriendAskReceiver(this);
		IntentFilter filter = new IntentFilter("com.elvara.action.friendAsk");
		filter.addAction("findfriendMaintabAction");
		registerReceiver(friendReceiver, filter);

		refreshBadge();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("FindFriendTabActivity", "onDestroy");
		if (friendReceiver != null) {
			unregisterReceiver(friendReceiver);
			friendReceiver = null;
		}
		tabHost = null;
		tabWidget = null;
		// aroundTab is restored so the next instance opens on the around tab. instance is cleared
		// only when it still points here, so a newer instance is not erased.
		aroundTab = true;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every tab flag is cleared, so a plain return to this activity keeps whatever tab was
		// current.
		visible = false;
		aroundTab = false;
		inviteTab = false;
		maybeTab = false;
		findTab = false;
	}

	@Override
	protected void onResume() {
		Logger.debug("FindFriendTabActivity", "onResume");
		super.onResume();
		visible = true;
		// The flags are checked in order, so when several are set the last one wins; aroundTab and
		// findTab both true ends on tab 2.
		if (maybeTab) {
			tabHost.setCurrentTab(0);
		}
		if (aroundTab) {
			tabHost.setCurrentTab(1);
		}
		if (findTab) {
			tabHost.setCurrentTab(2);
		}
		if (inviteTab) {
			tabHost.setCurrentTab(3);
		}
	}

	// 处理来自FindFriendActivity 的添加好友请求
	private ContactEntry currentFriend;

	private BaseActivity caller;

	public final void showFriendDialog(String name, int contactId, BaseActivity activity) {
		// The passed name overrides the stored one, and caller is kept because onActivityResult
		// sends its service messages through that activity.
		currentFriend = ContactEntry.load(getContentResolver(), contactId);
		currentFriend.name = name;
		caller = activity;
		if (AppConfig.isOldVersion()) {
			DisplayUtils.showAddDialogCompat(this, defaultTab, currentFriend.name, currentFriend.displayName);
		} else {
			DisplayUtils.showAddDialog(this, defaultTab, currentFriend.name, currentFriend.displayName);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.warn("FindFriendTabActivity", "onActivityResult,requestCode:" + requestCode + ",resultCode:"
				+ resultCode + ",data:" + data);
		// These defaults stay when data is null, so the contact is then saved with contactId -1
		// and keeps its current displayName. currentFriend must already have been set by
		// showFriendDialog.
		int contactId = -1;
		String contactName = null;
		switch (requestCode) {

		// This branch runs for every result code under this request code; a null data only skips
		// the contact lookup.
		case defaultTab:
			if (data != null) {
				android.net.Uri contactData = data.getData();
				// The returned URI's last path segment is parsed as the contact id, so a URI
				// ending in /42 gives 42; a segment that is not a number throws
				// NumberFormatException.
				contactId = Integer.parseInt(contactData.getLastPathSegment());
				contactName = DisplayUtils.getContactName(getContentResolver(), contactId);
			}

			// 同步名称
			// 查看是否有电话簿,更新displayname
			if (!TextUtils.isEmpty(contactName)) {
				currentFriend.displayName = contactName;
			}

			// friendType 0 is the same filter MaybeFriendActivity uses to count friends, so the
			// saved entry counts toward that total.
			currentFriend.friendType = 0;
			currentFriend.contactId = contactId;

			currentFriend.refresh();
			// The display name is preferred and name is the fallback; the result fills the
			// added-friend message text.
			String name = !TextUtils.isEmpty(currentFriend.displayName) ? currentFriend.displayName
					: currentFriend.name;

			// 添加好友到本地数据库
			currentFriend.save(getContentResolver());

			// 给新加的好友发送一条消息
			Relation cm = new Relation(currentFriend.uid, null, Relation.FriendShipType.FindFriend.ordinal());
			// Two messages are sent in this order: code 514 carries the relation JSON, then code
			// 167 carries the message text and the friend's uid.
			caller.sendMessage2Service(514, 2, cm.toJSONString());

			caller.sendMessage2Service(167, 5, new String[] { getString(R.string.haveAddFriendMsg, name),
					String.valueOf(currentFriend.uid) });

			Logger.info("FindFriendTabActivity", "is mobile friend,add in db!");

			// Opens the pair chat with the new friend's uid and a category extra telling it the
			// chat came from friend selection.
			Intent intent = new Intent();
			intent.putExtra("uid", currentFriend.uid);
			intent.putExtra("load_pair_chat_category", "category_from_select_friend");
			intent.setClass(this, NewPairChatActivity.class);
			startActivity(intent);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
