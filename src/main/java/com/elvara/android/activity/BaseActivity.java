/*
 * Serves as the common base for the app's screens: it starts and binds the chat service over AIDL,
 * relays the service's messages to the main thread, and runs the top, bottom and popup advert
 * bars. Service calls arrive on a binder thread in mRemoteServiceCallback and are posted to
 * mHandler, which hands them to handleServiceMessage. Adverts are read from the content resolver
 * by this screen's action name and shown through a lazily built AdShowManage. Clicking or closing
 * an advert opens a target screen, marks the stored message invalid and reports back through the
 * service. A small timer lets subclasses detect a command reply that never arrives.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.aidl.IMemoryAccessor;
import com.elvara.android.aidl.IRemoteService;
import com.elvara.android.aidl.IRemoteServiceCallback;
import com.elvara.android.data.AdMessage;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Profile;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.AdShowManage;
import com.elvara.android.helper.AdShowManage.AdClickListener;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedAlertDialog.OnClickYesListener;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.WaitProgressDialog;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.service.TalkService;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.model.SystemPushReturn;
import com.elvara.im.protocol.req.GetProfileRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.SystemPushReturnRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses customise it through getActionName, isShowAdNeeded, initAdTopView, refreshAdTobView,
 * onServiceConnectedCallback and handleServiceMessage; every other method here works unchanged for
 * them.
 */
