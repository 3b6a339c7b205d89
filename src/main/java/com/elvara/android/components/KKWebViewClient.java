/*
 * Drives page loading for a WebBaseActivity's WebView. Web links load in the same view, while
 * dial, sms and mail links are handed to other apps. Each finished page's non-empty title becomes
 * the activity title. Connection or I/O errors show a dialog whose confirm button finishes the
 * activity. The activity is held weakly so the client does not keep it alive.
 */
package com.elvara.android.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvara.android.activity.WebBaseActivity;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DialogUtil;

import java.lang.ref.WeakReference;

public class KKWebViewClient extends WebViewClient{
	
	private static final String TAG = "KKWebViewClient";
	private final WeakReference<WebBaseActivity> mActivity;

	public KKWebViewClient(Context context){
		// The context must be a WebBaseActivity, or the cast throws.
		mActivity = new WeakReference<WebBaseActivity>((WebBaseActivity) context);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Non-http URLs return true so the WebView does not load them itself; schemes other than
		// tel, smsto and mailto are simply dropped.
		boolean request_by_im_channel = true;
		if(url.startsWith("http")){
			view.loadUrl(url);
			request_by_im_channel = false;
		} else {
			Intent intent = null;
			if(url.startsWith("tel")){
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			} else if (url.startsWith("smsto")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} else if (url.startsWith("mailto")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			}
			if (intent != null) {
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity to handle url - " + url);
				}
			}
		}
		return request_by_im_channel;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		  
		if (Log.isDebugEnabled()) {
			Log.d(TAG, "action:onPageStarted - " + url);  
		}
		
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if(Log.isDebugEnabled()) {
			Log.d(TAG, "onPageFinished - url:"+url);
		}
		
		//set title
		String title = view.getTitle();
		// An empty title keeps the current one, and nothing is set once the activity has been
		// collected.
		if(! SU.isEmpty(title) && mActivity.get()!= null){
			mActivity.get().setTitle(title);
		}
		
		super.onPageFinished(view, url);
	}
	
	@Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
		
		// Only connection and I/O failures show the dialog; other codes are just logged.
		switch (errorCode) {
		case WebViewClient.ERROR_BAD_URL:
			Log.d(TAG, "Malformed URL - " + description);
			break;           // 非法URL
		case WebViewClient.ERROR_CONNECT:
			Log.d(TAG, "Failed to connect to the server - " + description);  
			showErrorDialog(description);
			break;          // 连接失败
		case WebViewClient.ERROR_HOST_LOOKUP:
			Log.d(TAG, "Server or proxy hostname lookup failed - " + description);
			break;    // 服务器或代理主机名查找失败
		case WebViewClient.ERROR_IO:
			Log.d(TAG, "Cannot connect server - " + description);
			showErrorDialog(description);
			break;                       // 读写服务器出错
		case WebViewClient.ERROR_REDIRECT_LOOP:
			Log.w(TAG, "Too many redirects - " + description);
			break;      // 太多重定向
		case WebViewClient.ERROR_TIMEOUT:
			Log.d(TAG, "Connection timed out - " + description);
			break;               // 连接超时
		default:
			Log.d(TAG, "Unhandled errorCode - " + errorCode + ", " + description);
			break;
		}
		
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	private void showErrorDialog(String description){
		if( mActivity == null || mActivity.get() ==  null){
			return;
		}
		
		DialogUtil.createConfirmDialog(mActivity.get(),
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming closes the whole page activity.
						mActivity.get().finish();
					}
			
		}, "连接服务器失败", description).show();
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

}
