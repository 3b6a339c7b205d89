/*
 * Shows one web page, picked by the integer "type" extra, in a WebView with a custom title bar, a
 * back button and a small progress indicator. onCreate builds the bar, sets up the WebView, then
 * picks the title, URL and JavaScript bridges for the type before loading. The progress listener
 * shows or hides the indicator. When a page finishes in the two account-binding types, the
 * listener passes the page's markup to the HTMLOUT bridge. A main-thread Handler runs a progress
 * dialog with a 60-second timeout and runs bridge callbacks on the UI thread; onDestroy clears its
 * queue and stops cookie sync.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.KKWebChromeClient;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.components.KKWebViewClient;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;

public class WebPageActivity extends WebBaseActivity {

	private static final String TAG = "WebPageActivity";

	/**
	 * Milliseconds between showing the progress dialog and the timeout that closes the page: 60000
	 * ms is 60 seconds.
	 */
	private static final int TIMEOUT_WAIT_RESPONSE	= 60000;
	private static final int MSG_START_PROGRESS		= 1;
	private static final int MSG_STOP_PROGRESS		= 2;
	private static final int MSG_STOP_PROGRESS_TIMEOUT	= 3;
	
    /**
     * Intent extra keys; "type", "uid" and "isForShareKID" are read as literal strings in onCreate
     * instead.
     */
    public static final String URL = "url";
    public static final String APP_ID = "appId";
    public static final String TITLE_NAME = "name";
    public static final String IS_FULL_SCREEN = "isFullScreen";
    
    public static final int TYPE_LOGIN_WEIBO	= 1;	//微薄登陆
    public static final int TYPE_LOOK_FRIEND_WEIBO	= 2;	//查看好友微薄
    public static final int TYPE_BUY_KKCOIN		= 4;
    public static final int TYPE_USER_PROTOCOL	= 5;
    public static final int TYPE_BIND_RENREN	= 6;
    public static final int TYPE_LOOK_FRIEND_RENREN      = 8;
    public static final int TYPE_USER_HELPER = 9;

    /**
     * Read again by the progress listener after a page finishes loading, so it must keep the value
     * set in onCreate.
     */
    private int type;	//进来的url类型
    
    private TextView mTitleView;
    private TextView mProgressTitle = null;
    private RelativeLayout mRelativeLayout = null;

	/**
	 * Writes into the custom title view, so a call before onCreate has assigned mTitleView fails
	 * on null.
	 */
	@Override
	public void setTitle(String s) {
		mTitleView.setText(s);
	}
    
	/* (non-Javadoc)
	 * @see com.elvara.android.activity.WebBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webapp);
		
		Intent intent	= getIntent();
		//传进来的页面类型
		type	= intent.getIntExtra("type", 0);
		
		Log.i(TAG, "type:" + type);
		
		// getIntExtra returns 0 when the extra is missing, so a launch without "type" takes this
		// branch.
		if (type <= 0) {
			Log.e(TAG, "没有传类型进来！！！");
			finish();
		}
		
		int uid	= intent.getIntExtra("uid", 0);
		String url	= intent.getStringExtra(URL);
		
		/* 是否是分享KID用到这个页面进行分享 */
		boolean isForShareKID	= intent.getBooleanExtra("isForShareKID", false);
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 定义后退键
		Button bt = new Button(getApplicationContext());
		bt.setPadding(-1, 0, -1, 0);// 去掉自动加的padding
		bt.setText(R.string.btn_back);
		bt.setGravity(Gravity.CENTER);
		bt.setTextColor(Color.WHITE);
		bt.setBackgroundResource(R.drawable.opt_back_action_selector);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
			}
		});
		((LinearLayout) findViewById(R.id.add_leftView)).addView(bt, lParams);
		// A square of 43 dp, converted to pixels, holds the progress indicator in the right-hand
		// slot.
		lParams = new LinearLayout.LayoutParams(Common
				.dip2px(this, 43), Common
				.dip2px(this, 43));
		mRelativeLayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.webview_progressbar, null);
		ProgressBar mProgressBar = (ProgressBar) mRelativeLayout
				.findViewById(R.id.webview_pb);
		if (!Config.isRecorderNewNeeded()) {
			mProgressBar.setIndeterminateDrawable(this.getResources()
					.getDrawable(R.drawable.progressbar));
		}
		mProgressTitle = (TextView) mRelativeLayout
				.findViewById(R.id.webview_pb_tv);
		((LinearLayout) findViewById(R.id.add_rightView)).addView(
				mRelativeLayout, lParams);
		// createInstance has to come before getInstance; the sync started here is stopped in
		// onDestroy.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

        webView	= (WebView) findViewById(R.id.webapp);
		webView.setWebViewClient(new KKWebViewClient(this));
		webView.setWebChromeClient(new KKWebChromeClient(this, mWebChromeClientListener));
		WebHelper.setDefaultWebviewSettings(webView);
		// 设置了app cache的webview的相关配置
		WebHelper.setAppCacheWebviewSettings(getApplicationContext(), webView);

		mTitleView	= (TextView) findViewById(R.id.view_title);
		
        // Only TYPE_LOOK_FRIEND_WEIBO, TYPE_BUY_KKCOIN and unknown types keep the URL from the
        // intent extra; the other cases build their own.
        switch (type) {
			case TYPE_LOOK_FRIEND_WEIBO:
				mTitleView.setText(R.string.xinlangwb);;
				break;
			case TYPE_LOOK_FRIEND_RENREN:
				mTitleView.setText(R.string.renren);;
				// The "uid" extra, 0 when missing, goes into the query, so a missing extra asks
				// for uid=0.
				url = ServerAddress.getFroyoServer() + "/RenrenOAuth?method=getrenrenInfo&uid=" + uid;
				break;
			case TYPE_LOGIN_WEIBO:
				mTitleView.setText(R.string.bind_weibo_str);
				
				KKWebViewCallback kkWebViewCallback = new KKWebViewCallback(this);
				kkWebViewCallback.setIsForShareKID(isForShareKID);
				// The name must stay "HTMLOUT", because the script that the progress listener
				// injects calls window.HTMLOUT.
				webView.addJavascriptInterface(kkWebViewCallback, "HTMLOUT");
				url = ServerAddress.getFroyoServer() + "/weiboOAuth?m=weiboOAuth&uid=" + Global.getCommonUid();
				break;
			case TYPE_BIND_RENREN:
				mTitleView.setText(R.string.bind_renren);
				
				KKWebViewCallback kkWebViewCallback1 = new KKWebViewCallback(this);
				kkWebViewCallback1.setIsForShareKID(isForShareKID);
				webView.addJavascriptInterface(kkWebViewCallback1, "HTMLOUT");
				url = ServerAddress.getFroyoServer() + "/RenrenOAuth?method=oauth&uid=" + Global.getCommonUid();
				break;
			case TYPE_USER_PROTOCOL:{
				url = ServerAddress.getAppServer() + "/kk_agreement.html";
				mTitleView.setText(R.string.user_protocol);
				// The "demo" bridge handles calls from page script. Methods exposed to JavaScript
				// run off the UI thread, so clickJS posts its loadUrl to mHandler, which runs on
				// the main thread.
				webView.addJavascriptInterface(new Object(){
					@JavascriptInterface
					public void clickJS(){
						mHandler.post(new Runnable() {
							
							public void run() {
								webView.loadUrl("javascript:wave()");
							}
						});
					}
					@JavascriptInterface
					public void clickHello(String msg){
						SU.showOwnToast(getApplicationContext(), msg);
					}
				}, "demo");
				// A cached copy is used even if it is stale; the network is used only when nothing
				// is cached.
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

				url = WebHelper.buildDefaultWebappUrl(getApplicationContext(), url, 0);
				
				break;
			}
			// Sets up the same "demo" bridge and cache mode as the user-protocol page, but loads
			// the help page instead.
			case TYPE_USER_HELPER:{
				url = ServerAddress.getAppServer() + "/kk_help.html";
				mTitleView.setText(R.string.user_helper);
				webView.addJavascriptInterface(new Object(){
					@JavascriptInterface
					public void clickJS(){
						mHandler.post(new Runnable() {
							
							public void run() {
								webView.loadUrl("javascript:wave()");
							}
						});
					}
					@JavascriptInterface
					public void clickHello(String msg){
						SU.showOwnToast(getApplicationContext(), msg);
					}
				}, "demo");
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

				url = WebHelper.buildDefaultWebappUrl(getApplicationContext(), url, 0);
				
				break;
			}
			case TYPE_BUY_KKCOIN:{
				mTitleView.setText(R.string.buy_kcoin);
				break;
			}
			default:
				Log.w(TAG, "类型" + type + "没有相关操作");
		}
        
        Log.i(TAG, "url: " + url);

		// In the cases that keep the intent's URL, this loads whatever the caller passed in the
		// "url" extra.
		webView.loadUrl(url);
	}
	
	/**
	 * Progress is handled in three bands. Below 20 the indicator is shown, from 20 to 99 its
	 * visibility is left alone, and at 100 it shows "100%" and is hidden. For example, 10 shows
	 * it, 50 changes nothing, and 100 hides it.
	 */
	private KKWebChromeClient.WebChromeClientListener mWebChromeClientListener = new KKWebChromeClient.WebChromeClientListener() {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (100 == progress) {
				mProgressTitle.setText(new StringBuilder().append(progress)
						.append("%").toString());
				mRelativeLayout.setVisibility(View.INVISIBLE);	
				if (type == TYPE_LOGIN_WEIBO) {
					// Wraps the document's inner HTML in head tags and hands it to the callback
					// bridge added for this type in onCreate.
					view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				} else if (type == TYPE_BIND_RENREN) {
					view.loadUrl("javascript:window.HTMLOUT.showHtmlForBindRenren('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				}
			} else {
				if (progress < 20) {
					mRelativeLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not only on first start.
		startBindService();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy()");
		
		// Removes any pending timeout, so finish() cannot fire after destruction, along with any
		// queued bridge Runnable.
		mHandler.removeCallbacksAndMessages(null);
		
		CookieSyncManager.getInstance().stopSync();
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Built when the activity is constructed, so it binds to the main thread's looper; the bridge
	 * callbacks depend on this to reach the WebView.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
				case MSG_START_PROGRESS:
					// Showing the dialog also schedules the timeout. One STOP message cancels it,
					// but if none arrives within 60 seconds the page closes.
					showProgressDialog(WebPageActivity.this, 0, null, true);
					
					// 60秒后，关闭Progress Dialog
					mHandler.sendEmptyMessageDelayed(MSG_STOP_PROGRESS_TIMEOUT, TIMEOUT_WAIT_RESPONSE);
					
					break;
					
				case MSG_STOP_PROGRESS:
					// The pending timeout is removed first, so a finished load does not later
					// produce the timeout toast and finish().
					mHandler.removeMessages(MSG_STOP_PROGRESS_TIMEOUT);
					
					dismissDialog(mProgressDialog);
					break;
					
				case MSG_STOP_PROGRESS_TIMEOUT:
					Log.d(TAG, "Access webapp timeout. dismiss progress.");
					
					dismissDialog(mProgressDialog);
					
					SU.showOwnToast(getApplicationContext(), "Access webapp timeout. Try it later.");
					
					// Closes the activity after a timeout instead of leaving a page that never
					// loaded.
					finish();
					
					break;
					
			}
			
		}
		
	};
	
}