public abstract class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    /**
     * Message codes for mHandler; they only need to differ from each other so handleMessage can
     * tell a service relay from a bottom-bar refresh.
     */
    private static final int HANDLE_SERVICE_MSG = 5;
    private static final int REFRESH_ADDOWNBAR_VIEW = 4;

    public static final int FINDRESULT_NETWORK_ERROR = 2;

    /**
     * 结束Activty的广播动作.
     */
    public static final String ACTION_FINISH_ACTIVITY = "com.elvara.action.finishactivity";

    /**
     * Every dialog shown through showAndManageDialog lands here, and onDestroy dismisses and
     * clears the whole list so no dialog outlives the window.
     */
    protected final ArrayList<Dialog> mManagedDialogs = new ArrayList<Dialog>();

    /**
     * Handler used only for the command-reply timeout. Because nothing else posts to it,
     * removeCallbacksAndMessages(null) cancels exactly that timer.
     */
    protected Handler mCommandRequestHandler = new Handler();

    /**
     * Created lazily by initAdView the first time an advert is shown, so it stays null on screens
     * that never show one; every use checks for null first.
     */
    protected AdShowManage mAdShowManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; a subclass that skips super.onCreate
     * leaves it null, and onDestroy then skips the unregister.
     */
    private BroadcastReceiver mFinishReceiver;

    /**
     * Set in onStart only when no other BaseActivity is started, and consumed once by
     * onServiceConnectedCallback, which sends command 4001 and clears it.
     */
    private boolean foreground = false;
    /**
     * Makes the server-list fetch in onServiceConnected run only on this instance's first
     * connection; later reconnections only re-register the callback.
     */
    private boolean isInited;

    /** The screenWidth */
    protected int mScreenWidth;

    /** The screenHeight */
    protected int mScreenHeight;

    /**
     * Holds one of the three CMD_RESP_STATUS values below: WAITING (-1) after
     * scheduleCommandResponse, DELAYED (1) once the timer fired first, DEFAULT (0) otherwise.
     */
    private int mGotCommandResposne = 0;
    private static final int CMD_RESP_STATUS_WAITING = -1;
    private static final int CMD_RESP_STATUS_DELAYED = 1;
    private static final int CMD_RESP_STATUS_DEFAULT = 0;

    /**
     * Static count shared by all subclasses: onStart adds one, onStop subtracts one and clamps at
     * zero, so it counts started screens across the app.
     */
    private static int activityNum = 0;

    /**
     * Maps an ActionName key to a fully qualified activity class name. Only the keys put in the
     * static block below have entries; looking up any other key, such as FRIENDS_ACTION or
     * RECENT_CHAT_LIST, yields null.
     */
    public static final Map<String, String> actionMap;

    /**
     * String keys carried in an advert's enterAction and returned by getActionName; adOnClick
     * matches enterAction against them, handling some keys itself and sending the rest through
     * actionMap.
     */
    public static final class ActionName {
        /** 查看周边的人. */
        public static final String LBS_ACTION = "lbs";

        /** 完善个人资料. */
        public static final String PROFILE_ACTION = "profile";

        /** 其他应用. */
        public static final String APPS_ACTION = "apps";

        /** 牛逼动态. */
        public static final String BUZZ_ACTION = "buzz";

        /** 商品界面. */
        public static final String POINTS_ACTION = "points";

        /** 邀请好友. */
        public static final String INVITE_ACTION = "invite";

        /** 设置界面. */
        public static final String CONFIG_ACTION = "config";

        /** 偷窥过我的界面. */
        public static final String CHECKOUTME_ACTION = "checkoutme";

        /** 我关注的人. */
        public static final String HOSTLIST = "hostlist";
        
        /** 好友列表. */
        public static final String FRIENDS_ACTION= "friends";

        /** 我关注过的人. */
        public static final String MYFOCUS_ACTION = "myfocus";

        /** 发表评论的界面 */
        public static final String PUBLISHCOMMENT_ACTION = "publishcomment";

        /**
         * Mapped in actionMap to UserProfileActivity.
         */
        public static final String USERPROFILEACTION = "userprofile";

        /**
         * Has no actionMap entry and no branch in adOnClick, so an advert whose enterAction is
         * this key opens nothing but is still marked invalid.
         */
        public static final String URLLINK = "urllink";

        /**
         * Mapped in actionMap to WebAppActivity.
         */
        public static final String WEB_APP = "webapp";

        public static final String NEW_PAIR_CHAT = "newpairchat";

        public static final String MYFRIEND = "myfriend";
        
        /**最近聊天列表 "recentchat"**/
        public static final String RECENT_CHAT_LIST = "recentchat";
        /**
         * Has no actionMap entry, so getActionClassName returns null for it.
         */
        public static final String UPDATEGROUP = "updategroup";
     

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the activity joins the application's list before anything can fail, and
        // the matching remove happens in onDestroy. The screen size is cached here once and not
        // refreshed later, for example after a rotation.
        super.onCreate(savedInstanceState);
        KKApplication instance = (KKApplication) getApplication();
        instance.add(this);
        mScreenWidth = getScreenW();
        mScreenHeight = getScreenH();
        Global.startTalkService(this, 4);
        // Clears the notification whose id the launching intent carries in "notification_id";
        // without that extra the id passed is -1.
        cancelNotification(getIntent());
        initRegisterListener();
    }

    /**
     * Adds nothing to the framework behaviour; binding is left to subclasses through
     * startBindService.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initRegisterListener() {
        // The receiver keeps only a weak reference to this activity, so the registration, which
        // lasts until onDestroy, does not by itself hold the activity in memory.
        mFinishReceiver = new FinishActivityReceiver(this);
        IntentFilter finishIntentFilter = new IntentFilter(ACTION_FINISH_ACTIVITY);
        registerReceiver(mFinishReceiver, finishIntentFilter);
    }

    /**
     * A single-top relaunch delivers a new intent here instead of through onCreate, so the
     * notification it names has to be cancelled here as well.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        cancelNotification(intent);
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    private void cancelNotification(Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationid = intent.getIntExtra("notification_id", -1);
        mNotificationManager.cancel(notificationid);
    }

    /**
     * actionName must be a fully qualified class name in this package, as found in actionMap.
     * setFlags replaces any flags with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top of
     * the task is reused. An unknown class is logged instead of crashing.
     */
    protected void startIntent(String actionName, Bundle mData) {
        try {
            Intent intent = new Intent();
            intent.setClassName(this, actionName);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "the enter action equivalents activity not found ------> " + actionName);
        }
    }

    /**
     * The binding made here lasts until onPause, which always unbinds; a subclass that needs the
     * service after resuming has to bind again.
     */
    protected void startBindService() {
        doBindService();
    }

    /** The installed skin package whose resources the chosen skin brings; null for the built-in skin. */
    protected static Context mSkinContext;

    public void setSkinContext(Context skinContext) {
        mSkinContext = skinContext;
    }

    @Override
    protected void onDestroy() {
        // Dismisses through dismissDialog, which ignores closed dialogs and swallows errors, so
        // one failing dialog cannot stop the loop or the rest of onDestroy.
        for (Dialog dialog : mManagedDialogs) {
            dismissDialog(dialog);
        }
        mManagedDialogs.clear();
        // Drops any pending command timeout and queued service messages so no delayed action or UI
        // refresh runs against a destroyed activity.
        if (mCommandRequestHandler != null) {
            mCommandRequestHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
        super.onDestroy();
        // Removed only after super.onDestroy, mirroring the add in onCreate.
        KKApplication instance = (KKApplication) getApplication();
        instance.remove(this);

        System.gc();
        Log.d(TAG, "BaseActivity onDestroy()");
    }

    /**
     * Walks the tree depth first, detaching each background drawable's callback so the drawable no
     * longer refers back to its view. AdapterView children are left in place because AdapterView
     * rejects removeAllViews with an UnsupportedOperationException.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) view.getBackground().setCallback(null);

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            if (!(view instanceof AdapterView<?>)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding here unregisters the callback first, so a paused screen stops receiving
        // service messages.
        doUnbindService();
        // Tells the ad manager the current advert closed on its own, not by the user, without
        // removing the bar's view.
        if (mAdShowManager != null) {
            mAdShowManager.autoAdOnCloseNotCloseView();
        }
        System.gc();
        Log.d(TAG, "BaseActivity onPause()");
    }

    /**
     * Drops the stored up-bar advert data held by the ad manager; does nothing if no advert was
     * ever shown.
     */
    protected void clearHeadAdvertView() {
        if (mAdShowManager != null) {
            mAdShowManager.clearData(AdMessage.TYPE_UP_BAR);
        }
    }

    /**
     * Recording dialogs being managed by the parent activity and display them.
     */
    protected void showAndManageDialog(Dialog dialog) {
        // The list is locked while adding; a dialog passed twice appears twice, which is harmless
        // because dismissal skips dialogs that are no longer showing.
        synchronized (mManagedDialogs) {
            mManagedDialogs.add(dialog);
        }

        // Skipping show on an already visible dialog lets callers reuse one dialog instance, as
        // showProgressDialog does.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Single alert slot shared by showErrorTip, showConfirmInfo and the popup quit message; each
     * new alert dismisses the previous one first, so these three never stack. Replaced alerts stay
     * in mManagedDialogs until onDestroy.
     */
    private CustomizedAlertDialog mDefineAlertDialog;

    /**
     * Shows errorTip under the error title; the yes listener does no work of its own.
     */
    protected void showErrorTip(String errorTip) {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon, getString(R.string.title_error), errorTip,
                new OnClickYesListener() {

                    @Override
                    public void onClickYes() {

                    }
                }, null);

        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Same flow as showErrorTip, with the info title instead of the error title.
     */
    protected void showConfirmInfo(String confirmInfo) {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon, getString(R.string.title_info), confirmInfo,
                new OnClickYesListener() {

                    @Override
                    public void onClickYes() {

                    }
                }, null);

        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Ignore exceptions thrown while dismissing a dialog.
     */
    protected void dismissDialog(Dialog dialog) {
        try {
            // Null or already closed dialogs are skipped, so onDestroy can pass every managed
            // dialog without checking each one.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "Ignoring exception while dismissing dialog: " + e.toString());
        }
    }

    /**
     * 处理来自服务的消息以及底部广告栏的刷新.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Posted after a bottom advert is dismissed: the footer is hidden and the next stored
            // bottom advert is loaded for this screen.
            case REFRESH_ADDOWNBAR_VIEW:
                if (mAdShowManager != null) {
                    mAdShowManager.hideFooter();
                    showDownAdMessage();
                }
                break;
            case HANDLE_SERVICE_MSG:
                // arg1 carries the service's command code and obj the payload already decoded by
                // Global.resolveMessageData, or null if the service sent no bundle.
                int command = msg.arg1;
                Object obj = msg.obj;
                handleServiceMessage(command, obj);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Runs on the main thread. Subclasses that override it must call super to keep the login,
     * advert and pass-through handling below.
     */
    protected void handleServiceMessage(int command, Object msgData) {

        switch (command) {

        // The order matters: this screen finishes, the others are closed, the unauthorised flag is
        // set, and only then does the login screen start.
        case 129: {// 通知客户端退出到登录界面
            finish();

            Common.killAllActivity(this);
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            Global.setUnAuthorizedStatus(true);
            this.startActivity(intent);
            break;
        }

        /**
         * 显示popbar广告
         */
        case 1295:
            showPopbarAdMessage();
            break;
        /**
         * 显示头部广告
         */
        case 1293:
            if (mAdShowManager != null) {

                // Asks the manager to replace its header message with one targeted at this screen.
                // On success a running header timer is cancelled and the shared rotation position
                // reset to 0 so the new list starts from its first entry.
                if (mAdShowManager.overrideAdHeaderMessage(this, getActionName())) {
                    if (mAdShowManager.headViewIsShowing()) {
                        mAdShowManager.cancelHeaderTimer();
                    }
                    AdShowManage.mGlobalAdvertCurrentPosition = 0;
                    showTopAdMessage();
                } else {
                    Log.d(TAG, "override ad Head msg fails !!!!");
                    mAdShowManager.clearData(AdMessage.TYPE_UP_BAR);
                    refreshAdTobView();
                }
            } else {
                // With no manager yet, showTopAdView builds one if any up-bar message is stored.
                showTopAdMessage();
            }
            break;

        /**
         * 显示底部广告
         */
        case 1294:
            if (mAdShowManager != null) {
                Log.d(TAG, "PUSH_AD_MESSAGE_DOWN");
                // Whether or not the footer message was replaced, the bottom bar is reloaded; only
                // a successful replacement cancels the running footer timer first.
                if (mAdShowManager.overrideAdFooterMessage(this, getActionName())) {
                    if (mAdShowManager.footerViewIsShowing()) {
                        mAdShowManager.cancelFooterTimer();
                    }
                }
                showDownAdMessage();
            } else {
                showDownAdMessage();
            }
            break;

        /**
         * 重置透传状态.
         */
        case 1292:
            // Clears all three pieces of static pass-through state, the reverse of what the
            // pass-through branch in adOnClick sets.
            PassThroughInfo.setPassThroughing(false);
            PassThroughInfo.setpassThroughDiff(false);
            PassThroughInfo.setmCurrentPassInfo(null);
            break;
        case 162:
            // Both 162 and 1621 route to chatShowAdDownView: 162 carries a SimpleChatMsg and
            // passes false for isSendMsg, 1621 carries the bare message type and passes true.
            if (msgData != null) {
                SimpleChatMsg msg = (SimpleChatMsg) msgData;
                chatShowAdDownView(false, msg.msgType);

            }
            break;
        case 1621:
            if (msgData != null) {
                Integer msgType = (Integer) msgData;
                chatShowAdDownView(true, msgType);
            }
            break;
        // The payload is a string resource id; the text is wrapped in an internal advert and shown
        // directly, without being written to the store first.
        case 1237: {
            // 在底部显示给定的提示文字
            int resId = (Integer) msgData;
            showDownAdView(AdMessage.getTxtCommentInternalAdmessage(this, resId, null, null));
            break;
        }
        default:
            break;
        }
    }

    /**
     * Picks a status string by message type and direction and stores it as a bottom-bar advert.
     * Types 20 and 30 share one pair of strings, 21 and 31 another, 22 and 32 a third; for example
     * type 31 with isSendMsg true gives msg_dynamic_img_ing. Any other type leaves textResId at 0
     * and nothing happens.
     */
    private void chatShowAdDownView(boolean isSendMsg, int msgType) {
        Log.v(TAG, "chat show ad Down, msgType : " + msgType);
        int textResId = 0;
        switch (msgType) {
        case 20:
        case 30:

            textResId = isSendMsg ? R.string.msg_dynamic_txt_ing : R.string.msg_dynamic_txt_success;
            break;
        case 21:
        case 31:
            textResId = isSendMsg ? R.string.msg_dynamic_img_ing : R.string.msg_dynamic_img_success;
            break;
        case 22:
        case 32:
            textResId = isSendMsg ? R.string.msg_dynamic_voice_ing : R.string.msg_dynamic_voice_success;
            break;
        default:
            break;
        }

        // The message is written to the store in every case, but the footer is only reloaded when
        // it is not already showing, so a visible advert is not interrupted.
        if (textResId > 0) {
            AdMessage localAdmessage = AdMessage.getTxtCommentInternalAdmessage(this, textResId, null, null);
            localAdmessage.updateAdmessage(getContentResolver());
            if (mAdShowManager != null) {
                if (!mAdShowManager.footerViewIsShowing()) {
                    showDownAdMessage();
                }
            } else {
                showDownAdMessage();
            }
        }
    }

    /**
     * One progress dialog per activity, built with the context of the first call and reused by
     * every later call.
     */
    protected WaitProgressDialog mProgressDialog;

    /**
     * The dialog is shown before the cancel listener and text are applied, so they take effect on
     * the visible dialog. A msgResid of 0 or less keeps whatever text it showed before, and a null
     * listener leaves the old one in place.
     */
    protected void showProgressDialog(Context context, int msgResid, OnCancelListener cancelListener, boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = new WaitProgressDialog(context);
        }

        mProgressDialog.setCancelable(cancelable);
        showAndManageDialog(mProgressDialog);

        if (cancelListener != null) {
            mProgressDialog.setOnCancelListener(cancelListener);
        }

        if (msgResid > 0) {
            mProgressDialog.setContent(msgResid);
        }
    }

    /**
     * Forwards the cancel to the service with type 3; when the service is not bound the request is
     * dropped silently.
     */
    public void cancelRequestCommand(RequestCommand command) {
        sendMessage2Service(1264, 3, command);
    }

    /**
     * Returns a warning only when the active network is mobile and its extra info equals "cmwap"
     * ignoring case; with no active network, any other type or any other extra info it returns
     * null.
     */
    protected String getCmwapNetworkWarn() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            if ("cmwap".equalsIgnoreCase(networkinfo.getExtraInfo())) {
                return getString(R.string.using_wap_network);
            }
        }

        return null;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart,activityNum:" + activityNum);
        super.onStart();
        // foreground turns true only on the move from zero started screens to one. For example,
        // with A started (0 to 1) A is flagged; when A opens B, B.onStart sees 1 and B stays
        // unflagged, and only afterwards does A.onStop bring the count back to 1.
        if (activityNum == 0) {
            foreground = true;
        }
        activityNum++;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop,activityNum:" + activityNum);
        super.onStop();
        activityNum--;
        // The clamp keeps the count from going negative should onStop ever run more often than
        // onStart.
        if (activityNum < 0) {
            activityNum = 0;
        }

        Log.d(TAG, "BaseActivity onStop()");
    }

    /**
     * A non-null payload is packed with its type by Global.buildMessageData; a null payload sends
     * a null bundle. While unbound, mRemoteService is null and the message is dropped; a
     * RemoteException is only logged.
     */
    public void sendMessage2Service(int command, int type, Object msgData) {
        Bundle data = null;
        if (msgData != null) {
            data = Global.buildMessageData(type, msgData);
        }

        if (mRemoteService != null) {
            try {
                mRemoteService.sendMessageToService(command, data);
            } catch (RemoteException e) {
                Log.d(TAG, "send msg to service exception", e);
            }
        }
    }

    /**
     * Follows the same rule as sendMessage2Service: nothing is sent while the service is unbound,
     * and remote errors are logged.
     */
    public void putIqCommand(int IqId, String[] PU) {
        if (mRemoteService != null) {
            try {
                mRemoteService.putIqCommand(IqId, PU);
            } catch (RemoteException e) {
                Log.d(TAG, "putIQCommand RemoteException", e);
            }
        }
    }

    /**
     * Called by the service on a binder thread. Apart from sendMessageToClient and
     * registerMemoryAccessor, each method just answers from the static state of IqIdSynchronizer.
     */
    private IRemoteServiceCallback mRemoteServiceCallback = new IRemoteServiceCallback.Stub() {

        @Override
        public void sendMessageToClient(int command, Bundle data) throws RemoteException {
            Object msgData = null;
            if (data != null) {
                msgData = Global.resolveMessageData(data);
            }

            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_SERVICE_MSG, command, 0, msgData));
        }

        @Override
        public int getLastestRegIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_REG_IQID;
        }

        @Override
        public int getLastestQuickRegIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_QUICKREG_IQID;
        }

        @Override
        public int getLastestComLogin2IqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_COMLOGIN2_IQID;
        }

        @Override
        public int getLastestQueryUpdatesIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_QUERY_UPDATES;
        }

        @Override
        public int getLastestFetchUserProfileIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_FETCH_USER_PROFILE;
        }

        @Override
        public int getLastestGetInfoIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_GET_INFO;
        }

        @Override
        public int getLastestCommentQueryIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_COMMENT_QUERY;
        }

        @Override
        public int getLastestGetPhotoIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_GET_PHOTO;
        }

        @Override
        public int getLastestGetSendGroupPreViewIqId() throws RemoteException {
            return IqIdSynchronizer.LASTEST_GET_SENDGROUP_PREVIEW;
        }

        @Override
        public boolean isQuickRegisterTimeout() throws RemoteException {
            return IqIdSynchronizer.isQuickRegisterTimeout();
        }

        @Override
        public boolean isModefyPasswordTimeout() throws RemoteException {
            return IqIdSynchronizer.isModefyPasswordTimeout();
        }

        @Override
        public boolean isLoginTimeout() throws RemoteException {
            return IqIdSynchronizer.isLoginTimeout();
        }

        @Override
        public void resetQuickRegisterStatus() throws RemoteException {
            IqIdSynchronizer.resetQuickRegisterStatus();
        }

        @Override
        public void resetModefyPasswordStatus() throws RemoteException {
            IqIdSynchronizer.resetModefyPasswordStatus();
        }

        @Override
        public void resetLoginStatus() throws RemoteException {
            IqIdSynchronizer.resetLoginStatus();
        }

        // Keeps the accessor the service hands over in mMemoryAccesor for subclasses; it is never
        // cleared here.
        @Override
        public void registerMemoryAccessor(IMemoryAccessor memoryAccessor) throws RemoteException {
            mMemoryAccesor = memoryAccessor;
        }

    };

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; every call through it
     * checks for null first.
     */
    protected IRemoteService mRemoteService;
    protected IMemoryAccessor mMemoryAccesor;

    /**
     * ServiceConnection callbacks arrive on the main thread, so onServiceConnectedCallback may
     * update the UI directly.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Connected to KK service");
            }
            mRemoteService = IRemoteService.Stub.asInterface(service);

            // Register callback of connection, so that we could receive
            // messages from chat service.
            try {
                // The callback is registered before anything else so service messages flow even if
                // the server-list fetch below fails.
                mRemoteService.registerCallback(mRemoteServiceCallback);
                if (!isInited) {
                    isInited = true;

                    Bundle serverBundle = mRemoteService.fetchRemoteHttpServer();
                    Bundle remotePhotoServer = mRemoteService.fetchRemotePhotoServer();
                    // The fetched lists replace the static ServerAddress lists only when
                    // non-empty, so an empty answer keeps the addresses already in use.
                    ArrayList<String> servers = serverBundle.getStringArrayList("httpserver");
                    ArrayList<String> photoServers = remotePhotoServer.getStringArrayList("photoserver");
                    if (servers != null && servers.size() > 0) {
                        ServerAddress.REMOTE_HTTP_SERVER = servers;
                    }
                    if (photoServers != null && photoServers.size() > 0) {
                        ServerAddress.REMOTE_PHOTO_SERVER = photoServers;
                    }
                }
            } catch (RemoteException e) {
                Log.d(TAG, "register remote service callback exception", e);
            }

            // Runs even when the remote calls above threw, so adverts are still loaded from the
            // local store.
            onServiceConnectedCallback();
        }

        // Only the proxy is cleared; mIsBound stays true, so the next doUnbindService still
        // releases the binding.
        public void onServiceDisconnected(ComponentName className) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Disconnected to KK service");
            }
            mRemoteService = null;
        }

    };

    /**
     * @return If all the data which relative to show advert is load. The advert
     *         view will be show.
     */
    protected boolean isShowAdNeeded() {
        // The base class always allows adverts; a subclass returns false to keep
        // onServiceConnectedCallback from showing them on connect.
        return true;
    }

    /**
     * On connect, all three advert kinds are loaded from the store, then command 4001 is sent at
     * most once per foreground flag.
     */
    protected void onServiceConnectedCallback() {
        if (isShowAdNeeded()) {
            showTopAdMessage();
            showDownAdMessage();
            showPopbarAdMessage();
        }
        if (foreground) {
            sendMessage2Service(4001, 0, null);
            foreground = false;
        }
    }

    void doBindService() {
        Log.d(TAG, "doBindService");
        // Binds through the application context, and doUnbindService unbinds through the same
        // context, which Android requires. BIND_AUTO_CREATE creates the service if needed.
        // mIsBound turns true now, although onServiceConnected arrives later.
        getApplicationContext().bindService(new Intent(this, TalkService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The callback is unregistered before unbinding so the service stops calling into this
     * activity. The mIsBound check keeps a second call from unbinding a connection that is no
     * longer bound, which Android rejects with an IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            Log.d(TAG, "doUnBindService");
            if (mRemoteService != null) {
                try {
                    mRemoteService.unregisterCallback();
                } catch (RemoteException e) {
                    Log.d(TAG, "unregisterCallback is exception", e);
                }
            }
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        } else {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Not do unBindService - mIsBound:" + mIsBound);
            }
        }
    }

    /**
     * True from doBindService until doUnbindService; a disconnect does not reset it.
     */
    protected boolean mIsBound;

    /**
     * 获取屏幕宽度.
     * 
     * @return 屏幕宽度
     */
    private int getScreenW() {
        // Reads the default display's metrics in pixels at call time.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取屏幕高度.
     * 
     * @return 屏幕高度
     */
    private int getScreenH() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Arms a one-shot reply timeout. Any earlier timer is cancelled, the state becomes WAITING,
     * and 0 means 20 000 ms. If the timer fires while the state is still WAITING, the state
     * becomes DELAYED and delayedAction runs on the main thread. For example, with 0 passed, a
     * reply handled at 5 s finds no delay and cancels the timer, while one handled at 25 s finds
     * DELAYED after the action has already run.
     */
    protected void scheduleCommandResponse(int expectResponseTime, final ScheduledAction delayedAction) {
        if (mCommandRequestHandler == null) {
            mCommandRequestHandler = new Handler();
        } else {
            mGotCommandResposne = CMD_RESP_STATUS_DEFAULT;
            if (mCommandRequestHandler != null) {
                mCommandRequestHandler.removeCallbacksAndMessages(null);
            }
            Log.v(TAG, "Cancel old scheduled command resp timer");
        }

        mGotCommandResposne = CMD_RESP_STATUS_WAITING;
        if (expectResponseTime == 0) {
            expectResponseTime = 20 * 1000;
        }

        final Runnable timeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "timeout - command request");
                if (mGotCommandResposne == CMD_RESP_STATUS_WAITING) {
                    // Time has passed yet and do not got command response
                    mGotCommandResposne = CMD_RESP_STATUS_DELAYED;
                    Log.v(TAG, "run delayed action");
                    delayedAction.run();
                } else {
                    mGotCommandResposne = CMD_RESP_STATUS_DEFAULT;
                }
            }
        };

        mCommandRequestHandler.postDelayed(timeRunnable, expectResponseTime);
    }

    /**
     * Answers without changing state, unlike isCommandResponseDelayedAndMakeDefaultStatus.
     */
    protected boolean isWaitingCommandResponse() {
        boolean isWaiting = mGotCommandResposne == CMD_RESP_STATUS_WAITING;
        if (isWaiting) {
            Log.v(TAG, "Now is waiting command response");
        }

        return isWaiting;
    }

    /**
     * Meant to be called when a reply arrives: reports whether the timeout already fired, then
     * resets the state to DEFAULT and cancels any pending timer in every case, so the delayed
     * action cannot run afterwards.
     */
    protected boolean isCommandResponseDelayedAndMakeDefaultStatus() {
        boolean isDelayed = mGotCommandResposne == CMD_RESP_STATUS_DELAYED;
        if (isDelayed) {
            Log.v(TAG, "Now command response delayed");
        }

        // Make default status...
        mGotCommandResposne = CMD_RESP_STATUS_DEFAULT;

        if (mCommandRequestHandler != null) {
            mCommandRequestHandler.removeCallbacksAndMessages(null);
        }

        return isDelayed;

    }

    protected void showTopAdMessage() {

        // Loads every stored up-bar message targeted at this screen's action name; an empty result
        // makes showTopAdView clear the up bar.
        ArrayList<AdMessage> mAlmesage = AdMessage.getUpbarAdMessage(getContentResolver(), getActionName());
        showTopAdView(mAlmesage);
    }

    protected void showDownAdMessage() {
        // Loads a single bottom-bar message for this screen; null makes showDownAdView clear the
        // down bar.
        AdMessage mAlmesage = AdMessage.getDownbarAdMessage(getContentResolver(), getActionName());
        showDownAdView(mAlmesage);
    }

    protected void showPopbarAdMessage() {
        // The popup message is not filtered by action name, unlike the top and bottom bars.
        AdMessage mAlmesage = AdMessage.getPopbarAdMessage(getContentResolver());
        showAdPopBar(mAlmesage);
    }

    /**
     * The base class returns an empty string; subclasses return their ActionName key so adverts
     * and header or footer overrides can target them.
     */
    protected String getActionName() {
        return "";
    }

    static {
        // Only eleven keys are mapped; keys handled directly in adOnClick, like friends, points
        // and recentchat, need no entry here.
        actionMap = new HashMap<String, String>();
        actionMap.put(ActionName.LBS_ACTION, "com.elvara.android.activity.AroundFriendActivity");
        actionMap.put(ActionName.PROFILE_ACTION, "com.elvara.android.activity.MyProfileSettingActivity");
        actionMap.put(ActionName.APPS_ACTION, "com.elvara.android.activity.SquareTabActivity");
        actionMap.put(ActionName.BUZZ_ACTION, "com.elvara.android.activity.AroundLatentDynamicActivity");
        actionMap.put(ActionName.INVITE_ACTION, "com.elvara.android.activity.InviteFriendActivity");
        actionMap.put(ActionName.CONFIG_ACTION, "com.elvara.android.activity.SettingsActivity");
        actionMap.put(ActionName.CHECKOUTME_ACTION, "com.elvara.android.activity.CheckoutMeActivity");
        actionMap.put(ActionName.HOSTLIST, "com.elvara.android.activity.AttentionFriendActivity");
        actionMap.put(ActionName.PUBLISHCOMMENT_ACTION, "com.elvara.android.activity.PostCommentActivity");
        actionMap.put(ActionName.USERPROFILEACTION, "com.elvara.android.activity.UserProfileActivity");
        actionMap.put(ActionName.WEB_APP, "com.elvara.android.activity.WebAppActivity");
    }

    /**
     * Returns null for any key that has no entry in actionMap.
     */
    protected String getActionClassName(String action) {
        return actionMap.get(action);
    }

    /**
     * Builds the manager only once per activity; every later call is a no-op. Closing the bottom
     * bar by hand reloads the next stored bottom advert, while closes flagged as automatic do not.
     */
    private void initAdView() {
        if (mAdShowManager == null) {
            mAdShowManager = new AdShowManage(findViewById(R.layout.push_bar_top), findViewById(R.id.layout_bottom_msg_tip), this,
                    new AdClickListener() {

                        @Override
                        public void adOnTopBarClick(AdMessage mMessage) {
                            // top ad handle.

                            adOnClick(mMessage);

                        }

                        @Override
                        public void adOnTopBarClose(AdMessage mMessage, boolean isAutoOnClose) {

                            adOnClose(mMessage, isAutoOnClose);
                            // The header timer is cancelled after the close is recorded so the
                            // manager does not rotate to another header message.
                            mAdShowManager.cancelHeaderTimer();

                        }

                        @Override
                        public void adOnDownBarClick(AdMessage mMessage) {
                            // down ad handle.
                            adOnClick(mMessage);

                            // Bottom-bar data is cleared after a click, but unlike a manual close
                            // no next advert is loaded here.
                            mAdShowManager.clearData(AdMessage.TYPE_DOWN_BAR);
                        }

                        @Override
                        public void adOnDownBarClose(AdMessage mMessage, boolean isAutoOnClose) {
                            adOnClose(mMessage, isAutoOnClose);
                            mAdShowManager.cancelFooterTimer();
                            mAdShowManager.clearData(AdMessage.TYPE_DOWN_BAR);
                            // 如果是手动关闭切不是切后台引起到关闭，那么还需要刷新一次广告
                            if (!isAutoOnClose) {
                                showDownAdMessage();
                            }
                        }

                    });
        }
    }

    /**
     * stayTime is the seconds since the advert appeared; for example a start 12 000 ms before
     * closing gives 12. An automatic close, such as on pause, invalidates and reports dismissal
     * only for a message marked with CURRENT_ACTION or one shown longer than awaysecs, so with
     * awaysecs 10 a 12-second stay is invalidated and an 8-second one stays valid to show again. A
     * manual close always invalidates and reports OPT_MSG_CLOSE.
     */
    public void adOnClose(AdMessage mMessage, boolean isAutoOnClose) { // down ad
        long startShowTime = mMessage.startShowTime;
        long endShowTime = System.currentTimeMillis();
        mMessage.endShowTime = endShowTime;
        int stayTime = (int) (endShowTime - startShowTime) / 1000;

        if (isAutoOnClose) {
            Log.d(TAG, "auto adOnClose Message id is: " + mMessage.msgId);

            if (AdMessage.CURRENT_ACTION.equals(mMessage.showAction)) {
                AdMessage.setDownAndPopAdMsgInvalid(mMessage, getContentResolver());
                sendSystemPushReturn(mMessage, SystemPushReturn.OPT_MSG_DIMISSON);
            } else if (stayTime > mMessage.awaysecs) {
                AdMessage.setDownAndPopAdMsgInvalid(mMessage, getContentResolver());
                sendSystemPushReturn(mMessage, SystemPushReturn.OPT_MSG_DIMISSON);
            }
        } else {
            Log.d(TAG, "forwardly adOnClose Message id is: " + mMessage.msgId);
            AdMessage.setAllAdMsgInvalid(mMessage, getContentResolver());
            sendSystemPushReturn(mMessage, SystemPushReturn.OPT_MSG_CLOSE);
        }

    }

    /**
     * Dispatches on the lowercased btype, then falls back to enterAction. A branch that opens its
     * target sets needSetPushInvalid, and the message is then invalidated unless clear is 1 and
     * the click is reported. Any parse failure returns early, so nothing is invalidated or
     * reported.
     */
    public void adOnClick(AdMessage mMessage) { // down ad

        boolean needSetPushInvalid = false;

        String enterAction = mMessage.enterAction;
        String btype = mMessage.btype;

        if (btype != null) {
            btype = btype.toLowerCase();
        }

        if (AdMessage.BTYPE_GIFT.equals(btype)) {

            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            // The tab index is a static read by MainTabActivity, so it must be set before
            // startActivity.
            MainTabActivity._mCurrentTab = 4;
            startActivity(intent);
            needSetPushInvalid = true;
        } else if (AdMessage.BTYPE_COMMENT.equals(btype)) {

            Intent intent = new Intent();
            String data = mMessage.data;

            try {

                // The param field is itself a JSON string, parsed a second time; its "txt" becomes
                // a MediaMessage whose comment object gives the origin message id and uid for a
                // one-item detail list opened at position 0.
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                JSONObject commentJsonObj = new JSONObject(param);
                intent.setClass(this, UpdatesDetailActivity.class);

                MediaMessage mediaMessage = new MediaMessage(commentJsonObj.optString("txt"));
                MediaMessage.MediaObject object = mediaMessage.getCommentMediaObj();
                intent.putExtra("position", 0);

                intent.putExtra("fromDynamic", true);

                ArrayList<UpdatesDetailInfo> imginfos = new ArrayList<UpdatesDetailInfo>();
                UpdatesDetailInfo imginfo = new UpdatesDetailInfo();

                imginfo.msgId = object.originMsgId;
                imginfo.uid = object.originUid;
                imginfo.txt = mediaMessage.getFullText();
                imginfo.fileId = mediaMessage.getImgFileId();
                imginfos.add(imginfo);
                intent.putExtra("imgInfo", imginfos);

                startActivity(intent);
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse comment json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "comment exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_FOCUS.equals(btype)) { // 关注

            Intent intent = new Intent();
            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                Profile profile = Profile.fromPushJson(param);
                intent.setClass(this, UserProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("uid", profile.uid);

                // When the uid is not among stored chat friends, containsUid is below 0 and the
                // pushed profile goes along with a fetchprofile action; known friends are opened
                // by uid alone.
                if (ChatFriend.containsUid(getContentResolver(), profile.uid) < 0) {
                    intent.setAction("android.elvara.action.fetchprofile");
                    intent.putExtra("profile", profile);
                }
                startActivity(intent);
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse focus json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "focus exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_CHECKOUT.equals(btype)) { // 围观
            Intent intent = new Intent();
            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                Profile profile = Profile.fromPushJson(param);
                intent.setClass(this, UserProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("uid", profile.uid);

                if (ChatFriend.containsUid(getContentResolver(), profile.uid) < 0) {
                    intent.setAction("android.elvara.action.fetchprofile");
                    intent.putExtra("profile", profile);
                }
                startActivity(intent);
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse checkout json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "checkout exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_OPEN_WEBAPP.equals(btype)) { // 打开WEBAPP

            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Unlike the other branches, param is read as a JSON object. A missing object
                // makes paramObj null and ends in the general catch, and a missing path returns
                // early; either way nothing is invalidated.
                JSONObject paramObj = jsonObject.optJSONObject(AdMessage.DATA_PARAM);
                int webAppId = paramObj.optInt(AdMessage.DATA_PARAM_APPID, 0);
                boolean isFullScreen = paramObj.optBoolean(AdMessage.DATA_PARAM_FULLSCREEN, false);
                String name = paramObj.optString(AdMessage.DATA_PARAM_APPNAME, "");
                String path = paramObj.optString(AdMessage.DATA_PARAM_APPPATH);

                if (SU.isEmpty(path)) {
                    Log.w(TAG, "Unexpected: not appPath for open webapp ad.");
                    return;
                }

                WebHelper.startWebAppWithPath(this, webAppId, isFullScreen, name, path);
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse openwebapp json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "checkout exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_KKBCHANGED.equals(btype)) { // KK货币变化

            // Opens the fixed web app path with id 110 and the kmoney name string, the same target
            // as the points enter action below.
            WebHelper.startWebAppWithPath(this, 110, false, getString(R.string.webapp_kmoney_name), "/kmoney.html");
            needSetPushInvalid = true;
        } else if (AdMessage.BTYPE_CROSS.equals(btype)) { // 透传

            Intent intent = new Intent();
            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray jsonObjectList = jsonObject.optJSONArray(AdMessage.DATA_PARAM);
                // A non-empty param array makes its first element the current pass-through info,
                // flags the around-friend list for refresh and selects tab 0; a missing or empty
                // array opens PassThroughActivity instead.
                if (null != jsonObjectList && jsonObjectList.length() > 0) {
                    PassThroughInfo.setPassThroughing(true);
                    PassThroughInfo.setmCurrentPassInfo(PassThroughInfo.parserJsonObject(jsonObjectList.optJSONObject(0)));
                    intent.setClass(this, MainTabActivity.class);
                    AroundFriendActivity.isNeedRefresh = true;
                    MainTabActivity._mCurrentTab = 0;
                    startActivity(intent);

                } else {
                    intent.setClass(this, PassThroughActivity.class);
                    startActivity(intent);
                }
                needSetPushInvalid = true;
            } catch (JSONException e) {

                Log.d(TAG, "parse cross json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "cross exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_COMMONINTERNAL.equals(btype)) {
            Intent intent = new Intent();
            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                String internalType = jsonObject.optString(AdMessage.INTERNAL_TYPE);

                if (AdMessage.INTERNAL_PRESENCE.equals(internalType)) {
                    Profile profile = Profile.fromPushJson(param);
                    intent.setClass(this, UserProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("uid", profile.uid);

                    if (ChatFriend.containsUid(getContentResolver(), profile.uid) < 0) {
                        intent.setAction("android.elvara.action.fetchprofile");
                        intent.putExtra("profile", profile);
                    }
                    startActivity(intent);
                    needSetPushInvalid = false;
                }

            } catch (JSONException e) {
                Log.d(TAG, "parse checkout json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "checkout exception", ex);
                return;
            }
        } else if (AdMessage.BTYPE_NEWUSER_HAIL.equals(btype)) {
            Intent intent = new Intent();
            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                Profile profile = Profile.fromPushJson(param);
                // An unknown sender is first stored as a chat friend of type 1 built from the
                // pushed profile, so the pair chat opened by uid finds a friend record.
                if (ChatFriend.containsUid(getContentResolver(), profile.uid) < 0) {
                    ChatFriend friend = new ChatFriend();
                    friend.profile = profile;
                    friend.friendType = 1;
                    friend.initByProfile();
                    friend.updateOrAddChatFriend(getContentResolver());
                }
                intent = new Intent();
                intent.setClass(this, PairChatActivity.class);
                intent.putExtra("load_pair_chat_category", "category_from_activity");
                intent.putExtra("uid", profile.uid);
                startActivity(intent);
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse newuser hail json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "newuser hail exception", ex);
                return;
            }
        } else if (AdMessage.BTYPE_BIND_WEIBO_EMAIL.equals(btype)) {

            Intent intent = new Intent();

            String data = mMessage.data;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String param = jsonObject.optString(AdMessage.DATA_PARAM);
                int bindtype = NotificationMsg.getBindType(param);
                // Bind type 1 opens the web page screen with type 1, type 2 the mailbox binding
                // screen; any other type opens nothing but still marks the message invalid and
                // reports the click.
                if (bindtype == 1) {
                    intent.setClass(this, WebPageActivity.class).putExtra("type", 1);
                    startActivity(intent);

                } else if (bindtype == 2) {
                    intent.setClass(this, BindMailBoxActivity.class);
                    startActivity(intent);
                }
                needSetPushInvalid = true;
            } catch (JSONException e) {
                Log.d(TAG, "parse bind emial or weibo json error", e);
                return;
            } catch (Exception ex) {
                Log.d(TAG, "bind emial or weibo exception", ex);
                return;
            }

        } else if (AdMessage.BTYPE_APK_UPGRADE.equals(btype)) {

            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            MainTabActivity._mCurrentTab = 0;
            startActivity(intent);
            needSetPushInvalid = true;
        } else {

            // enterAction动作
            if (!SU.isEmpty(enterAction)) {
                if (ActionName.LBS_ACTION.equals(enterAction)) {

                    Intent intent = new Intent();
                    intent.setClass(this, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 0;
                    startActivity(intent);
                } else if (ActionName.FRIENDS_ACTION.equals(enterAction)) {

                    Intent intent = new Intent();
                    intent.setClass(this, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 2;
                    startActivity(intent);

                } else if (ActionName.APPS_ACTION.equals(enterAction)) {

                    Intent intent = new Intent();
                    intent.setClass(this, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 3;
                    startActivity(intent);

                } else if (ActionName.PROFILE_ACTION.equals(enterAction)) {
                    Intent intent = new Intent();
                    intent.setClass(this, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 4;
                    MyProfileActivity.mRefreshProfile = true;
                    startActivity(intent);
                } else if (ActionName.RECENT_CHAT_LIST.equals(enterAction)) {

                    Intent intent = new Intent();
                    intent.setClass(this, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 1;
                    startActivity(intent);

                } else if (ActionName.POINTS_ACTION.equals(enterAction)) {

                    WebHelper.startWebAppWithPath(this, 110, false, getString(R.string.webapp_kmoney_name), "/kmoney.html");
                } else {
                    String action = actionMap.get(enterAction);
                    if (!SU.isEmpty(action)) {
                        startIntent(action, null);
                    }
                }
            }

            // Set even when enterAction is empty or has no mapping, so such a message is
            // invalidated and its click reported although nothing opened.
            needSetPushInvalid = true;
        }

        if (needSetPushInvalid) {
            // 如果点击之后 clear
            // 标记不等于1，那么其invalid标记设置为无效，不再显示（主要针对顶部此番菜单）

            if (mMessage.clear != 1) {
                AdMessage.setAllAdMsgInvalid(mMessage, getContentResolver());
            }
            sendSystemPushReturn(mMessage, SystemPushReturn.OPT_MSG_CLICK);

        }
    }

    /**
     * Wraps one SystemPushReturn in a list and sends it with command 1110 and type 3. A null
     * message, or one whose btype exactly equals BTYPE_COMMONINTERNAL, is not reported; this check
     * does not lowercase btype as adOnClick does.
     */
    public void sendSystemPushReturn(AdMessage mAdMessae, int option) {
        if (null != mAdMessae && !AdMessage.BTYPE_COMMONINTERNAL.equals(mAdMessae.btype)) { // 非本地内部消息，可以上报给服务端
            ArrayList<SystemPushReturn> msgList = new ArrayList<SystemPushReturn>();
            SystemPushReturn mSystemPushReturn = new SystemPushReturn(mAdMessae.businessType, mAdMessae.msgId, mAdMessae.msgType, option, null);
            msgList.add(mSystemPushReturn);
            SystemPushReturnRequestCommand command = new SystemPushReturnRequestCommand(msgList);
            sendMessage2Service(1110, 3, command);

        }
    }

    /**
     * 显示popbar广告
     * 
     * @param adMessage
     */
    protected void showAdPopBar(AdMessage adMessage) {
        // Only a quit message is shown; any other popup message is marked invalid without being
        // shown.
        boolean isShow = false;
        boolean needSetInvalid = false;
        if (adMessage != null) {
            isShow = true;
            // 只显示退出消息，其他的需要过滤
            if (AdMessage.BTYPE_QUIT.equals(adMessage.btype)) {
                isShow = true;
            } else {
                isShow = false;
                needSetInvalid = true;
            }

            if (isShow) {
                try {
                    JSONObject jsonObject = new JSONObject(adMessage.data);
                    String txt = jsonObject.optString(AdMessage.DATA_TXT);
                    String param = jsonObject.optString(AdMessage.DATA_PARAM);

                    if (!SU.isEmpty(param) && !SU.isEmpty(txt)) {
                        JSONObject paramObj = new JSONObject(param);
                        // locktime is in seconds and multiplied as a long so the millisecond value
                        // cannot overflow int. A locktime of 0 never expires; otherwise the dialog
                        // shows only until the current time passes locktime times 1000, after
                        // which the message is invalidated.
                        long showTime = paramObj.optInt("locktime") * 1000L;
                        long currenttime = System.currentTimeMillis();
                        Log.d(TAG, "-----------------currentTime:" + currenttime + "------------------------------------------");
                        if (currenttime > showTime && showTime != 0L) {
                            isShow = false;
                            needSetInvalid = true;
                        } else {
                            // ----------------------------弹出系统提示的全局Alert事件-----------------------------------
                            if (mDefineAlertDialog != null) {
                                mDefineAlertDialog.dismiss();
                            }

                            // The alert cannot be cancelled, so the user must press yes, which
                            // finishes this activity.
                            mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon, getString(R.string.title_system_msg),
                                    txt, new OnClickYesListener() {

                                        @Override
                                        public void onClickYes() {
                                            finish();
                                        }
                                    }, null);

                            if (mDefineAlertDialog != null) {
                                mDefineAlertDialog.setCancelable(false);
                                showAndManageDialog(mDefineAlertDialog);
                            }
                        }

                    } else {
                        // A quit message missing its text or param is invalidated without showing;
                        // a JSON parse error, by contrast, leaves the message untouched.
                        needSetInvalid = true;
                        isShow = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (needSetInvalid) {
                AdMessage.setDownAndPopAdMsgInvalid(adMessage, getContentResolver());
            }
        }
    }

    /**
     * 显示头部广告
     * 
     * @param adMessages
     */
    protected void showTopAdView(ArrayList<AdMessage> adMessages) {

        // A non-empty list builds the manager, runs the initAdTopView hook, and hands the list
        // over only when the header can show; the refreshAdTobView hook runs whether or not it was
        // handed over.
        if (adMessages != null && adMessages.size() > 0) {
            Log.v(TAG, "show top ad View");
            initAdView();
            initAdTopView(mAdShowManager);

            if (mAdShowManager.headViewIsCanShow()) {
                mAdShowManager.setTopAdMsg(adMessages, new AdShowManage.AdShowCallBack() {
                    @Override
                    public void show(AdMessage m) {
                        // systemPush返回消息，show消息

                        sendSystemPushReturn(m, SystemPushReturn.OPT_MSG_SHOW);
                    }

                    // Every dismissed header message is invalidated and reported, unlike the timed
                    // rule in adOnClose.
                    @Override
                    public void dimission(AdMessage m) {
                        // 消息消失一定设置为无效
                        AdMessage.setDownAndPopAdMsgInvalid(m, getContentResolver());
                        sendSystemPushReturn(m, SystemPushReturn.OPT_MSG_DIMISSON);

                    }

                });
            }

            refreshAdTobView();
        } else {
            // With no messages, any old up-bar data is dropped so stale adverts are not shown
            // again.
            if (mAdShowManager != null) {// 当新消息 ，老消息丢弃
                mAdShowManager.clearData(AdMessage.TYPE_UP_BAR);
                refreshAdTobView();
            }
            Log.v(TAG, "ad message is null");
        }
    }

    /**
     * 获取底部消息栏 若存在消息则显示
     * 
     * @param mMessage
     */
    protected void showDownAdView(AdMessage mMessage) {
        if (mMessage != null) {
            Log.v(TAG, "showDownAdView show down ad View ");

            // A checkout message is skipped when Common.isNotNeedShowCheckoutMessage says so for
            // its uid and the VIP state; if its data fails to parse it is shown anyway.
            if (AdMessage.BTYPE_CHECKOUT.equals(mMessage.btype)) {

                try {
                    JSONObject jsonObject = new JSONObject(mMessage.data);
                    String param = jsonObject.optString(AdMessage.DATA_PARAM);
                    Profile profile = Profile.fromPushJson(param);
                    ContentResolver contentResolver = getContentResolver();
                    final boolean isVipStatus = Common.isAvailableVipStatus(contentResolver);
                    if (Common.isNotNeedShowCheckoutMessage(contentResolver, profile.uid, isVipStatus)) {
                        return;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "parse newuser hail json error", e);
                } catch (Exception ex) {
                    Log.d(TAG, "newuser hail exception", ex);
                }
            }

            initAdView();
            if (mAdShowManager.footerViewIsCanShow()) {
                mAdShowManager.setDownAdMsg(mMessage, new AdShowManage.AdShowCallBack() {
                    @Override
                    public void show(AdMessage m) {
                        sendSystemPushReturn(m, SystemPushReturn.OPT_MSG_SHOW);
                    }

                    @Override
                    public void dimission(AdMessage m) {

                        // Internal messages are deleted by row id rather than invalidated; btype
                        // is lowercased for this comparison.
                        if (m.btype.toLowerCase().equals(AdMessage.BTYPE_COMMONINTERNAL)) {
                            AdMessage.deleteAdMsg(getContentResolver(), m.id);
                        } else {
                            AdMessage.setDownAndPopAdMsgInvalid(m, getContentResolver());
                        }

                        sendSystemPushReturn(m, SystemPushReturn.OPT_MSG_DIMISSON);

                        // 消息消失之后通知Activity刷新一次广告栏view显示，获取下一个广告
                        mHandler.sendEmptyMessage(REFRESH_ADDOWNBAR_VIEW);
                    }
                });
            } else {
                Log.d(TAG, "showDownAdView footer view is not show");
            }
        } else {
            // With no message, any stale down-bar data is cleared.
            if (mAdShowManager != null) {
                mAdShowManager.clearData(AdMessage.TYPE_DOWN_BAR);
            }
            Log.v(TAG, "showDownAdView ad message is null");
        }
    }

    /* 初始化广告信息 */
    protected void initAdTopView(AdShowManage mAdShowManager) {
    }

    /**
     * Hook called after top advert data is set or cleared; the base version does nothing.
     */
    protected void refreshAdTobView() {

    }

    /**
     * Get exists user profile. 这是一个异步动作，如果调用该方法将不能立刻拿到想要知道的用户资料数据.
     * 你应该BaseActivity#handleServiceMessage(int, Object)中进行处理.
     * 
     * @param uid 用户唯一ID
     */
    public void getProfile(int uid) {
        Log.v(TAG, "send get profile command ---- user uid is: " + uid);
        // Wraps the single uid in an array and sends it like other requests; the reply, if any,
        // comes back through handleServiceMessage, and nothing is sent while unbound.
        GetProfileRequestCommand command = new GetProfileRequestCommand(new int[] { uid });
        sendMessage2Service(1110, 3, command);
    }

    /**
     * 设置好友自动更新.
     * 
     * @param typeOfFriend {@link com.elvara.android.data.ChatFriend}
     *            friendType
     */
    public void setTypeFriendAutoFresh(int typeOfFriend) {
        // Type 1 sets the friend-list flag, 2 the attention-list flag, 3 the concerned flag; any
        // other value changes nothing.
        switch (typeOfFriend) {
        case 1:
            KKPreferenceManager.setRefreshFriendListStatus(true);
            break;
        case 2:
            KKPreferenceManager.setRefreshAttentionListStatus(true);
            break;
        case 3:
            KKPreferenceManager.setRefreshConcernedStatus(true);
            break;
        default:
            break;
        }
    }

    /**
     * 设置All Type好友自动更新.
     */
    public void setAllFriendsListAutoFresh() {
        // Sets all three preference flags that setTypeFriendAutoFresh sets one at a time.
        KKPreferenceManager.setRefreshFriendListStatus(true);
        KKPreferenceManager.setRefreshConcernedStatus(true);
        KKPreferenceManager.setRefreshAttentionListStatus(true);
    }

    /**
     * 设置好友列表本地更新.
     */
    public void setAllFriendsListLocalRefresh() {
        // Sets static flags on the three list screens; each one reads its own flag when it runs.
        FriendListActivity.mRefreshFriendList = true;
        AttentionFriendActivity.mRefreshAttentionList = true;
        AttentionMeActivity.mRefreshAttentionMeList = true;
    }

    /**
     * Every BaseActivity registers one of these, so a single ACTION_FINISH_ACTIVITY broadcast
     * finishes each live instance. The weak reference lets a destroyed activity be collected; once
     * it is gone the broadcast is ignored. The constructor casts its argument, so it only accepts
     * a BaseActivity.
     */
    private static class FinishActivityReceiver extends BroadcastReceiver {

        private final WeakReference<BaseActivity> mActivity;

        FinishActivityReceiver(Context activity) {
            mActivity = new WeakReference<BaseActivity>((BaseActivity) activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {

                String action = intent.getAction();
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "FinishActivityReceiver onReceive action: " + action);
                }

                if (action.equals(ACTION_FINISH_ACTIVITY)) {
                    activity.finish();
                }
            }
        }
    }
}
