package com.elvara.android.activity;

import android.view.View;

/** Back to the top of the FAQ page. */
class FaqGoTopClickListener implements View.OnClickListener {

    private final FAQActivity activity;

    FaqGoTopClickListener(FAQActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.webView.scrollTo(0, 0);
    }
}
