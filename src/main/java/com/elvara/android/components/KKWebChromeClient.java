/*
 * Handles browser events for a WebView hosted in a BaseActivity. It ends the activity when the
 * page closes its window, forwards load progress to an optional listener, and raises the app cache
 * quota when it runs out. JavaScript alerts, confirms and timeouts are all reported as handled.
 */
package com.elvara.android.components;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.elvara.android.activity.BaseActivity;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;

public class KKWebChromeClient extends WebChromeClient
{
	private static final String													TAG	= "KKWebChromeClient";

	/**
	 * Held weakly so the client does not keep a finished activity alive; the constructor's context
	 * must be a BaseActivity or the cast fails.
	 */
	private final WeakReference<BaseActivity>									mActivity;

	private final com.elvara.android.components.KKWebChromeClient.WebChromeClientListener	mWebChromeClientListener;

	public KKWebChromeClient(Context context, WebChromeClientListener listener)
	{
		mActivity = new WeakReference<BaseActivity>((BaseActivity) context);
		mWebChromeClientListener = listener;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		result.cancel();
		return true;
	}

	@Override
	public boolean onJsTimeout()
	{
		return true;
	}

	@Override
	public void onCloseWindow(WebView window)
	{
		if (mActivity != null && mActivity.get() != null)
		{
			mActivity.get().finish();
		}
		else
		{
			Log.w(TAG, "Unexpected: no action for webView closed.");
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		// The listener may be null, in which case progress updates are ignored.
		if (mWebChromeClientListener != null)
		{
			mWebChromeClientListener.onProgressChanged(view, newProgress);
		}
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		// Grants twice the space asked for, so needing 1 MB sets the quota to 2 MB.
		quotaUpdater.updateQuota(spaceNeeded * 2);
	}

	public static interface WebChromeClientListener
	{
		/**
		 * Called whenever the loading progress of the page changes
		 * 
		 * @param view
		 *        the view being loaded with web page content
		 * @param newProgress
		 *        new progression percentage
		 */
		public void onProgressChanged(WebView view, int newProgress);
	}
}
