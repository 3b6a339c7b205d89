/*
 * Shows a full-screen WebView that loads the server's Weibo OAuth page for the current uid.
 * JavaScript is enabled, WeiboJsInterface is exposed as HTMLOUT, and WeiboWebViewClient handles
 * the page's navigation.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.elvara.android.AppConfig2;
import com.elvara.im.conn.ServerAddress;

public class LoginWeiboActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new WeiboJsInterface(this), "HTMLOUT");
		String url = ServerAddress.getFroyoServer() + "/weiboOAuth?m=weiboOAuth&uid=" + AppConfig2.getUid();
		WeiboWebViewClient client = new WeiboWebViewClient(this);
		web.setWebViewClient(client);
		setContentView(web);
		// Loading starts only after the client and the content view are set, so the first
		// navigation already goes through WeiboWebViewClient.
		web.loadUrl(url);
	}

}
