package com.elvara.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Links in the FAQ pages open in the same view. */
class FaqWebViewClient extends WebViewClient {

    private final FAQActivity activity;

    FaqWebViewClient(FAQActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.webView.loadUrl(url);
        return true;
    }
}
