/*
 * Bridges JavaScript in a WebView to the app. Pages call nativenav with a type and an id, and the
 * call is routed to native screens, to commands, or to other web apps. showHTML and
 * showHtmlForBindRenren read the short page text returned after a social-account binding and store
 * the bound uid in the user's profile. Work the page cannot do itself is posted to the handler
 * given to setCallBackHandler, using this class's message codes or the caller's own code for the
 * pay intent, so the host must set that handler before the page calls in. Buy requests go to the
 * OnPayFlowListener instead.
 */
package com.elvara.android.components;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.activity.AroundLatentDynamicActivity;
import com.elvara.android.activity.AttentionFriendActivity;
import com.elvara.android.activity.BaseActivity;
import com.elvara.android.activity.BindMailBoxActivity;
import com.elvara.android.activity.BulkWinkActivity2;
import com.elvara.android.activity.CheckoutMeActivity;
import com.elvara.android.activity.MainTabActivity;
import com.elvara.android.activity.MakeActionActivity;
import com.elvara.android.activity.MyProfileActivity;
import com.elvara.android.activity.PairChatActivity;
import com.elvara.android.activity.PassThroughActivity;
import com.elvara.android.activity.QueryFriendActivity;
import com.elvara.android.activity.SettingsActivity;
import com.elvara.android.activity.UserProfileActivity;
import com.elvara.android.activity.WebPageActivity;
import com.elvara.android.activity.WebPayActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.req.RequestCommand;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KKWebViewCallback implements JavascriptCallback{
	
	private static final String TAG = "KKWebViewCallback";
	/**
	 * Held weakly so this callback does not keep the activity alive; get() returns null once the
	 * activity has been collected.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * These are the what codes posted to mCallBackHandler for the host to act on; mMsgCode, chosen
	 * by the host, is used only for the pay intent.
	 */
	private static final int MSG_UPDATE_SCORE = 6;
	private static final int MSG_UPDATE_PROFILE = 7;
	private static final int MSG_MAKE_ACTION_FROM_CAMERA = 8;
	private static final int MSG_MAKE_ACTION_FROM_PICK = 9;
	private static final int MSG_SEND_COMMNET = 10;
	/**
	 * Stays -1 until setCallBackHandler supplies the what code used for the pay intent message.
	 */
	private int mMsgCode = -1; 
	private Handler mCallBackHandler;
	private OnPayFlowListener mOnPayFlowListener;
	/**
	 * When true, a successful bind ends with RESULT_OK to the caller; when false, the bind is
	 * recorded in preferences or in MyProfileActivity instead.
	 */
	private boolean mIsForShareKID = false;
	
	/**
	 * Passed to goChatWithFriend to choose which intent extra carries the pre-filled text.
	 */
	public int KIND_OF_NORMAL_MSG = 1001;
	public int KIND_OF_THEME_MSG = 1002;
	
	/**
	 * The context must be an Activity, since the cast throws ClassCastException otherwise.
	 */
	public KKWebViewCallback(Context context){
		mActivity = new WeakReference<Activity>((Activity) context);
	}
	
	/**
	 * 设置回调handler，命令和支付页面的intent通过其发送，
	 * 使用前须先调用该方法来初始化handler
	 * @param handler
	 * @param msgCode 发送支付页面intent时所用的消息码
	 */
	public void setCallBackHandler(Handler handler, int msgCode){
		mCallBackHandler = handler;
		mMsgCode = msgCode;
	}
	
	public void setIsForShareKID(boolean isForShareKid){
		mIsForShareKID = isForShareKid;
	}

	/**
	 * Called from page script; it logs the click and shows a fixed toast.
	 */
	@JavascriptInterface
	public void accessApp() {
		Log.v(TAG, "Clicked app");
		SU.showOwnToast(mActivity.get(), "Clicked");
	}
	
	/**
	 * 供js调用：按type分发到本地界面、命令或网页应用
	 */
	@JavascriptInterface
	public void nativenav(String type, String idCommand, String param1, String param2, String param3){
		if(Log.isInfoEnabled()){
			Log.i(TAG, "nativenav: " + "type:"+type + ", idCommand:"+idCommand + ", param1:"+param1+", param2:"+param2 + ", param3:"+param3);
		}
		// Returns early once the activity is gone, so the process methods below read
		// mActivity.get() without checking it again.
		if(mActivity == null || mActivity.get() == null){
			return;
		}
		if("native".equalsIgnoreCase(type)){
			processNativeApp(idCommand, param1, param2, param3);
		}else if("command".equalsIgnoreCase(type)){
			processCommand(idCommand, param1, param2, param3);
		}else if("web_online".equalsIgnoreCase(type)){
			processWebApp(idCommand, param1, param2, param3);
		}else if("web_offline".equalsIgnoreCase(type)){
			processWebApp(idCommand, param1, param2, param3);
		}else{
			Log.d(TAG, "Unkown webapp access type - " + type);
		}
	}
	
	@JavascriptInterface
	public void showToast(String content){
		SU.showOwnToast(mActivity.get(), content);
	}
	
	private void processNativeApp(String idCommand, String param1, String param2, String param3){
		int appId;
		Log.i(TAG, "id:" + idCommand+" p1:"+param1 +" p2:"+param2+" p3:"+param3);
		try {
			// A non-numeric id is logged and dropped, so nothing is opened.
			appId = Integer.parseInt(idCommand);
		} catch (Exception e) {
			Log.e(TAG, "Unexpected: appId is invalid - " + idCommand);
			return;
		} 
		startNativeActivity(appId, param1, param2, param3);
	}
	
	private void startNativeActivity(int appId, String param1, String param2, String param3){
		Log.i(TAG, "appId: "+appId);
		Activity activity = mActivity.get();
		// Ids come from the calling pages, and unknown ids fall to default, where they are only
		// logged. For example, nativenav("native", "52", ...) opens the main tab at index 2.
		switch (appId) {
		case 1:
			Intent around_intent = new Intent(activity, AroundLatentDynamicActivity.class);
			activity.startActivity(around_intent);
			break;
		case 3:
			Intent atten_intent = new Intent(activity, AttentionFriendActivity.class);
			activity.startActivity(atten_intent);
			break;
		case 4:
			Intent checkDym = new Intent(activity, CheckoutMeActivity.class);
			activity.startActivity(checkDym);
			break;
		case 5:
			Intent goActivity = new Intent(activity, PassThroughActivity.class);
			activity.startActivity(goActivity);
			break;
		case 6:
			Intent bulkactivity = new Intent(activity, BulkWinkActivity2.class);
			activity.startActivity(bulkactivity);
			break;
		case 7:
			Intent settingIntent = new Intent(activity, SettingsActivity.class);
			// Started for a result with request code 405, which comes back to the hosting
			// activity's onActivityResult.
			activity.startActivityForResult(settingIntent, 405);
			break;
		case 50:
			goActivityInMainTab(activity, 0);
			break; 
		case 51:
			goActivityInMainTab(activity, 1);
			break;
		case 52:
			goActivityInMainTab(activity, 2);
			break;
		case 53:
			goActivityInMainTab(activity, 3);
			break;
		case 54:
			goActivityInMainTab(activity, 4);
			break;
		case 55:
			goAnyOneProfile(activity, param1);
			break;
		case 56:
			//与朋友聊天,p2:预输入内容
			goChatWithFriend(activity, param1, param2, KIND_OF_NORMAL_MSG);
			break;
		case 57:
			//根据kid查找朋友
			goFindFriendByKid(activity, param1);
			break;
		case 58:
			//动作滚趴
			Intent bulk_activity = new Intent(activity, WebPageActivity.class);
			bulk_activity.putExtra("type", 1);
			activity.startActivity(bulk_activity);
			break;
		case 59:
			//绑定邮箱
			Intent bindIntent = new Intent(activity, BindMailBoxActivity.class);
			activity.startActivity(bindIntent);
			break;
		case 60:
			//发出动态
			Intent makeAcitivity = new Intent(activity, MakeActionActivity.class);
			activity.startActivity(makeAcitivity);
			break;
		case 61:
			//开启摄像头
			if(mCallBackHandler != null){
				mCallBackHandler.obtainMessage(MSG_MAKE_ACTION_FROM_CAMERA).sendToTarget();
			}else{
				Log.e(TAG, "没有设置回调");
			}
			break;
		case 62:
			if(mCallBackHandler != null){
				mCallBackHandler.obtainMessage(MSG_MAKE_ACTION_FROM_PICK).sendToTarget();
			}else{
				Log.e(TAG, "没有设置回调");
			}
			break;
		case 63:
			//发表评论
			if(mCallBackHandler != null){
				// The comment text from param1 travels as the message obj.
				mCallBackHandler.obtainMessage(MSG_SEND_COMMNET, param1).sendToTarget();
			}else{
				Log.e(TAG, "没有设置回调");
			}
			break;
		case 64:
			//与朋友聊天-输入主题消息,p2:预输入内容
			goChatWithFriend(activity, param1, param2, KIND_OF_THEME_MSG);
			break;
		default:
			Log.w(TAG, "Unexpected native appId - " + appId);
			break;
		}
	
	}
	
	/**
	 * 进入个人主页
	 * @param uid
	 */
	private void goAnyOneProfile(Context context, String uid) {
		Profile profile = null;
		Intent intent = new Intent(context, UserProfileActivity.class);
    	// SINGLE_TOP reuses a UserProfileActivity already at the top of the stack instead of
    	// stacking another.
    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	intent.putExtra("fromWebCallBack", true);
    	intent.setAction("android.elvara.action.fetchprofile");
    	
    	profile = new Profile();//网页跳转只用到uid
    	try {
    		// A uid that is not an int shows the forbid_look_this_user toast and opens nothing.
    		profile.uid = Integer.parseInt(uid);
    	} catch (Exception e) {
    		Log.e(TAG, "类型转换错误!", e);
    		SU.showOwnToast(context, R.string.forbid_look_this_user);
    		return;
    	}
    	intent.putExtra("uid", profile.uid);
        intent.putExtra("profile", profile);
        context.startActivity(intent);
	}
	
	private void processWebApp(String appId, String isFScreen, String title, String webUrl){
		int id;
		boolean isFullScreen = false;
		try {
			id = Integer.parseInt(appId);
		} catch (Exception e) {
			Log.e(TAG, "Unexpected: appId is invalid - " + appId);
			return;
		} 
		try {
			// parseBoolean gives true only for "true" in any letter case, so "1", "yes", null or
			// "undefined" all mean not full screen.
			isFullScreen = Boolean.parseBoolean(isFScreen);
		} catch (Exception e) {
			Log.e(TAG, "Parse full screen param error", e);
		}
		WebHelper.startWebApp(mActivity.get(), id, isFullScreen, title, webUrl);
	}
	
	private void processCommand(String idCommand, String param1, String param2,
			String param3) {
		Activity activity = mActivity.get();
		if("exit".equalsIgnoreCase(idCommand)){
			// Finishes the hosting activity, which closes the page.
			mActivity.get().finish();
		}else if("pay".equalsIgnoreCase(idCommand)){
			//支付H5界面
			goPayWebView(activity, param1, param2, param3);
		}else if("buy".equalsIgnoreCase(idCommand)){
			// param1 is the product id and param2 the app id; param3 is not used.
			goBuyFlow(activity, param1, param2);
		}else if("updateScore".equalsIgnoreCase(idCommand)){
			//更新积分值
			if(mCallBackHandler != null){
				mCallBackHandler.sendEmptyMessage(MSG_UPDATE_SCORE);
			}else{
				Log.e(TAG, "mCallBackHandler为null，请先设置");
			}
		}else if("updateProfile".equalsIgnoreCase(idCommand)){
			//更新profile值
			if(mCallBackHandler != null){
				if( !SU.isEmpty(param1) ){
					int uid = 0;
					try {
						// The uid travels in arg1 with arg2 set to 0. On a parse failure the log
						// shows 0, because uid keeps its initial value.
						uid = Integer.parseInt(param1);
						mCallBackHandler.obtainMessage(MSG_UPDATE_PROFILE, uid, 0).sendToTarget();
					} catch (Exception e) {
						Log.e(TAG, "uid有问题："+uid, e);
					}
				}else{
					Log.e(TAG, "没有传uid");
				}
			}else{
				Log.e(TAG, "mCallBackHandler为null，请先设置");
			}
		}else{
			Log.e(TAG, "传过来的idCommand没有使用到！！");
		}
	}
	/**
	 * 跳转到支付页面
	 * @param context: Activity
	 * @param payType: 支付类型
	 * @param payName: 进入payweb界面时的标题title
	 */
	private void goPayWebView( Context context, String payType, String payName,String appId){
		
		if( mCallBackHandler != null){
			StringBuilder builder = new StringBuilder();
			// Builds the pay page address. For example, pay type 2 and account 100 give the app
			// server followed by /pay.html?pay_type=2&account=100.
			builder.append(ServerAddress.getAppServer()).append("/pay.html?pay_type=").append(payType).append("&account=").append(Global.getUserAcountID());
			// Script passes the text "undefined" when it has no app id, so that value is treated
			// like an empty one and from_app_id is left off.
			if(!SU.isEmpty(appId) && !"undefined".equalsIgnoreCase(appId)){
				builder.append("&from_app_id=").append(appId);
			}
			String url = WebHelper.buildDefaultWebappUrl(context, builder.toString(), 0);
			Intent intent = new Intent(context, WebPayActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", payName==null? "":payName);
			// The intent is not started here; it rides as obj under mMsgCode, and the host decides
			// how to start WebPayActivity.
			mCallBackHandler.obtainMessage(mMsgCode, intent).sendToTarget();
		}else{
			Log.e(TAG, "mCallBackHandler为空，这是不允许的");
		}
	}
	
	/**
	 * 购买模块，交给支付流程监听器处理
	 * @param context: activity
	 * @param productId: product id in the server
	 */
	private void goBuyFlow(Context context, String productId, String appId){
		Log.v(TAG, "buy command - productId:" + productId);
		// Without a listener the buy request is dropped after a log line.
		if( mOnPayFlowListener != null){
			mOnPayFlowListener.onBugButtonClickListener(productId,appId);
		}else{
			Log.v(TAG, "Unexpected: illegal buy call. Should from pay webapp.");
		}
		
	}
	
	public void setOnPayFlowListener(OnPayFlowListener onPayFlowListener){
		mOnPayFlowListener = onPayFlowListener;
	}
	
	public interface OnPayFlowListener{
		void onBugButtonClickListener(String productId,String appId);
	}
	
	public interface UpdateScoreListener{
		void onRunUpdateScoreCommand();
	}
	

	private void goFindFriendByKid(Context context, String kid) {
		if( SU.isEmpty(kid) ){
			return;
		}
		Intent intent = new Intent(context, QueryFriendActivity.class);
		intent.putExtra("kid", kid);
		context.startActivity(intent);
	}
	private void goChatWithFriend(Context context, String uid, String preContent, int kindMsg){

		int friendUid = -1;
		try {
			friendUid = Integer.parseInt(uid);
			// Only a positive integer uid opens a chat; zero, negatives and non-numbers return
			// silently.
			if( friendUid <= 0 ){
				return;
			}
		} catch (Exception e) {
			return;
		}
		Intent intent = new Intent();
		Profile friendProfile = Profile.getProfileByUid(context.getContentResolver(), friendUid);
		// If the friend is not in the local profile store, a ChatFriend holding only the uid is
		// written first, and the intent is tagged with from=webapp.
		if( friendProfile == null ){
			Profile p = new Profile();
			p.uid = friendUid;
			ChatFriend cFriend = new ChatFriend();
			cFriend.profile = p;
			cFriend.initByProfile();
			cFriend.updateOrAddChatFriend(context.getContentResolver());
			intent.putExtra("from", "webapp");
		}
		
		//从活动界面跳转直接加载聊天界面
		intent.setClass(context, PairChatActivity.class);
		intent.putExtra("load_pair_chat_category", "category_from_activity");
		intent.putExtra("uid", friendUid);
		if( !SU.isEmpty(preContent)){
			Log.d(TAG, "the proContent is: " + preContent);
			// Normal messages use EXTRA_TEXT and theme messages use ThemeNotiMsg; any other kind
			// leaves the text out.
			if(kindMsg == KIND_OF_NORMAL_MSG)
				intent.putExtra(Intent.EXTRA_TEXT, preContent);
			else if(kindMsg == KIND_OF_THEME_MSG)
				intent.putExtra("ThemeNotiMsg", preContent);
		}
		context.startActivity(intent);
	}
	
	/**
	 * 跳转到主界面tab对应位置
	 * @param context
	 * @param index
	 */
	private void goActivityInMainTab(Context context, int index) {
		Log.i(TAG, "跳到tab index: "+index);
		// The tab index is handed over through a static field rather than an extra, so it must be
		// set before startActivity. CLEAR_TOP removes the activities above an existing
		// MainTabActivity.
		MainTabActivity._mCurrentTab = index;
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	@JavascriptInterface
	public void showHTML(String html) {
		Activity activity = mActivity.get();
		Log.d(TAG, String.valueOf(html));
		Log.d(TAG, (html == null ? -1 : html.length())+"###############");
		// Only short replies are examined, and longer text is ignored. The success text is checked
		// first, so a reply containing both markers counts as success.
		if(html!=null && html.length()<150){
			if(html.contains("成功")){
				Log.i(TAG, "微博绑定成功..");
				try{
					// Any failure from here on, such as a non-numeric value, is caught below,
					// shows the bind-fail toast and finishes the activity.
					String weiboUidStr = getValue(html);
					Log.i(TAG, "weiboUid:"+weiboUidStr);
					long weiboUid = Long.valueOf(weiboUidStr);
					ContentValues cv = new ContentValues();
					cv.put("weibo_uid", weiboUid);
					// Stores the bound uid in the profile row of the uid from
					// Global.getCommonUid().
					Profile.updateProfile(activity.getContentResolver(), cv, Global.getCommonUid());
					CookieManager cookieManager = CookieManager.getInstance(); 
					// Session cookies are cleared, then a fresh user-info request is sent; the
					// activity must be a BaseActivity for that cast.
					cookieManager.removeSessionCookie();
					sendRefreshGetInfoRequest((BaseActivity)activity);
					SU.showOwnToast(activity, R.string.weibo_bangding_ok);
					if(mIsForShareKID){
						Log.v(TAG, "绑定微博成功，返回查找好友界面。");
						activity.setResult(Activity.RESULT_OK, null);
					}else{
						Log.v(TAG, "绑定微博成功，返回myprofile界面。");
						KKPreferenceManager.setShareWeiboStatus(true);
					}
					activity.finish();
				}catch (Exception e) {
					Log.e(TAG, "绑定微博相关", e);
					SU.showOwnToast(activity, R.string.bind_fail_try_again);
					activity.finish();
				}
			}else if(html.contains("失败")){
				Log.i(TAG, "微博绑定失败..");
				SU.showOwnToast(activity, R.string.bind_fail_try_again);
				activity.finish();
			}else{
				// When neither marker is present, the reply is only logged and the page stays
				// open.
				Log.e(TAG, "绑定微博返回后没有进行跳转......................");
			}
		}
	}
	
	/**
	 * Asks the service for info kinds 1 and 2 of the current user, passing the stored
	 * around-location point.
	 */
	private void sendRefreshGetInfoRequest(BaseActivity activity){
		ArrayList<Integer> requestKinds = new ArrayList<Integer>();
		requestKinds.add(1);
		requestKinds.add(2);
		GeoPoint geo = KKPreferenceManager.getAroundCurrentGeo();
		RequestCommand getInfoReq = RequestBuilder.buildGetInfoByUidReq(Global.getCommonUid(), requestKinds, geo, false);
		// A new iq id is taken and recorded in IqIdSynchronizer.LASTEST_GET_INFO before the
		// request is handed to the service.
		getInfoReq.mIqId = Global.getNextIqId();
		IqIdSynchronizer.LASTEST_GET_INFO = getInfoReq.mIqId;
		activity.sendMessage2Service(1110, 3, getInfoReq);
	}
	
	private String getValue(String str){
		// Returns the quoted text after value=. The offset 7 skips the six characters of value=
		// plus the opening quote, so value="12345" yields 12345. A missing closing quote makes
		// substring throw StringIndexOutOfBoundsException, which both callers catch.
		int indexFirst = str.indexOf("value=");
		String str1 = str.substring(indexFirst+7);
		int indexSecond = str1.indexOf("\"");
		return str1.substring(0, indexSecond);
	}

	@Override
	@JavascriptInterface
	public void showHtmlForBindRenren(String renrenInfo) {
		Activity activity = mActivity.get();
		Log.d(TAG, String.valueOf(renrenInfo));
		Log.d(TAG, (renrenInfo == null ? -1 : renrenInfo.length())+"###############");
		if(renrenInfo!=null && renrenInfo.length()<150){//这个长度是对renren绑定返回的字符串长度的限制
			if(renrenInfo.contains("成功")){
				Log.i(TAG, "人人网绑定成功..");
				try{
					String renrenUidStr = getValue(renrenInfo);
					Log.i(TAG, "renrenUid:"+renrenUidStr);
					long renrenUid = Long.valueOf(renrenUidStr);
					Log.e(TAG, "renrenUid:"+renrenUid);
					ContentValues cv = new ContentValues();
					cv.put("renren_uid", renrenUid);
					// Unlike the weibo path, no cookies are cleared and no info refresh is sent. A
					// successful bind made when not for sharing sets
					// MyProfileActivity.isJustBindRenren instead of a preference.
					Profile.updateProfile(activity.getContentResolver(), cv, Global.getCommonUid());
					SU.showOwnToast(activity, R.string.weibo_bangding_ok);
					if(mIsForShareKID){
						Log.v(TAG, "绑定人人成功，返回查找好友界面。");
						activity.setResult(Activity.RESULT_OK, null);
					}else{
						Log.v(TAG, "绑定人人成功，返回myprofile界面。");
						MyProfileActivity.isJustBindRenren = true;
					}
					activity.finish();
				}catch (Exception e) {
					Log.e(TAG, "绑定人人相关", e);
					SU.showOwnToast(activity, R.string.bind_fail_try_again);
					activity.finish();
				}
			}else if(renrenInfo.contains("失败")){
				Log.i(TAG, "人人网绑定失败..");
				SU.showOwnToast(activity, R.string.bind_fail_try_again);
				activity.finish();
			}else{
				Log.e(TAG, "绑定人人返回后没有进行跳转......................");
			}
		}
		
	}
	
}
