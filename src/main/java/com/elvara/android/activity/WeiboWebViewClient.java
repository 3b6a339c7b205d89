package com.elvara.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Pages open in the same view; each loaded page hands its HTML to WeiboJsInterface. */
class WeiboWebViewClient extends WebViewClient {

    private final LoginWeiboActivity activity;

    WeiboWebViewClient(LoginWeiboActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!activity.isFinishing()) {
            view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        }
    }
}
