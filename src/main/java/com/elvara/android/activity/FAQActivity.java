/*
 * Shows the bundled page assets/about/index.html in a WebView with JavaScript on, exposes
 * FaqJsBridge to page scripts as "demo", uses FaqWebViewClient as the client and wires a go-to-top
 * button.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

import java.util.Locale;

public class FAQActivity extends Activity
{
	private final String tag = "FAQActivity";

	WebView webView;
	private final Handler handler = new Handler();
	private Object jsBridge = new FaqJsBridge(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
                setContentView(R.layout.faq);

		Logger.debug(tag, "onCreate");
		webView = (WebView) findViewById(R.id.webView_faq);

                // JavaScript must be enabled for page scripts to call the bridge object.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(jsBridge, "demo");

		webView.setWebViewClient(new FaqWebViewClient(this));

                String language = getResources().getConfiguration().locale.getCountry();
                boolean chinese = language.equals(Locale.CHINESE);
                webView.loadUrl( "file:///android_asset/about/index.html" );
                findViewById(R.id.button_goTop).setOnClickListener(new FaqGoTopClickListener(this));
	}
}
