/*
 * Finishes the activity behind a web view client's weak reference when a dialog button is clicked,
 * so a connection error dialog can close the page.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;

/** Quit the activity */
class FinishOnClickListener implements DialogInterface.OnClickListener {

    final WebPayActivity.KKWebViewClient viewClient;

    FinishOnClickListener(WebPayActivity.KKWebViewClient webviewClient) {
        viewClient = webviewClient;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        viewClient.mActivity.get().finish();
    }

}
