package com.elvara.android.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.aidl.IRemoteService;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.service.TalkService;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;

/**
 * The main screen: five tabs, in the order every _mCurrentTab use relies on. 0 nearby
 * (AroundFriendActivity), 1 recent chats and notices (NoticesActivityGroup), 2 friends
 * (FriendActivityGroup), 3 square (SquareTabActivity), 4 my profile (MyProfileActivity).
 * Callers pick the tab by setting _mCurrentTab before starting this activity; onResume applies
 * it. The tab of chats and notices carries the unread badge and the profile tab the
 * "profile not complete" badge, both redrawn on the app's broadcasts.
 */
public class MainTabActivity extends TabActivity {

    private static final String TAG = "MainTabActivity";

    private static final int TAB_AROUND = 0;
    private static final int TAB_NOTICES = 1;
    private static final int TAB_MY_PROFILE = 4;

    /**
     * Tab shown when this activity resumes. Callers set it before startActivity; switching tabs
     * keeps it equal to the tab on screen.
     */
    public static int _mCurrentTab = TAB_AROUND;

    /** True from onCreate to onDestroy: screens that may be opened alone check it on Back. */
    public static boolean mMainStart = false;

    /** Same life span as mMainStart; read by the other version's chat screen. */
    public static boolean isRunning = false;

    /** True while this activity is resumed; a chat screen clears it when it opens. */
    public static boolean isInFront = false;

    /**
     * When true, onResume returns to the tab in _mCurrentTab. MyProfileActivity clears it while
     * its camera-to-crop round trip is pending and sets it again afterwards.
     */
    public static boolean backLocation = true;

    private TabHost mTabHost;
    private TabWidget mTabWidget;
    private BadgeReceiver mBadgeReceiver;

    private IRemoteService mRemoteService;
    private boolean mIsBound;
    /** USER_ACCESS_MAIN (111) goes to the service once per instance, on the first connection. */
    private boolean mAccessMainSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_tab);
        mMainStart = true;
        isRunning = true;

        mTabHost = getTabHost();
        mTabWidget = getTabWidget();
        addTab("around", R.string.tab_near, R.drawable.main_tab_icon_selector_nearby, AroundFriendActivity.class);
        addTab("notices", R.string.tab_chat, R.drawable.main_tab_icon_selector_chat, NoticesActivityGroup.class);
        addTab("friend", R.string.tab_friend, R.drawable.main_tab_icon_selector_friend, FriendActivityGroup.class);
        addTab("square", R.string.square, R.drawable.main_tab_icon_selector_mysquare, SquareTabActivity.class);
        addTab("myprofile", R.string.my_space, R.drawable.main_tab_icon_selector_myprofile, MyProfileActivity.class);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                _mCurrentTab = mTabHost.getCurrentTab();
            }
        });

        mBadgeReceiver = new BadgeReceiver(this);
        IntentFilter filter = new IntentFilter("com.elvara.action.unreadbleMsg");
        filter.addAction("com.elvara.action.unreadNotiMsg");
        filter.addAction("com.elvara.action.infoimperfect");
        registerReceiver(mBadgeReceiver, filter);
    }

    private void addTab(String tag, int titleRes, int iconRes, Class<?> activityClass) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.tab_main_item_view, mTabWidget, false);
        ((ImageView) indicator.findViewById(R.id.iv_tabIcon)).setImageResource(iconRes);
        ((TextView) indicator.findViewById(R.id.tv_tabTitle)).setText(titleRes);
        indicator.findViewById(R.id.layout_tab_notification).setVisibility(View.GONE);

        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(indicator);
        spec.setContent(new Intent(this, activityClass));
        mTabHost.addTab(spec);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume, tab:" + _mCurrentTab + ", backLocation:" + backLocation);
        isInFront = true;
        if (backLocation) {
            mTabHost.setCurrentTab(_mCurrentTab);
        }
        refreshUnreadBadge();
        refreshInfoImperfectBadge();
        doBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        doUnbindService();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (mBadgeReceiver != null) {
            unregisterReceiver(mBadgeReceiver);
            mBadgeReceiver = null;
        }
        mMainStart = false;
        isRunning = false;
        isInFront = false;
        super.onDestroy();
    }

    /**
     * Unread chat messages plus unread notices on the chats-and-notices tab; 100 or more shows
     * "N".
     */
    private void refreshUnreadBadge() {
        ContentResolver resolver = getContentResolver();
        int count = ChatFriend.getUnreadbleChatMsg(resolver)
                + NotificationMsg.getSomeTypeUnReadNotiMsgCount(resolver, Common.isAvailableVipStatus(resolver));
        View badge = mTabWidget.getChildTabViewAt(TAB_NOTICES).findViewById(R.id.layout_tab_notification);
        if (count > 0) {
            ((TextView) badge.findViewById(R.id.tv_tab_notification)).setText(count >= 100 ? "N" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * The profile tab is marked while KKPreferenceManager holds the "profile not complete" status
     * that MyProfileActivity keeps.
     */
    private void refreshInfoImperfectBadge() {
        View badge = mTabWidget.getChildTabViewAt(TAB_MY_PROFILE).findViewById(R.id.layout_tab_notification);
        if (KKPreferenceManager.getInfoIntegrityStatus()) {
            TextView badgeText = (TextView) badge.findViewById(R.id.tv_tab_notification);
            badgeText.setText("");
            badgeText.setBackgroundResource(R.drawable.imperfect_icon);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * This activity is not a BaseActivity, so it binds to the service on its own, only to send the
     * two commands that belong to the main screen. It registers no callback: the tab on screen
     * keeps receiving the service's messages.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRemoteService = IRemoteService.Stub.asInterface(service);
            if (!mAccessMainSent) {
                mAccessMainSent = true;
                sendMessageToService(111);
            }
            sendMessageToService(1275);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRemoteService = null;
        }
    };

    private void sendMessageToService(int command) {
        if (mRemoteService != null) {
            try {
                mRemoteService.sendMessageToService(command, null);
            } catch (RemoteException e) {
                Log.d(TAG, "send msg to service exception", e);
            }
        }
    }

    private void doBindService() {
        if (!mIsBound) {
            getApplicationContext().bindService(new Intent(this, TalkService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mRemoteService = null;
        }
    }

    private static class BadgeReceiver extends BroadcastReceiver {

        private final WeakReference<MainTabActivity> mActivity;

        BadgeReceiver(MainTabActivity activity) {
            mActivity = new WeakReference<MainTabActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainTabActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if ("com.elvara.action.infoimperfect".equals(intent.getAction())) {
                activity.refreshInfoImperfectBadge();
            } else {
                activity.refreshUnreadBadge();
            }
        }
    }
}
