package com.elvara.android.activity;

import android.webkit.WebView;

/**
 * Base of the screens that show a web page in a WebView (WebAppActivity, WebPageActivity,
 * WebPayActivity). Each subclass inflates its own layout in onCreate and assigns webView from
 * it. KKWebViewClient casts its context to this class and hands every finished page's title to
 * setTitle(String), so each subclass decides where (or whether) the title is shown.
 */
public abstract class WebBaseActivity extends BaseActivity {

    /** The page view; set by the subclass in onCreate, null before that. */
    protected WebView webView;

    /**
     * Called by KKWebViewClient.onPageFinished with the loaded page's non-empty title.
     */
    public abstract void setTitle(String title);
}
