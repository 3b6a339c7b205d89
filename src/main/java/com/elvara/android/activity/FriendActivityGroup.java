/*
 * Hosts three embedded friend screens in one ActivityGroup and shows the selected child's window
 * in a container under a top bar. The bar has three tab buttons, a sort button and a find-friend
 * button; each tab label shows a count read from the chat friend content provider. A tab click
 * disables that tab, starts the matching child through the LocalActivityManager and stores its
 * number (1, 2 or 3) in mCurrentActivity, which the sort dialog uses to choose the child to
 * refresh. A broadcast receiver, registered in onCreate and unregistered in onDestroy, updates the
 * counts, and results for request codes 501 to 503 are passed on to the current child.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;

public class FriendActivityGroup extends ActivityGroup {
	
	private static final String TAG = "FriendActivityGroup";
	
	/**
	 * Public contact id that getNormalFriendNum leaves out of the normal friend count.
	 */
	public static final int ID_SPECIAL_FRIEND = 999999;
	
	/**
	 * Request codes matched in onActivityResult, where each one casts the current child to the
	 * screen type that goes with it.
	 */
	private static final int FRIEND_LIST_LOGOUT = 501;
    private static final int ATTENTION_FRIEND_LOGOUT = 502;
    private static final int FANS_FRIEND_LOGOUT = 503;
    
    private Context mContext;
    private ContentResolver mResolver;
    private Window mWindow;
    private LinearLayout mContainView;     
    private Button mNormalFriendBut;
    private Button mAttentionFriendBut;
    private Button mFansFriendBut;
    private Button mSortBut;
    private View activityView;
    private Intent mIntent;
    private ImageButton mFindFriend;
    private ActivityGroupNotificationReceiver mReceiver;
    
    /**
     * Sort codes are passed unchanged to the child's withConditionRefreshView; the sort dialog
     * maps item positions 0, 1 and 2 to these three values in order.
     */
    private final int SORT_FRIEND_BY_DISTANCE = 3001;
	private final int SORT_FRIEND_BY_LOGIN_TIME = 3002;
	private final int SORT_FRIEND_BY_ADD_ORDER = 3003;
	
	/**
	 * Static, so every instance shares it; it is -1 until onCreate sets it to 1, and
	 * executeSortRefresh does nothing while it holds a value other than 1, 2 or 3.
	 */
	private static int mCurrentActivity = -1;
    private LocalActivityManager mLocalActivityManager;
    
    private CustomizedContextMenuDialog mContextMenuDialog;    
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_activitygroup_layout);
		Log.v(TAG, "onCreate()");
		mContext = this;
		// The receiver only handles the three refresh actions added to the filter below, each
		// carrying a new count for one tab.
		mReceiver = new ActivityGroupNotificationReceiver(mContext);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvara.action.refreshNormalFriend");
		intentFilter.addAction("com.elvara.action.refreshAttentionFriend");
		intentFilter.addAction("com.elvara.action.refreshFansFriend");
		registerReceiver(mReceiver, intentFilter);
		mResolver = getContentResolver();
		// initTopBarView also starts the first child, so it must run after mResolver is set,
		// because the count queries use it.
		initTopBarView();
		mCurrentActivity = 1;	
	}
	
	/**
	 * Inflates the tab box and the find-friend view with no parent, then adds them and the sort
	 * button to the right, center and left placeholders with wrap-content params. Tab labels take
	 * the form "label(count)". The normal tab starts disabled because FriendListActivity is the
	 * child started at the end.
	 */
	private void initTopBarView() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		View friend_group_but_view = LayoutInflater.from(mContext).inflate(R.layout.friend_button_box, null);
		View addFriendView = LayoutInflater.from(mContext).inflate(R.layout.find_friend_top_layout, null);
		mContainView = (LinearLayout) findViewById(R.id.containerBody);
		mSortBut = Common.getFunctionBut(mContext, R.string.friend_sort);
		mSortBut.setTextSize(11);
		mSortBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSortFriendDialog();
			}
		});
		mNormalFriendBut = (Button) friend_group_but_view.findViewById(R.id.normal_friend_but);
		mAttentionFriendBut = (Button) friend_group_but_view.findViewById(R.id.attention_friend_but);
		mFansFriendBut = (Button) friend_group_but_view.findViewById(R.id.fans_friend_but);
		mNormalFriendBut.setOnClickListener(mClickListener);
		// getNormalFriendNum adds 3 to the row count, so five matching rows appear as "(8)".
		mNormalFriendBut.setText(new StringBuilder(getString(R.string.friend_normal)).append("(").append(getNormalFriendNum()).append(")").toString());
		mNormalFriendBut.setEnabled(false);
		mAttentionFriendBut.setOnClickListener(mClickListener);
		mAttentionFriendBut.setText(new StringBuilder(getString(R.string.friend_attention)).append("(").append(getAttentionFriendNum()).append(")").toString());
		mFansFriendBut.setOnClickListener(mClickListener);
		mFansFriendBut.setText(new StringBuilder(getString(R.string.friend_fans)).append("(").append(getFansFriendNum()).append(")").toString());
		mFindFriend = (ImageButton) addFriendView.findViewById(R.id.go_find_friend_but);
		mFindFriend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FriendActivityGroup.this, FindFriendMainActivity.class);
				startActivity(intent);
			}
		});
		((LinearLayout) findViewById(R.id.add_rightView)).addView(addFriendView, lParams);
		((LinearLayout) findViewById(R.id.add_centerView)).addView(friend_group_but_view, lParams);
		((LinearLayout) findViewById(R.id.add_leftView)).addView(mSortBut, lParams);
		// The manager and the single shared mIntent must exist before localStartActivity runs,
		// because it reuses both on every tab switch.
		mLocalActivityManager = getLocalActivityManager();
		mIntent = new Intent();
		localStartActivity("FriendListActivity");
	}
	
	/**
	 * The null checks cover a broadcast that arrives before initTopBarView has assigned the
	 * buttons; the refresh methods write the count as given, with no +3 added.
	 */
	private void refreshNormalFriendNum(int num) {
		if (mNormalFriendBut != null) {
			mNormalFriendBut.setText(new StringBuilder(getString(R.string.friend_normal)).append("(").append(num).append(")").toString());
		}
	}
	
	private void refreshAttentionFriendNum(int num) {
		if (mAttentionFriendBut != null) {
			mAttentionFriendBut.setText(new StringBuilder(getString(R.string.friend_attention)).append("(").append(num).append(")").toString());
		}
	}
	
	private void refreshFansFriendNum(int num) {
		if (mFansFriendBut != null) {
			mFansFriendBut.setText(new StringBuilder(getString(R.string.friend_fans)).append("(").append(num).append(")").toString());
		}
	}
	
	/**
	 * Static nested class holding only a weak reference, so the registered receiver does not keep
	 * the activity group strongly reachable.
	 */
	private static class ActivityGroupNotificationReceiver extends BroadcastReceiver {

        private final WeakReference<FriendActivityGroup> mActivityGroup;

        ActivityGroupNotificationReceiver(Context context) {
            // The context must be a FriendActivityGroup; any other type fails the cast with a
            // ClassCastException.
            mActivityGroup = new WeakReference<FriendActivityGroup>((FriendActivityGroup) context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final FriendActivityGroup activityGroup = mActivityGroup.get();
            final String action = intent.getAction();
            // A missing count extra reads as 0, so the tab then shows "(0)".
            if (action.equals("com.elvara.action.refreshNormalFriend")) {
            	activityGroup.refreshNormalFriendNum(intent.getIntExtra("NormalFriendNum", 0));
            } else if (action.equals("com.elvara.action.refreshAttentionFriend")) {
            	activityGroup.refreshAttentionFriendNum(intent.getIntExtra("AttentionFriendNum", 0));
            } else if (action.equals("com.elvara.action.refreshFansFriend")) {
            	activityGroup.refreshFansFriendNum(intent.getIntExtra("FansFriendNum", 0));
            }
        }     
    }

	/**
	 * Each tab case enables the other two tabs and disables its own, so the disabled tab always
	 * marks the child on screen.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			
			case R.id.normal_friend_but:
				mSortBut.setEnabled(true);
				mSortBut.setTextColor(Color.WHITE);
				mAttentionFriendBut.setEnabled(true);
				mFansFriendBut.setEnabled(true);
				mNormalFriendBut.setEnabled(false);
				localStartActivity("FriendListActivity");
				mCurrentActivity = 1;
				break;

			case R.id.attention_friend_but:
				mSortBut.setEnabled(true);
				mSortBut.setTextColor(Color.WHITE);
				mNormalFriendBut.setEnabled(true);
				mFansFriendBut.setEnabled(true);
				mAttentionFriendBut.setEnabled(false);
				localStartActivity("AttentionFriendActivity");
				mCurrentActivity = 2;
				break;
				
			// On the fans tab, sorting stays enabled only when Common.isAvailableVipStatus reports
			// VIP status; otherwise the sort button is disabled and greyed with the unselected tab
			// color.
			case R.id.fans_friend_but:
				mNormalFriendBut.setEnabled(true);
				mAttentionFriendBut.setEnabled(true);
				mFansFriendBut.setEnabled(false);
				localStartActivity("AttentionMeActivity");
				mCurrentActivity = 3;
				if (Common.isAvailableVipStatus(mResolver)) {
					mSortBut.setEnabled(true);
					mSortBut.setTextColor(Color.WHITE);
				} else {
					mSortBut.setEnabled(false);
					mSortBut.setTextColor(getResources().getColor(R.color.main_tab_unselect));
				}
				break;
			default:
				break;
			}			
		}
	};
	
	/**
	 * Clears the container, points the shared intent at the child class that matches the name
	 * (compared ignoring case), and starts it under that name as its id. It then adds the returned
	 * window's decor view to the container. AttentionMeActivity gets no extra put here, but
	 * because mIntent is reused, an isFromGroupActivity extra set on an earlier switch is still
	 * present.
	 */
	private void localStartActivity(String activityName) {
		mContainView.removeAllViews();
		if (activityName.equalsIgnoreCase("FriendListActivity")) {
			mIntent.setClass(this, FriendListActivity.class);
			mIntent.putExtra("isFromGroupActivity", true);
		} else if (activityName.equalsIgnoreCase("AttentionFriendActivity")) {
			mIntent.setClass(this, AttentionFriendActivity.class);
			mIntent.putExtra("isFromGroupActivity", true);
		} else if (activityName.equalsIgnoreCase("AttentionMeActivity")) {
			mIntent.setClass(this, AttentionMeActivity.class);
		}
        mWindow = mLocalActivityManager.startActivity(activityName, mIntent);
        activityView = mWindow.getDecorView();
        mContainView.addView(activityView);
	}
	
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
	}

	/**
	 * The menu key opens the current child's options menu and then continues to the default
	 * handling at the end. The back key finishes the whole group and consumes the event.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			getLocalActivityManager().getCurrentActivity().openOptionsMenu();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
	}
	
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; the receiver is removed before the
		// group is torn down.
		unregisterReceiver(mReceiver);
		super.onDestroy();
		Log.v(TAG, "onDestroy()");		
	}
	
	public Activity getCurrentActivity(){
		return super.getCurrentActivity();
	}
	
	/**
	 * Counts friends that have a display name, mobile number or vid, are not blacklisted and are
	 * not ID_SPECIAL_FRIEND. Only the row count is used, and the sort order has no effect on it.
	 * The cursor is closed before the count is returned with 3 added.
	 */
	private int getNormalFriendNum() {
		int num = 0;
		String whereStr = "friendType in(?,?) and (length(" + ChatFriend.DISPLAY_NAME + ")>0 or length(" + ChatFriend.MOBILE
			+ ")>0 or length(chat_friend.vid)>0) and " + ChatFriend.IS_BLACK + "= 0 and "
            + ChatFriend.CONTACT_ID + " != " + ID_SPECIAL_FRIEND;
		Cursor cursor = mResolver.query(ChatFriend.URI_CHATFRIEND, ChatFriend.FRIEND_PROFILE_PROJECTIONS, whereStr, new String[] { "0" },
			ChatFriend.CONTACT_ID + " ASC");
		num = cursor.getCount();
		cursor.close();
		return num + 3;
	}
	
	/**
	 * Counts rows whose attention column equals ATTENTION_STATUS and closes the cursor; the
	 * ordering does not change the count.
	 */
	private int getAttentionFriendNum() {
		int num = 0;
		Cursor cursor = mResolver.query(ChatFriend.URI_CHATFRIEND, ChatFriend.FRIEND_PROFILE_PROJECTIONS, ChatFriend.ATTENTION + " = " 
				+ ChatFriend.ATTENTION_STATUS, null, ChatFriend.ATTENTION_TIME + " DESC");
		num = cursor.getCount();
		cursor.close();
		return num;
	}
	
	/**
	 * Counts rows whose concerned column equals CONCERNED_STATUS; the fans tab label uses this
	 * count.
	 */
	private int getFansFriendNum() {
		int num = 0;
		Cursor cursor = mResolver.query(ChatFriend.URI_CHATFRIEND, ChatFriend.FRIEND_PROFILE_PROJECTIONS, ChatFriend.CONCERNED + " = " 
				+ ChatFriend.CONCERNED_STATUS, null, ChatFriend.ATTENTION_TIME + " DESC");
		num = cursor.getCount();
		cursor.close();
		return num;
	}
	
	/**
	 * Results arrive at the group, so each known request code is passed to handleActivityResult on
	 * the current child. That child must be the matching type, or the cast throws.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FRIEND_LIST_LOGOUT) {
			FriendListActivity activit = (FriendListActivity) getLocalActivityManager().getCurrentActivity();
			activit.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == ATTENTION_FRIEND_LOGOUT) {
			AttentionFriendActivity activit = (AttentionFriendActivity) getLocalActivityManager().getCurrentActivity();
			activit.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == FANS_FRIEND_LOGOUT) {
			AttentionMeActivity activit = (AttentionMeActivity) getLocalActivityManager().getCurrentActivity();
			activit.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Dismisses any dialog still open before building a new one with the three sort options. The
	 * "no" callback does nothing. A chosen item is mapped to its sort code and the dialog is then
	 * dismissed.
	 */
	private void showSortFriendDialog() {
		int itemArray[] = new int[] { R.string.position_distance, R.string.login_time, R.string.add_sort_order };
		if (mContextMenuDialog != null) {
            mContextMenuDialog.dismiss();
        }
		mContextMenuDialog = new CustomizedContextMenuDialog(mContext, R.drawable.define_appear_icon,
				getString(R.string.change_sort_way), itemArray,
				new CustomizedContextMenuDialog.ContextOnClickNoListener() {
					public void onContextClickNo() {}
				});
		if (mContextMenuDialog != null) {
			mContextMenuDialog.show();
		}
		mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					executeSortRefresh(SORT_FRIEND_BY_DISTANCE);
					break;
				case 1:
					executeSortRefresh(SORT_FRIEND_BY_LOGIN_TIME);
					break;
				case 2:
					executeSortRefresh(SORT_FRIEND_BY_ADD_ORDER);
					break;
				default:
					break;
				}
				mContextMenuDialog.dismiss();
			}
		});
	}
	
	/**
	 * Chooses the cast from mCurrentActivity, not from the child's runtime type, so it relies on
	 * the tab listener having set both together. For example, after the attention tab is clicked,
	 * mCurrentActivity is 2 and the current child is an AttentionFriendActivity.
	 */
	private void executeSortRefresh(int sortcondition) {
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        switch (mCurrentActivity) {
		case 1:
			FriendListActivity friendListActivity = (FriendListActivity) currentActivity;
			friendListActivity.withConditionRefreshView(sortcondition);
			break;
		case 2:
			AttentionFriendActivity attentionFriendActivity = (AttentionFriendActivity) currentActivity;
			attentionFriendActivity.withConditionRefreshView(sortcondition);
			break;
		case 3:
			AttentionMeActivity attentionMeActivity = (AttentionMeActivity) currentActivity;
			attentionMeActivity.withConditionRefreshView(sortcondition);
			break;
		default:
			break;
		}
    }
	
}
